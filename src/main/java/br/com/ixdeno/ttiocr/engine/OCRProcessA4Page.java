/*
 * Loads a page image from bytes, writes it to a fixed path, runs the external crop script on it
 * and reloads the cropped file. When process is called, the result is split with ImageUtil.split.
 * Calls must go constructor, process, then getImages, because the image list is null until process
 * runs.
 */
package br.com.ixdeno.ttiocr.engine;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;

public class OCRProcessA4Page {
	
	private BufferedImage imagea4;
	private File filea4;
	private ImageUtil util;
	private FrameIterator frameit;
	private Vector<BufferedImage> images;
	
	
	/**
	 * Any exception in loading, writing or cropping is logged and leaves the later fields unset.
	 */
	public OCRProcessA4Page(byte[] imgbytes) {
		super();
		this.util = new ImageUtil();		
		try{
			BufferedImage tmp = this.util.loadImage(imgbytes);
			this.filea4 = new File("C:\\ttocra4page.jpg");
			this.util.writeImage(tmp, filea4);
			this.filea4 = cropImage(this.filea4);
			this.imagea4 = this.util.loadImage(this.filea4);
			this.frameit = new FrameIterator(this.imagea4, FrameIterator.TYPE.LINE);
		}catch(Exception e){
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}		
	}
	

	/**
	 * Returns the fixed output file only when the script exits with 0 and has written a non-empty
	 * file; otherwise it logs and returns null.
	 */
	public File cropImage(File file){
		String transformscript = MainParameters.getKeyStore();
		try{
			File fileout = new File("C:\\crop_a4.jpg");
			// Deleting first keeps a failed run from returning an older crop.
			if(fileout.exists()){
				fileout.delete();
			}
			String command = transformscript + " " + file.getAbsolutePath() +  " " + fileout.getAbsolutePath();
			Runtime run = Runtime.getRuntime();
			Process p = run.exec(command);
			// wait until the script has ended, then check that it wrote the output file
			if(p.waitFor() != 0 || fileout.length() == 0){
				throw new IOException("crop failed: " + command);
			}
			return fileout;
		}catch(Exception e){
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return null;
	}

	public void splitCanhoto(){
		this.images = this.util.split(this.imagea4);
	}

	
	public void process(){
		this.splitCanhoto();
	}
	
	public Vector<BufferedImage> getImages(){
		return this.images;
	}

}
