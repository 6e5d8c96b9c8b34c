package br.com.ixdeno.ttiocr.util;

import java.awt.image.BufferedImage;
import java.io.File;

public class ImageMagickExecutor {
	private String pathtoconvert;
	private String transforpath;
	private ImageUtil util;
	
	public ImageMagickExecutor(String pathtoconvert, String transforpath){
		this.pathtoconvert = pathtoconvert;
		this.transforpath = transforpath;
		util = new ImageUtil();
	}
	

         
	/**
	 * Runs transforpath with input, output and radius, then retries loading every 500 ms until an
	 * image is read. Returns null on any exception.
	 */
	public BufferedImage applyDiamondTransf(File file, String radius){
        try{
        	File fout = File.createTempFile("tmp", ".jpg");
        	
           Runtime rtime = Runtime.getRuntime();
           // Runtime.exec(String) splits on whitespace, so paths containing spaces become separate
           // arguments.
           String conv = transforpath+" "+file.getAbsolutePath()+ " " + fout.getAbsolutePath() + " "+radius;
           rtime.exec(conv);
           BufferedImage out = null;
           // poll until the external tool has written a readable image
           while (out == null){
        	   out = util.loadImage(fout);
        	   Thread.sleep(500);
           }
           return out;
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
           rtime.exec(conv);
           // The output is read after a fixed 3 s wait, not on process exit.
           Thread.sleep(3000);
           BufferedImage out = util.loadImage(fout);
           return out;
        }catch(Exception e){
           e.printStackTrace();
        } 
        return null;
    }
    
    public static void main(String[] args){
        
    }
}
