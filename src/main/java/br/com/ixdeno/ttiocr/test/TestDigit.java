/*
 * Loads one page image and runs manual experiments that cut it into pieces with ImageUtil
 * histograms, write every piece as a JPEG under a fixed output folder and pass pieces to
 * OCRBarcodeEngine for decoding. The main path is testerecognize: separate keeps the first
 * histogram piece of the page, separatePage slices it into strips, and each strip is split again
 * by generateHistom. When that pass leaves no key, the pieces are re-split with the horizontal
 * histogram and decoded from their written files. The constructor loads the image that the
 * no-argument tests share, and main empties the output folder first because file names restart
 * from zero on each run.
 */
package br.com.ixdeno.ttiocr.test;

import br.com.ixdeno.ttiocr.engine.OCRBarcodeEngine;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

public class TestDigit {

	private ImageUtil util;
	private File file;
	private BufferedImage image;
	
	private OCRBarcodeEngine engine = new OCRBarcodeEngine();
	
	public TestDigit(File file) {
		util = new ImageUtil();
		this.file= file;
		this.image = util.loadImage(file);
	}
	//split the page into strips of a sixth of its height, repeating the last one
	public Vector<BufferedImage> separatePage(BufferedImage image){
		Vector<BufferedImage> canhotos = new Vector<>();
		
		
		int height = image.getHeight();
		int width = image.getWidth();
		
		// Strip height truncates: for a 100-pixel page it is 16, giving strips at 0, 16, 32, 48,
		// 64 and 80, then a clipped 4-pixel strip at 96, and the copy added after the loop makes
		// eight strips in all.
		int HEIGHT_CANHOTO = height / 6;
		
		System.out.println(height);
		
		int sum = 0, counter = 0;
		
		while(sum < height){
			
			// Shrinks only the final strip so that getSubimage stays inside the raster, because a
			// region past the bottom edge makes it throw.
			if(sum + HEIGHT_CANHOTO > height){
				HEIGHT_CANHOTO = (height - sum);
			}
						
			BufferedImage subimage = image.getSubimage(0, sum, width, HEIGHT_CANHOTO);
			
			canhotos.add(subimage);
			
			sum += HEIGHT_CANHOTO;
		}
		
		// After the loop HEIGHT_CANHOTO holds the last strip's height and sum equals the page
		// height, so this region is the last strip again; for a 120-pixel page it spans rows 100
		// to 120.
		BufferedImage subimage = image.getSubimage(0, sum - HEIGHT_CANHOTO, width, HEIGHT_CANHOTO);
		
		canhotos.add(subimage);
		
		return canhotos;
	
	}
	
	public void testSeparate(){
		
		Vector<BufferedImage> subimages = separatePage(this.image);
		
		int counter = 0;
		// Strips are written as separate0.jpg onward, the same names that separate and
		// testeFindBarCode write, so whichever runs later overwrites the others.
		for(BufferedImage image : subimages){
			
			this.util.writeImage(image, new File("E:\\saidateste\\separate" + (counter++) +".jpg"));
		}
	}
		
	public void test(){
		Vector<Integer> histom = util.generateHistom(this.image);
	
		
		System.out.println(histom.toString());
		
		Vector<BufferedImage> images = util.splitImageForHistogram(this.image, histom, 50);
		
		int counter = 0;
		for(BufferedImage image : images){
			
			this.util.writeImage(image, new File("E:\\saidateste\\splitImageForHistogram" + (counter++) +".jpg"));
		}
		
	}
	
	
	/**
	 * Keeps only the first piece of the histogram split made with argument 50; Vector.get throws
	 * if the split returns no pieces.
	 */
	public BufferedImage findPageChanotos(BufferedImage image){
		Vector<Integer> histom = util.generateHistom(image);
		
		System.out.println(histom.toString());
		
		Vector<BufferedImage> images = util.splitImageForHistogram(image, histom, 50);
	
		return images.get(0);
	}
		
	public Vector<BufferedImage> separate(BufferedImage image){
		
		BufferedImage pageimage = findPageChanotos(image);
		
		Vector<BufferedImage> subimages = separatePage(pageimage);
		
		int counter = 0;
		
		for(BufferedImage images : subimages){
			
			this.util.writeImage(images, new File("E:\\saidateste\\separate" + (counter++) +".jpg"));
		}
		
		return subimages;
		
	}
		
