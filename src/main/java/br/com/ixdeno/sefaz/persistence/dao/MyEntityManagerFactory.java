/*
 * Keeps one EntityManagerFactory per url and user, and hands out a new EntityManager from it on
 * every call. The method is synchronized, so concurrent first calls for the same database build
 * only one factory.
 */
package br.com.ixdeno.sefaz.persistence.dao;

import br.com.ixdeno.sefaz.remote.DBConfig;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * EntityManagers of the persistence unit TTIPUMySQL on the database a DBConfig names; one
 * factory is kept per database.
 */
public class MyEntityManagerFactory {

	public static final String UNIT = "TTIPUMySQL";

	private static final Map<String, EntityManagerFactory> FACTORIES = new HashMap<String, EntityManagerFactory>();

	public static synchronized EntityManager createEntityManager(DBConfig config) {
		// The key is url and user joined by '|', so the password is not part of it; a later call
		// with another password reuses the cached factory.
		String key = config.getUrl() + "|" + config.getUser();
		EntityManagerFactory emf = FACTORIES.get(key);
		if (emf == null) {
			Map<String, String> props = new HashMap<String, String>();
			props.put("javax.persistence.jdbc.url", config.getUrl());
			props.put("javax.persistence.jdbc.user", config.getUser());
			props.put("javax.persistence.jdbc.password", config.getPassword());
			// A null driver leaves the persistence unit's own driver setting in force.
			if (config.getDriver() != null) {
				props.put("javax.persistence.jdbc.driver", config.getDriver());
			}
			emf = Persistence.createEntityManagerFactory(UNIT, props);
			FACTORIES.put(key, emf);
		}
		return emf.createEntityManager();
	}
}
