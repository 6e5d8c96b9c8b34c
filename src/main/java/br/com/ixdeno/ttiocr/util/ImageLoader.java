/*
 * Standalone image experiment that reads a fixed JPEG and copies it through a 1.0 bilinear scale,
 * then prints its height and width. It then crops the right half, rotates that by 0.3 radians with
 * bicubic interpolation and writes the result as a PNG in the same folder. Any exception is
 * printed and ends the run.
 */
package br.com.ixdeno.ttiocr.util;

import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;

import javax.imageio.ImageIO;

public class  ImageLoader{
    public static void main(String args[]) {
    	try {
    		AffineTransform tx = AffineTransform.getScaleInstance(1.0, 1.0);
        	AffineTransformOp op2 = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);        
			BufferedImage img = ImageIO.read(new File("/home/ocruser/TTIOCR/image0152.jpg"));
			BufferedImage d = op2.filter(img, null);
			System.out.println(img.getHeight());
			System.out.println(img.getWidth());
			
			ColorSpace source = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
			
			ColorConvertOp ca = new ColorConvertOp(source, null);
			ca.filter(d, null);
			BufferedImage filteredBufImg  = null;
			float SHARPEN3x3[] =
			  {
					-1.0f, -1.0f, 2.0f,
					-1.0f, 2.0f, -1.0f,
					2.0f, -1.0f, -1.0f
					};

				  // The nine weights sum to 0, so areas of uniform colour convolve to zero.
				  Kernel kernel = new Kernel(3, 3, SHARPEN3x3);

				  ConvolveOp cop = new ConvolveOp(kernel);

				  // the convolved result is replaced by the unfiltered image
				  BufferedImage d2 = cop.filter(d, null);
				  d2 = d;
				  // x starts at width/2, so a 1001 px wide image keeps columns 500 to 999.
				  d2 = d2.getSubimage(d.getWidth()/2, 0, d2.getWidth()/2, d2.getHeight());
						
				  // Rotates about the top-left corner, not the centre.
				  AffineTransform trans = AffineTransform.getRotateInstance(0.3);
				  AffineTransformOp opx = new AffineTransformOp(trans, AffineTransformOp.TYPE_BICUBIC);
				  
				   d2 = opx.filter(d2, null);
				  
			ImageIO.write(d2, "png", new File("/home/ocruser/TTIOCR/saida.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}                
    }
}
