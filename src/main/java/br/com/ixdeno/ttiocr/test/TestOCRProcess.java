/*
 * Configures the environment, reads one image file into bytes and prints the results that
 * CanhotoProcessImage produces for those bytes with the string argument 212.
 */
package br.com.ixdeno.ttiocr.test;

import br.com.ixdeno.ttiged.util.Configurator;
import br.com.ixdeno.ttiocr.engine.CanhotoProcessImage;
import br.com.ixdeno.ttiocr.util.ReaderFile;

import java.io.File;

public class TestOCRProcess {

	public static void main(String[] args) throws Exception{
		
		Configurator.configure();
		
		
		File f = new File("C:\\Canhoto_12345678912345_323137.jpg");
		
		byte[] b = ReaderFile.readImageFile(f);
		
		
		
		CanhotoProcessImage p = new CanhotoProcessImage(b, "212");
		System.out.println(p.getResults());
		

	}

}
