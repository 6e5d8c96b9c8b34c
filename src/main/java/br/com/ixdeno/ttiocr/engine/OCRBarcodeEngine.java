package br.com.ixdeno.ttiocr.engine;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.imageio.ImageIO;

/**
 * Decodes a barcode from the lower-left quarter of a page image, with an external crop step.
 */
public class OCRBarcodeEngine {

	/**
	 * Synchronized because every call overwrites the same file, C:\last.jpg. For a 2000x3000 image
	 * the searched area starts at x 0, y 2250 and is 1000 wide by 750 high.
	 */
	public synchronized String getDecodeText(BufferedImage image) throws Exception{
		// only the lower-left quarter of the image is searched for the barcode
		image = image.getSubimage(0, (3*image.getHeight())/4 , image.getWidth()/2 , image.getHeight()/4);
		ImageUtil util = new  ImageUtil();
		File file = new File("C:\\last.jpg");
		util.writeImage(image, file);
		LuminanceSource source = new BufferedImageLuminanceSource(image);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result result = null;
		try{
			// When nothing decodes, the reader throws instead of returning null, so callers get an
			// exception rather than null text.
			result = new MultiFormatReader().decode(bitmap);
		}catch(ReaderException re){
			throw re;
		}
		
		return result.getText();
	}

	/**
	 * Runs the script from MainParameters.getKeyStore() with the input and output paths.
	 * Runtime.exec(String) splits on whitespace, so paths containing spaces break the command.
	 * Returns null if starting it fails, or if the script fails or writes nothing.
	 */
	public File cropImage(File file){
		String transformscript = MainParameters.getKeyStore();
		try{
			File fileout = new File("C:\\transform.jpg");
			// Removes the previous output so only this run's file is returned.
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
	
	public String getDecodeText(File file) throws Exception{
		BufferedImage image = ImageIO.read(file);
		return getDecodeText(image);
	}

	public static void main(String[] args) {
		MainParameters.processArguments(new String[]{"-k","F:\\TTIGED\\bin\\crop.bat"});
		
		OCRBarcodeEngine b = new OCRBarcodeEngine();
		try {
			String s = b.getDecodeText(new File("c:\\barrasnew.jpg"));
			System.out.println(s);
			System.out.println(s.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
