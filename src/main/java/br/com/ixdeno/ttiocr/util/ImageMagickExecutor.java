package br.com.ixdeno.ttiocr.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class ImageMagickExecutor {
	private String pathtoconvert;
	private String transformpath;
	private ImageUtil util;
	
	public ImageMagickExecutor(String pathtoconvert, String transformpath){
		this.pathtoconvert = pathtoconvert;
		this.transformpath = transformpath;
		util = new ImageUtil();
	}
	

         
	/**
	 * Runs transformpath with input, output and radius, waits for it to end, then loads the output.
	 * Returns null on any exception, or when the tool fails.
	 */
	public BufferedImage applyDiamondTransf(File file, String radius){
        try{
        	File fout = File.createTempFile("tmp", ".jpg");
        	
           Runtime rtime = Runtime.getRuntime();
           // Runtime.exec(String) splits on whitespace, so paths containing spaces become separate
           // arguments.
           String conv = transformpath+" "+file.getAbsolutePath()+ " " + fout.getAbsolutePath() + " "+radius;
           if (rtime.exec(conv).waitFor() != 0){
        	   throw new IOException("transform failed: " + conv);
           }
           return util.loadImage(fout);
        }catch(Exception e){
           e.printStackTrace();
        } 
        return null;
    }
    
	public BufferedImage convertToJPG(File file){
        try{
        	File fout = File.createTempFile("tmp", ".jpg");
        	
           Runtime rtime = Runtime.getRuntime();
           String conv = pathtoconvert+" "+file.getAbsolutePath()+ " " + fout.getAbsolutePath();
           // The output is read once the conversion has ended.
           if (rtime.exec(conv).waitFor() != 0){
        	   throw new IOException("conversion failed: " + conv);
           }
           return util.loadImage(fout);
        }catch(Exception e){
           e.printStackTrace();
        } 
        return null;
    }
    
    public static void main(String[] args){
        
    }
}
