/*
 * Looks up the remote manager in the local RMI registry, asks generateCanhoto for a file built
 * from a one-key list with null as the second argument, and prints that file's path. Only
 * RemoteException is caught, so a null manager from a failed lookup ends main with a
 * NullPointerException.
 */
package br.com.ixdeno.ttiocr.test;

import br.com.ixdeno.ttiocr.manager.TTIOCRManager;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Vector;

public class TestPDF {

	public static TTIOCRManager bindManager() {
		try {
			Registry rmi = LocateRegistry.getRegistry("localhost");
			return (TTIOCRManager) rmi.lookup("ttiocrmanager");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void main(String[] args) {

		TTIOCRManager manager = bindManager();

		Vector<String> xmlkeys = new Vector<>();
		xmlkeys.add("NFe35110903435626000119550100012339131000000016");
		try {
			File f = manager.generateCanhoto(xmlkeys,null);
			
			System.out.println(f.getAbsolutePath());
		
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		
	}
}
