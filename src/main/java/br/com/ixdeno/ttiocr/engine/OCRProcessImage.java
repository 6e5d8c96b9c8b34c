/*
 * Reads note stubs from a scanned page. The image is loaded and turned monochrome, the page block
 * is taken from a row histogram and cut into horizontal strips, and each strip is split again so
 * every part can be tried for both OCR text and a barcode. A strip with no decoded barcode gets a
 * second pass over horizontal splits of its parts. A decoded key collects its strip's texts in the
 * results map returned by getResults, and the manager is given the strip image.
 */
package br.com.ixdeno.ttiocr.engine;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiocr.manager.TTIOCRManager;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class OCRProcessImage {
	
	/**
	 * Only the deprecated separate writes this static, setting it to a sixth of the image height
	 * and then to the last strip's height, so the value is shared by all instances.
	 */
	private static int HEIGHT_CANHOTO = 400;
	
	private BufferedImage image;
	private File file;
	private ImageUtil util;
	private OCRBarcodeEngine ocrengine;
	private OCRTxtEngine ocre;
	private Hashtable<String, Object> results;
	private TTIOCRManager manager;

	public OCRProcessImage(TTIOCRManager manager, File file) {
		super();
		this.manager = manager;
		this.file = file;
		this.util = new ImageUtil();
		this.image = this.util.loadImage(file);
		this.image = this.util.convertToMono(image);
		this.ocrengine = new OCRBarcodeEngine();
		this.ocre = new OCRTxtEngine();
		this.results = new Hashtable<String, Object>();
	}
	
	/**
	 * Leaves manager and file null, and a load failure is printed and leaves image null before the
	 * mono conversion. With no manager, the update call in process throws inside its try and is
	 * printed.
	 */
	public OCRProcessImage(byte[] imagebytes) {
		super();
		this.util = new ImageUtil();
		try {
			this.image = this.util.loadImage(imagebytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.image = this.util.convertToMono(image);
		this.ocrengine = new OCRBarcodeEngine();
		this.ocre = new OCRTxtEngine();
		this.results = new Hashtable<String, Object>();
	}
	
	
	@Deprecated
	public Vector<BufferedImage> separate(){
		Vector<BufferedImage> canhotos = new Vector<BufferedImage>();
		int height = this.image.getHeight();
		int width = this.image.getWidth();
		OCRProcessImage.HEIGHT_CANHOTO = height/6;
		System.out.println(height);
		int sum = 0;
		int counter = 0;
		BufferedImage subimage = null;
		while (sum < height){
			System.out.println(sum);
			if (sum + OCRProcessImage.HEIGHT_CANHOTO > height){
				OCRProcessImage.HEIGHT_CANHOTO = height - sum;
			}
			subimage = this.image.getSubimage(0, sum, width, OCRProcessImage.HEIGHT_CANHOTO );
			canhotos.add(subimage);
			sum = sum + OCRProcessImage.HEIGHT_CANHOTO;
			this.util.writeImage(subimage, new File("C:\\aaa"+counter+++".jpeg"));
		}
		return canhotos;
	}
	
	/**
	 * Cuts the image into strips a sixth of its height, with a shorter last strip for the rest: a
	 * height of 1000 gives six strips of 166 rows and a seventh of 4.
	 */
	public Vector<BufferedImage> separatePage(BufferedImage image){
		Vector<BufferedImage> canhotos = new Vector<BufferedImage>();
		int height = image.getHeight();
		int width = image.getWidth();
		// This local shadows the static field, so this method leaves the static unchanged.
		int HEIGHT_CANHOTO = height/6;
		System.out.println(height);
		int sum = 0;
		int counter = 0;
		BufferedImage subimage = null;
		while (sum < height){
			if (sum + HEIGHT_CANHOTO > height){
				HEIGHT_CANHOTO = height - sum;
			}
			subimage = image.getSubimage(0, sum, width, HEIGHT_CANHOTO );
			canhotos.add(subimage);
			sum = sum + HEIGHT_CANHOTO;
		}
		return canhotos;
		
	}
	
	/**
	 * Only the first part, split at threshold 50 from the row histogram, is kept as the stub area.
	 */
	public BufferedImage findPageChanotos(BufferedImage image){
		Vector<Integer> histom = this.util.generateHistom(image);
		MyLogger.getLog().info(histom.toString());
		Vector<BufferedImage> images = this.util.splitImageForHistogram(image, histom, 50);
		return images.get(0);
	}
	
	
	public Vector<BufferedImage> separate(BufferedImage image){
		BufferedImage pageimage = findPageChanotos(image);
		return this.separatePage(pageimage);
	}
	
	
	public void process(){
		// results keeps distinct keys in the order found. tableresults maps each key to the OCR
		// texts of its stubs, and getResults returns the same map.
		Hashtable<String, Vector<String>> tableresults = new Hashtable<String, Vector<String>>();
		Vector<String> results = new Vector<String>();
		Vector<BufferedImage> canhotos = this.separate(image);
		int counter = 0;
		for (BufferedImage canhoto:canhotos){
			Vector<String> texts = new Vector<String>();
			Vector<Integer> histom = this.util.generateHistom(canhoto);
			Vector<BufferedImage> splits = this.util.splitImageForHistogram(canhoto, histom, 50);
			if (splits != null){
				String keyxml = null;
				String ocrtext = null;
				for(BufferedImage im:splits){
					try {
						// One counter runs through both passes, so each debug file written in a
						// run gets its own name.
						File file = new File("F:\\ttiocrtest\\teste1\\tmp\\firsttry"+counter+++".jpeg");
						this.util.writeImage(im, file);
						ocrtext = this.ocre.hasToken(im);
						if (ocrtext!= null && !ocrtext.isEmpty()){
							texts.add(ocrtext);
						}
						// When decoding throws, keyxml keeps its earlier value, so after the loop
						// it holds the last key decoded in this strip and stays null only if none
						// decoded.
						keyxml = this.ocrengine.getDecodeText(im);
						if (keyxml != null && !results.contains(keyxml)){
							results.add(keyxml);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			    }
				// no barcode found: retry on horizontal splits of each part
				if (keyxml == null){
					for (BufferedImage im:splits){
						Vector<Integer> histomh = this.util.generateHistomHorizontal(im);
						Vector<BufferedImage> columnparts = this.util.splitImageForHistogramHorizontal(im, histomh, 300);
						// null when no column run is 300 wide: this part has nothing to retry
						if (columnparts == null){
							continue;
						}
						for (BufferedImage part:columnparts){
							try{
								File file = new File("F:\\ttiocrtest\\teste1\\tmp\\secondtrysplit"+counter+++".jpeg");
								this.util.writeImage(part, file);
								ocrtext = this.ocre.hasToken(part);
								if (ocrtext!= null && !ocrtext.isEmpty()){
									texts.add(ocrtext);
								}
								// This pass decodes the part as read back from the file just
								// written, not the in-memory image.
								keyxml = this.ocrengine.getDecodeText(file);
								if (keyxml != null && !results.contains(keyxml)){
									results.add(keyxml);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}
				// Strips with the same key add their texts to one list, and the same list object
				// is put in both maps.
				if (keyxml != null){
					Vector<String> keytexts = tableresults.get(keyxml);
					if (keytexts == null){
						keytexts = new Vector<String>();
					}
					keytexts.addAll(texts);
					tableresults.put(keyxml, keytexts);
					this.results.put(keyxml, keytexts);
					String text = keytexts.toString();
					MyLogger.getLog().info("Key XML recognized: " +keyxml);
					MyLogger.getLog().info("Text recognized: " +text);
					// the manager stores the canhoto's image under its key and tells its listeners
					try {
						manager.updateRecognizedImage(keyxml, canhoto, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		MyLogger.getLog().info(results.toString());
		MyLogger.getLog().info(results.size()+"");
		MyLogger.getLog().info(tableresults.toString());
		for(String key:tableresults.keySet()){
			MyLogger.getLog().info(key);
			MyLogger.getLog().info("-->" + tableresults.get(key).toString());
		}
	}
	
	
	public Hashtable<String, Object> getResults() {
		return results;
	}

	public void setResults(Hashtable<String, Object> results) {
		this.results = results;
	}

	public static void main(String[] args) {
		OCRProcessImage frame = new OCRProcessImage(null, new File("F:\\ttiocrtest\\teste1\\ttiged.jpg"));
		frame.process();
	}

}
