package br.com.ixdeno.sefaz.persistence.dao;

import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;

import javax.persistence.EntityManager;

public class DaoFactory {

	private static EntityManager shared;

	public static <T> DAO<T> createDAO(Class<T> entityClass, EntityManager em) {
		return new DAO<T>(entityClass, em);
	}

	/**
	 * On the database of the settings file that -xml names. All such DAOs share one
	 * EntityManager, so what one stores the others read.
	 */
	public static <T> DAO<T> createDAO(Class<T> entityClass) {
		return createDAO(entityClass, sharedEntityManager());
	}

	private static synchronized EntityManager sharedEntityManager() {
		if (shared == null || !shared.isOpen()) {
			XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
			config.make();
			shared = MyEntityManagerFactory.createEntityManager(config.getDbConfig());
		}
		return shared;
	}
}
