/*
 * Image helpers for fixed-region crops, quarter-turn rotations, rescaling to target sizes, and
 * JPEG load and save to files or byte arrays. Segmentation starts in generateHistom (rows) or
 * generateHistomHorizontal (columns), which mark each line whose summed difference from white is
 * nonzero and return start,end pairs of adjacent marked lines. splitImageForHistogram, its
 * horizontal twin, extractWithourBorder and split then cut the image along those pairs. I/O
 * failures are printed and yield null.
 */
package br.com.ixdeno.ttiocr.util;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiocr.engine.OCRBarcodeEngine;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.RescaleOp;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ImageUtil {
	
	/**
	 * Rightmost 400 columns at full height; getSubimage throws RasterFormatException if the image
	 * is narrower than 400 px.
	 */
	public BufferedImage extractSerieNum(BufferedImage buff ){	
		return buff.getSubimage(buff.getWidth()-400, 0, 400, buff.getHeight());
	}
	
	/**
	 * Runs from the centre 400 px to the right and down to the bottom: a 1000x800 image gives x
	 * 500-899, y 400-799, while a 700 px wide one throws because 350+400 exceeds 700.
	 */
	public BufferedImage extractIM(BufferedImage buff ){	
		return buff.getSubimage(buff.getWidth()/2, buff.getHeight()/2, 400, buff.getHeight()/2);
	}
	
	/**
	 * Right half; with an odd width the last column drops out, so a 1001 px wide image keeps
	 * columns 500 to 999.
	 */
	public BufferedImage getHalfMiddle(BufferedImage bufferedImage){
		return bufferedImage.getSubimage(bufferedImage.getWidth()/2, 0, bufferedImage.getWidth()/2, bufferedImage.getHeight());
	}
	
	/**
	 * Top-left quarter, with odd sizes rounded down.
	 */
	public BufferedImage extractEmitente(BufferedImage buff ){	
		return buff.getSubimage(0, 0, buff.getWidth()/2, buff.getHeight()/2);
	}
	
	/**
	 * The transforms apply last to first: the centre moves to the origin, turns -90 degrees
	 * (counter-clockwise on screen, since y points down), then moves to (h/2, w/2) so the result
	 * fills a swapped-size image. A 200x100 image comes out 100 wide and 200 tall.
	 */
	public BufferedImage rotateImageLeft(BufferedImage buff ){
	int w = buff.getWidth();
	int h = buff.getHeight();
	AffineTransform xform = new AffineTransform();
	xform.translate(0.5*h, 0.5*w);
	xform.rotate(-Math.PI/2.0);
	xform.translate(-0.5*w, -0.5*h);
	
	AffineTransformOp transform = new AffineTransformOp(xform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
	return transform.filter(buff, null);
	}
	
	/**
	 * Same construction with +90 degrees, which turns clockwise on screen; width and height swap
	 * here as well.
	 */
	public BufferedImage rotateImageRigth(BufferedImage buff ){
	int w = buff.getWidth();
	int h = buff.getHeight();
	AffineTransform xform = new AffineTransform();
	xform.translate(0.5*h, 0.5*w);
	xform.rotate(Math.PI/2.0);
	xform.translate(-0.5*w, -0.5*h);	
	AffineTransformOp transform = new AffineTransformOp(xform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
	return transform.filter(buff, null);
	}
	
	/**
	 * A factor of 1 and an offset of 0 leave every sample unchanged, so this returns a copy with
	 * the source's own colour model.
	 */
	public BufferedImage convertToMono(BufferedImage buff){
		BufferedImageOp transform = new RescaleOp(1.0f, 0.0f, null);
		return transform.filter(buff, null);
	}
	
	/**
	 * ImageIO.read gives null when no installed reader recognises the bytes.
	 */
	public BufferedImage loadImage(byte[] bytes) throws IOException{
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}
	
	/**
	 * Halves both sides, so 1000x800 becomes 500x400.
	 */
	public BufferedImage scaleImage(BufferedImage buff){
		AffineTransform transform = AffineTransform.getScaleInstance(0.5, 0.5);
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return op.filter(buff, null);		
	}
	
	
	public BufferedImage findBarcode(BufferedImage img){
		return null;
	}
	
	/**
	 * Either branch yields 2500/width, so the width comes to about 2500 with the aspect kept: 5000
	 * wide scales by 0.5, 1250 wide by 2.
	 */
	public BufferedImage scaleImageToHeight300DPI(BufferedImage buff){
		System.out.println("w img:"+buff.getWidth());
		System.out.println("h img:"+buff.getHeight());
		
		double factor = 0;
		double width300dpi = 2500;
		if (buff.getWidth() >= width300dpi){
			factor = width300dpi / buff.getWidth();
		}else{			
			factor = width300dpi / buff.getWidth();
		}
		
		System.out.println("factor:"+factor);
		
		AffineTransform transform = AffineTransform.getScaleInstance(factor, factor);
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return op.filter(buff, null);		
	}	
	
	/**
	 * A result of 0 means either that row 0 is the first negative row or that no row is negative;
	 * the return value does not tell these apart.
	 */
	public int firstNegativeHistom(BufferedImage image){
		Vector<Integer> positions = new Vector<Integer>();
		int width = image.getWidth();
    	int height = image.getHeight();
    	// Ends as the first row whose sum is negative, or 0 if none is.
    	int linenegative = 0;
    	for (int j = 0; j < height; j++) {
    		long sum = 0;
         	for (int i = 0; i < width; i++) {		
         		int rgb = image.getRGB(i, j);
         		// For opaque pixels each term runs from 0 for white to 16777215 for black; the long
         		// row sum can't wrap, so only a pixel that is not opaque makes it negative.
         		sum += (Color.WHITE.getRGB()-rgb);
        	}
         	if (sum != 0)
         		positions.add(j);
        	
         	if (sum < 0) {
         		linenegative = j;
         		break;
         	}
    	}
    	return linenegative;
	}
	
	public BufferedImage scaleImageTo300DPI(BufferedImage buff){		
		double factor = 0;
		double height300dpi = 3200.0;
		// Taller images shrink to 3200 high and shorter ones grow to it: 1600 high scales by 2.
		if (buff.getHeight() >= height300dpi){
			factor = height300dpi / buff.getHeight();
		}else{			
			factor = height300dpi / buff.getHeight();
		}		
		// One factor on both axes keeps the aspect, so 1600x1200 becomes 3200x2400.
		AffineTransform transform = AffineTransform.getScaleInstance(factor, factor);
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return op.filter(buff, null);		
	}	
	
	/**
	 * Multiplies both sides by 0.35, so 1000x800 becomes 350x280.
	 */
	public BufferedImage scaleImageQuarter(BufferedImage buff){
		AffineTransform transform = AffineTransform.getScaleInstance(0.35, 0.35);
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return op.filter(buff, null);		
	}
	
	/**
	 * Returns null on IOException, or when ImageIO finds no reader for the file.
	 */
	public BufferedImage loadImage(File file){
		BufferedImage sourceImage = null;
		try {
			sourceImage = ImageIO.read(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sourceImage;
	}
	
	/**
	 * Encodes the image as JPEG into file; an IOException is printed and the method returns
	 * normally.
	 */
	public synchronized void writeImage(BufferedImage sourceImage, File file){
		try {
			ImageIO.write(sourceImage, "jpg", file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the file's raw bytes in an array sized from file.length(), or null after printing an
	 * IOException.
	 */
	public synchronized byte[] writeImageByte(File file){
		try {
			byte[] buffer = new byte[(int) file.length()];
			BufferedInputStream f = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()));
			f.read(buffer, 0, buffer.length);
			f.close();
			return buffer;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * JPEG-encodes into memory and returns the bytes, or null after printing any exception.
	 */
	public byte[] writeImage(BufferedImage sourceImage){
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			 ImageIO.write(sourceImage, "jpg", baos ); 
			 baos.flush(); 			 
			 return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Column counterpart of generateHistom: a column is marked when its summed difference from
	 * white is nonzero, and runs of adjacent marked columns come back as start,end pairs, built
	 * the same way as the row pairs.
	 */
	public Vector<Integer> generateHistomHorizontal(BufferedImage image){
		Vector<Integer> table = new Vector<Integer>();
		Vector<Integer> positions = new Vector<Integer>();
    	int width = image.getWidth();
    	int height = image.getHeight();
    	
    	for (int i = 0; i < width; i++) {
    		int sum = 0;
         	for (int j = 0; j < height; j++) {		
        		int rgb = image.getRGB(i, j);
        		sum += (Color.WHITE.getRGB()-rgb);
        	}
         	if (sum != 0)
        		positions.add(i);
    	}
    	
    	
    	
    	int pos0 = 0;
    	int pos1 = 0;
    	int sizeseq = 0;
    	int initialpos = 0;
    	
    	if (positions.isEmpty())
    		return new Vector<Integer>();
    	else
    		initialpos = positions.get(0);
    	
    	// The sentinel lies past the last column and is never adjacent to a real index, so the
    	// final run is always closed.
    	positions.add(image.getWidth()+100);
    	for (int i=1;i<positions.size();i++){    		 
    		pos0 = positions.get(i-1);
    		pos1 = positions.get(i);
    		if (pos0+1 != pos1){
    			table.add(initialpos);    			
    			table.add(pos0); 
    			initialpos = pos1;
    			sizeseq = 0;
    	    	}else
    				sizeseq++;
    	}
    	return table;
	}
	
	/**
	 * Returns flat start,end row pairs, both ends inclusive, one pair per run of adjacent marked
	 * rows; an all-white image gives an empty vector.
	 */
	public Vector<Integer> generateHistom(BufferedImage image){
		Vector<Integer> table = new Vector<Integer>();
		Vector<Integer> positions = new Vector<Integer>();
    	int width = image.getWidth();
    	int height = image.getHeight();
    	
    	for (int j = 0; j < height; j++) {
    		int sum = 0;
         	for (int i = 0; i < width; i++) {		
        		int rgb = image.getRGB(i, j);
        		sum += (Color.WHITE.getRGB()-rgb);
        	}
         	if (sum != 0)
        		positions.add(j);
    	}
    	
    	
    	
    	int pos0 = 0;
    	int pos1 = 0;
    	int sizeseq = 0;
    	int initialpos = 0;
    	
    	if (positions.isEmpty())
    		return new Vector<Integer>();
    	else
    		initialpos = positions.get(0);
    	
    	positions.add(image.getHeight()+100);
    	for (int i=1;i<positions.size();i++){    		 
    		pos0 = positions.get(i-1);
    		pos1 = positions.get(i);
    		// A gap closes the current run: marked rows 3,4,5,9,10 plus the sentinel give pairs
    		// 3,5 then 9,10, and a single marked row 7 gives 7,7.
    		if (pos0+1 != pos1){
    			table.add(initialpos);    			
    			table.add(pos0); 
    			initialpos = pos1;
    			sizeseq = 0;
    	    	}else
    				sizeseq++;
    	}
    	return table;
	}
	
	/**
	 * Keeps each pair whose end minus start is at least maxheight, and returns null if histom is
	 * empty or no pair qualifies. Otherwise the first image is one overall span, followed by one
	 * strip per kept pair.
	 */
	public Vector<BufferedImage> splitImageForHistogram(BufferedImage image, Vector<Integer> histom, int maxheight){
		if (histom.isEmpty()){
			return null;
		}
			
		Vector<BufferedImage> images = new Vector<BufferedImage>();
		Vector<Integer> positions = new Vector<Integer>();
		// i steps by 2, so each pass reads one start,end pair.
		for (int i=1;i<histom.size();i++,i++){
			int diff = histom.get(i) - histom.get(i-1);
			if (diff >= maxheight){
				positions.add(histom.get(i-1));
				positions.add(histom.get(i));
			}
		}
		
		if (positions.size() <= 0)
			return null;
		
		// Kept pairs [40,300,400,900] give the span y 50 to 899, then strips y 40 to 299 and y 400
		// to 899; each strip stops one row short of its end.
		images.add(image.getSubimage(0, positions.get(0)+10, image.getWidth(), positions.get(positions.size()-1) - positions.get(0)-10));
		for (int i=1;i<positions.size();i++,i++){
			int size = positions.get(i)-positions.get(i-1);
			images.add(image.getSubimage(0, positions.get(i-1), image.getWidth(), size));
		}
		return images;
	}
	
	public Vector<BufferedImage> splitImageForHistogramHorizontal(BufferedImage image, Vector<Integer> histom, int maxheight){
		if (histom.isEmpty()){
			return null;
		}
			
		Vector<BufferedImage> images = new Vector<BufferedImage>();
		Vector<Integer> positions = new Vector<Integer>();
		// Walks the pairs from last to first and inserts each kept pair at the front, so positions
		// stay in ascending order as in the row version, and the crops below mirror it on the x
		// axis.
		for (int i=histom.size()-1;i>=1;i--,i--){
			int diff = histom.get(i) - histom.get(i-1);
			if (diff >= maxheight){
				positions.insertElementAt(histom.get(i), 0);
				positions.insertElementAt(histom.get(i-1), 0);
			}
		}
		
		// As for rows: kept [40,300] gives images x 50 to 300 and x 40 to 300; none kept gives null.
		if (positions.size() <= 0)
			return null;
		
		
		images.add(image.getSubimage(positions.get(0)+10, 0, positions.get(positions.size()-1) - positions.get(0)-10, image.getHeight()));
		for (int i=1;i<positions.size();i++,i++){
			int size = positions.get(i)-positions.get(i-1);
			images.add(image.getSubimage(positions.get(i-1), 0, size, image.getHeight()));
		}
		return images;
	}
	
	public BufferedImage extractWithourBorder(BufferedImage imag){
		Vector<Integer> histom = generateHistom(imag);
		System.out.println(">>"+histom.toString());
		// histom.get(0) throws ArrayIndexOutOfBoundsException when no row has a nonzero sum. The
		// crop runs from the first inked row through the last one.
		return imag.getSubimage(0, histom.get(0), imag.getWidth(), histom.get(histom.size()-1) - histom.get(0) + 1);
	}
	
	
	/**
	 * Appending the height and walking neighbouring entries makes the intervals alternate between
	 * inked runs and the gaps after them. Pairs [100,700,720,1500] in a 1600 high image give
	 * 100-700, 700-720, 720-1500 and 1500-1600, and only the first and third pass the size test.
	 */
	public Vector<BufferedImage> split(BufferedImage image){
	
		Vector<BufferedImage> parts = new Vector<BufferedImage>();
		Vector<Integer> lines = generateHistom(image);
		lines.add(image.getHeight());
		
		for (int i=0;i<lines.size()-1;i++){
			MyLogger.getLog().info("interval: "+lines.get(i) +" - "+lines.get(i+1));
			// Only strips taller than 500 px are cut and kept, and each one is also written to disk;
			// a one-row run gives an empty strip, which getSubimage would refuse.
			if (lines.get(i+1)-lines.get(i) > 500){
				BufferedImage subimage = image.getSubimage(0, lines.get(i), image.getWidth(), lines.get(i+1)-lines.get(i));
				writeImage(subimage, new File("C:\\split"+i+".jpg"));
				parts.add(subimage);
			}
			
		}
		return parts;
		
		
	}
	
	 /**
	  * Runs split on a fixed file; split writes its strips to disk, and the returned list is not
	  * used.
	  */
	 public static void main(String[] args){
		 ImageUtil util = new ImageUtil();
		 BufferedImage image = util.loadImage(new File("C:\\trimed.jpg"));
		 util.split(image);
	 }	 
	 /**
	  * Unlike split, this cuts every interval before checking its height. For strips over 500 rows
	  * it writes them and prints getDecodeText from a new OCRBarcodeEngine.
	  */
	 public static void main2(String[] args){
		 ImageUtil util = new ImageUtil();
		 BufferedImage image = util.loadImage(new File("C:\\trimed.jpg"));
		 Vector<Integer> lines = util.generateHistom(image);
		 lines.add(image.getHeight());
		 System.out.println(lines.toString());
		 for (int i=0;i<lines.size()-1;i++){
			 BufferedImage subimage = image.getSubimage(0, lines.get(i), image.getWidth(), lines.get(i+1)-lines.get(i));
			 if (subimage.getHeight() > 500){
				util.writeImage(subimage, new File("C:\\split"+i+".jpg"));
			 	OCRBarcodeEngine barcode = new OCRBarcodeEngine();
			 	try {
					System.out.println(barcode.getDecodeText(subimage));
				} catch (Exception e) {
					e.printStackTrace();
				}
			 }
			 
		 }
		 
	 }
}