	/**
	 * Reads the file, rescales it with scaleImageTo300DPI and writes the result to a fixed path,
	 * overwriting any earlier output.
	 */
	public void testConvert(File file){
		BufferedImage image = this.util.loadImage(file);
		
		BufferedImage imageout = this.util.scaleImageTo300DPI(image); 
		
		this.util.writeImage(imageout, new File("C:\\converted.jpeg"));
	}
	
	public void testeOne(){
		
		// Reads a strip written by an earlier separate or testSeparate run, so one of those must
		// have filled the output folder first.
		BufferedImage imageone = this.util.loadImage(new File("E:\\saidateste\\separate5.jpg"));
		
		Vector<Integer> histom = this.util.generateHistom(imageone);
				
		Vector<BufferedImage> splits = this.util.splitImageForHistogram(imageone, histom, 50);
		
		int counter = 0;
		if(splits != null)
		for(BufferedImage im : splits){
			
			File file = new File("E:\\saidateste\\splitsone" +  (counter++) + ".jpg");
			
			this.util.writeImage(im,  file);
			
			try {
				System.out.println(file.getAbsolutePath());
				System.out.println(this.engine.getDecodeText(im));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	public void testerecognize(){
		
		Vector<String> results = new Vector<>();
		
		Vector<BufferedImage> canhotos = separate(this.image);


		// One counter spans all strips and both passes, so every written piece gets a distinct
		// file name within the run; it advances even when the decode throws.
		int counter = 0;
		
		for(BufferedImage image : canhotos){
			
			Vector<Integer> histom = this.util.generateHistom(image);
			
			Vector<BufferedImage> splits = this.util.splitImageForHistogram(image, histom, 50);
			
			if(splits != null){
				
				// Reset for each strip. A failed decode throws before assigning, so after the loop
				// it holds the last key found in this strip, and the retry below runs only when no
				// piece decoded.
				String keyxml = null;
				
				for(BufferedImage im : splits){
					try {
						File file = new File("E:\\saidateste\\firsttry" +  (counter++) + ".jpeg");
						
						this.util.writeImage(im,  file);
						
						keyxml = this.engine.getDecodeText(im);
						
						// Each key is kept once, in the order it was first found, across all
						// strips.
						if(keyxml != null && !results.contains(keyxml)){
							results.add(keyxml);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				//no key found: retry on horizontal splits
				if(keyxml == null){
					
					for(BufferedImage im : splits){
						
												
						// The retry re-splits every piece of the strip, not only the undecoded
						// ones, using the horizontal histogram with argument 300.
						Vector<Integer> histomh = util.generateHistomHorizontal(im);
						
						Vector<BufferedImage> columnparts = util.splitImageForHistogramHorizontal(im, histomh, 300);
						
						
						for(BufferedImage part : columnparts){ 
							try {
								
								File file = new File("E:\\saidateste\\secondtrysplit" +  (counter++) + ".jpeg");
								
								this.util.writeImage(part,  file);
								
								 // This pass decodes the written JPEG file instead of the
								 // in-memory piece, so it reads the image after JPEG compression.
								 keyxml = this.engine.getDecodeText(file);
								
								if(keyxml != null && !results.contains(keyxml)){
									results.add(keyxml);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						
							
						}
						
					}
					
				}
				
			}
				
		}
		
		System.out.println(results.toString());
		System.out.println(results.size());
	
	}
		
	
	public void testeFindBarCode(){
		Vector<Integer> histomh = this.util.generateHistomHorizontal(this.image);
		
		System.out.println(histomh.toString());
		
		Vector<BufferedImage> subimages = this.util.splitImageForHistogramHorizontal(this.image, histomh, 300);
	
		int counter = 0;
		
		for(BufferedImage image : subimages){
			
			this.util.writeImage(image, new File("E:\\saidateste\\separate" +  (counter++) + ".jpg"));
		}
		
	}
	
/**
 * listFiles returns null when the folder is missing, so the output folder must exist before this
 * runs; delete removes plain files and empty subfolders only.
 */
public static void main(String[] args) {
		
		File[] list = new File("E:\\saidateste\\").listFiles();
		
		for(File file : list){
			
			file.delete();
			
		}
		
		TestDigit t = new TestDigit(new File("E:\\Downloads\\sa.jpg"));
		
		t.testerecognize();
	}

/**
 * The JVM never starts here by itself; when called, it runs testeFindBarCode on the same sample
 * image.
 */
public static void main12(String[] args) {
	
	
	
	TestDigit t = new TestDigit(new File("E:\\Downloads\\sa.jpg"));
	
	t.testeFindBarCode();
}

}
