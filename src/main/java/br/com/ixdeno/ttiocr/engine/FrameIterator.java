/*
 * Splits an image into equal frames that overlap, each offset by half a frame from its neighbours,
 * so OCR can run over the whole image. The constructor picks the frame size from the TYPE and
 * computes every top-left point at once. hasMoreFrames and nextFrame then walk that list in order
 * through pointcounter, which is never reset, so each iterator is used once.
 */
package br.com.ixdeno.ttiocr.engine;

import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

/**
 * 
 * Itera frames em colunas e linhas necessários para fazer OC em cima da imagem
 *
 */
public class FrameIterator {

	public enum TYPE {
		
		LINE,
		COLUMN
	}
		
	private BufferedImage image;
	private TYPE type;

	private int x, y, w, h;
	
	private Vector<Point> points;
	
	private int pointcounter = 0;

	public FrameIterator(BufferedImage image, TYPE type) {

		this.image = image;
		this.type = type;

		x = this.image.getWidth() / 2;
		y = 0;
		
		// LINE frames are the full width and a quarter of the height; COLUMN frames are a quarter
		// of the width and an eighth of the height.
		if(this.type.equals(TYPE.LINE)){
			w = this.image.getWidth();
			h = this.image.getHeight() / 4;
		}
		else{
			w = this.image.getWidth() / 4;
			h = this.image.getHeight() / 8;
		}
		
		points = new Vector<Point>();
		
		calculatePoints();
	}

	public boolean hasMoreFrames() {
		
		if(points.size() > pointcounter)
			return true;

		return false;
	}

	/**
	 * Steps are half a frame and stop where a frame would pass the edge, so a leftover margin is
	 * skipped. LINE lists points row by row and COLUMN column by column. For a 1000×800 image,
	 * LINE gives 7 frames at y 0, 100, …, 600, all at x 0, and COLUMN gives 7 columns of 15
	 * frames.
	 */
	private void calculatePoints() {
		
		points = new Vector<Point>();
		
		if(type.equals(TYPE.LINE)){
			
			
			for (int y = 0; (y+h) <= image.getHeight(); y+=(h/2)) {

				for (int x = 0; (x+w) <= image.getWidth(); x+=(w/2)) {

					points.add(new Point(x,y));
				}
			}	
			
		}
		
		if(type.equals(TYPE.COLUMN)){
			
			for (int x = 0; (x+w) <= image.getWidth(); x+=(w/2)) {
				
				for (int y = 0; (y+h) <= image.getHeight(); y+=(h/2)) {

					points.add(new Point(x,y));
				}
			}
			
		}
		
	}
	
	/**
	 * Past the last point Vector.get throws; the exception is caught and null is returned, so
	 * callers should check hasMoreFrames first.
	 */
	public BufferedImage nextFrame() {

		BufferedImage subimage = null;
		
		try{
			Point point = points.get(pointcounter);
			pointcounter++;
			subimage = image.getSubimage(point.x, point.y, w,h);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return subimage;
	}

	public String typeFrame(){
		return null;
	}

	/**
	 * Splits the lower half of an image into column frames and writes each frame to a numbered
	 * JPEG.
	 */
	public static void main(String[] args) {

		ImageUtil util = new ImageUtil();

		BufferedImage im = util.loadImage(new File("F:\\NFeEvolution\\TTIOCR\\imags\\image0408.jpg"));

		im = im.getSubimage(0, im.getHeight() / 2, im.getWidth(), im.getHeight() / 2);

		FrameIterator spl2 = new FrameIterator(im, FrameIterator.TYPE.COLUMN);

		int counter = 0;

		while (spl2.hasMoreFrames()) {

			BufferedImage subimage = spl2.nextFrame();

			File file = new File("C:\\3DP\\image" + counter + ".jpeg");
			util.writeImage(subimage, file);
			counter++;
		}
	}
}
