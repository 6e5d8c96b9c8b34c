/*
 * Looks up the manager bound as ttiocrmanager in the RMI registry on localhost and sends it one
 * sample image, loaded from disk and re-encoded to bytes, together with an id string in the
 * parameter table of genericRemoteCall. bindManager returns null when the lookup fails, and main's
 * catch then prints the resulting NullPointerException.
 */
package br.com.ixdeno.ttiocr.test;

import br.com.ixdeno.ttiocr.manager.TTIOCRManager;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;

public class TestImage {
	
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

		try {
		 
			
			ImageUtil u = new ImageUtil();
			BufferedImage sourceImage = u.loadImage(new File("E:\\Downloads\\sa.jpg"));
			byte[] bb =  u.writeImage(sourceImage);
			
			Hashtable<String, Object> params = new Hashtable<>();
			params.put("id", "NFe43110689086672000175550010000042261100000015");
			params.put("image", bb);
			
			manager.genericRemoteCall(params);
			
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
