/*
 * Scans one page from a TWAIN source picked by exact name, saves it as a JPEG and prints three OCR
 * readings of that file. Before scanning, it deletes files in a temp folder whose names start with
 * transform or res, then calls Configurator.configure. When no source name matches, nothing is
 * scanned or read.
 */
package br.com.ixdeno.ttiocr.test;

import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import br.com.ixdeno.ttiged.util.Configurator;
import br.com.ixdeno.ttiocr.engine.OCRTxtEngine;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class TestOCR {

	public static void main(String[] args) throws Exception{
		File f = new File("F:\\ttiocrtest\\teste1\\tmp");
		
		//Delete the transform all files
		for(File file : f.listFiles()){
			
			if(file.getName().startsWith("transform") || file.getName().startsWith("res")){
				file.delete();
			}
			
		}
		//LOAD PROPS TO EVERYTHING WORKS OK
		Configurator.configure();
		
		//GET THE SOURCE SCANNER TWAIN
		TwainSource[] sources = TwainManager.listSources();
		String sourcename = "Canon DR-2010C TWAIN";
		TwainSource source = null;
		// Sources are matched by their toString text; if several match, the last one in the list
		// wins.
		for(TwainSource ss : sources){
			System.out.println(ss.toString());
			if(ss.toString().equals(sourcename)){
				source = ss;
			}
		}
		
		//IF !=NULL READ IT
		if(source != null){
			
			source.setIndicators(false);
			source.setFeederEnabled(true);
			source.setAutoFeed(true);
			
			// The scanned page is consumed as an image producer by the AWT toolkit, then drawn
			// into a TYPE_INT_RGB BufferedImage so ImageIO gets a plain three-channel image to
			// encode as JPEG.
			MorenaImage image = new MorenaImage(source);
			Image imgecreated = Toolkit.getDefaultToolkit().createImage(image);
			BufferedImage bimg = new BufferedImage(imgecreated.getWidth(null), imgecreated
					.getHeight(null), BufferedImage.TYPE_INT_RGB);
			bimg.createGraphics().drawImage(imgecreated, 0, 0, null);
			
			File file = new File("C:\\test"+imgecreated.toString()+".jpg");
			
			try {
				ImageIO.write(bimg, "jpg", file);
			} catch (IOException e) {
				e.printStackTrace();
			}

			OCRTxtEngine engine = new OCRTxtEngine();
			System.out.println("-->"+engine.extracText(file));
			System.out.println("-->"+engine.onlyDigits(file));
			// Lowercases the letters-only result and strips every i from it.
			System.out.println("-->"+engine.onlyChar(file).toLowerCase().replace("i", ""));
		}
	

	}
	

}
