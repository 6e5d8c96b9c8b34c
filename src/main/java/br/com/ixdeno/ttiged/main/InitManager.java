/*
 * Starts the TTIGED client manager. It runs Configurator, then opens an EntityManager of unit
 * TTIPUMySQL using only the persistence.xml settings. It exports the manager over RMI on any free
 * port (port 0) and binds it under a fixed name in the registry on localhost.
 */
package br.com.ixdeno.ttiged.main;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.client.TTIClientManagerImpl;
import br.com.ixdeno.ttiged.util.Configurator;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class InitManager {

	public static void main(String[] args) {
		try
		{
			Configurator.configure();
			EntityManagerFactory emf = Persistence.createEntityManagerFactory("TTIPUMySQL");
			EntityManager em = emf.createEntityManager();
			TTIClientManager manager = new TTIClientManagerImpl(em, emf);
			TTIClientManager stubmanager = (TTIClientManager) UnicastRemoteObject.exportObject(manager, 0);
			
			// getRegistry only builds a reference; if no registry runs on the default port, rebind
			// throws and the exception is printed.
			Registry rmi = LocateRegistry.getRegistry("localhost");
			rmi.rebind("TTIGEDClientManagerServiceBean/remote", stubmanager);
			
			MyLogger.getLog().info("TTIGED Client Manager iniciado");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
