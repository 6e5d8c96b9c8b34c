/*
 * Starts the server. It exports one TTIOCRManagerImpl over RMI, binds its stub as "ttiocrmanager"
 * in the localhost registry, then passes the same object to the web-service entry point. Any
 * exception is only printed.
 */
package br.com.ixdeno.ttiocr.main;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.ttiocr.manager.TTIOCRManager;
import br.com.ixdeno.ttiocr.manager.TTIOCRManagerImpl;
import br.com.ixdeno.ttiocr.ws.TTIOCRWSEntryPoint;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class InitManager {

	public static void main(String[] args) {
		try
		{
			// Runs first because the manager's constructor reads the monitored directory from
			// these parameters.
			MainParameters.processArguments(args);
			TTIOCRManager manager = new TTIOCRManagerImpl();
			TTIOCRManager stubmanager = (TTIOCRManager) UnicastRemoteObject.exportObject(manager, 0);
			
			Registry rmi = LocateRegistry.getRegistry("localhost");
			rmi.rebind("ttiocrmanager", stubmanager);
			
			
			MyLogger.getLog().info("TTIOCR Manager iniciado");
			TTIOCRWSEntryPoint.start(manager);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
