/*
 * Reads a stub image from a file or from bytes and scales it to a 300 DPI height. It then OCRs a
 * number and a series from it, which getResults returns under "canhotoid" and "canhotoserie".
 * getResults calls processNumero, which picks the crop geometry, runs recursiveSearch over several
 * crops of one strip and keeps the most frequent "numero|serie" string; processNumber crops, OCRs
 * and parses each crop. The fields image, freq, counter and widthframe carry state between these
 * calls, so a constructor must finish before getResults runs.
 */
package br.com.ixdeno.ttiocr.engine;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.ttiocr.util.ImageMagickExecutor;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.logging.Level;

public class CanhotoProcessImage {

	private OCRTxtEngine engine;
	private File imagefile;
	private ImageUtil util;
	private BufferedImage image;
	private ImageMagickExecutor exec;
	/**
	 * Counts each parsed "numero|serie" string seen across crops; recursiveSearch replaces it with
	 * a new table on every call.
	 */
	private Hashtable<String, Integer> freq;
	/**
	 * Suffix for the transformN.jpg crop files, incremented per crop so each crop gets its own
	 * file.
	 */
	private int counter;

	private String TTIGED_HOME;

	public CanhotoProcessImage(File imagefile) {

		MyLogger.getLog().info("**********"+System.getProperty("ttiged.home"));

		// Needs the ttiged.home system property; if it is unset, getProperty returns null and this
		// line throws NullPointerException. String.replace is literal, so only each pair of
		// backslashes becomes a slash.
		TTIGED_HOME = (System.getProperty("ttiged.home").replace("\\\\","/"))+"/";

		// Empties the work directory before anything is written to it, so the copy and crop files
		// written later in this run are kept.
		createTmpFile();

		this.imagefile = imagefile;
		engine = new OCRTxtEngine();
		util = new ImageUtil();

		exec = new ImageMagickExecutor(MainParameters.getOutros(),MainParameters.getKeyStore());

		loadImage();
	}
	
	public CanhotoProcessImage(byte [] imagebytes, String cnpj) {
		
		// Kept for processNumero, which uses it to choose crop position and width.
		this.cnpj = cnpj;

		MyLogger.getLog().info("**********"+System.getProperty("ttiged.home"));

		TTIGED_HOME = (System.getProperty("ttiged.home").replace("\\\\","/"))+"/";

		createTmpFile();

		try {
			imagefile = new File(TTIGED_HOME+UUID.randomUUID().toString().replace("-", "")+".jpg");
			engine = new OCRTxtEngine();
			exec = new ImageMagickExecutor(MainParameters.getOutros(),MainParameters.getKeyStore());
			util = new ImageUtil();
			image = util.loadImage(imagebytes);
			// A taller-than-wide image is rotated before it is saved and scaled, so the rest of
			// the processing sees it wider than tall.
			if(image.getHeight()>image.getWidth()) {
				System.out.println("virando imagem...");
				image = util.rotateImageRigth(image);
			}
			// The unscaled image goes to imagefile, while the field keeps the scaled version that
			// is cropped later.
			util.writeImage(image,imagefile);
			image = util.scaleImageToHeight300DPI(image);
			util.writeImage(image,new File(TTIGED_HOME+"rescaled.jpg"));
			System.out.println("w:"+image.getWidth());
			System.out.println("h:"+image.getHeight());
			System.out.println("Processando imagem: "+imagefile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the entries directly inside TTIGED_HOME, or creates the directory with its parents
	 * when it does not exist.
	 */
	private void createTmpFile() {

		File fhome = new File(TTIGED_HOME);
		if(fhome.exists()) {
			File [] list = fhome.listFiles();
			for (File file : list) {

				try {	
					file.delete();	
				}catch (Exception e) {
					MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),e);
				}
			}
		}else {
			fhome.mkdirs();
		}

	}

	/**
	 * The extension check ignores case: TIF and TIFF files are converted through ImageMagick,
	 * anything else is read by ImageUtil. Either way the result is scaled and also written to
	 * rescaled.jpg.
	 */
	public void loadImage() {

		if(imagefile.getAbsolutePath().toLowerCase().endsWith("tif") || imagefile.getAbsolutePath().toLowerCase().endsWith("tiff")) {
			image = exec.convertToJPG(imagefile);
		}else {
			image = util.loadImage(imagefile);
		}

		image = util.scaleImageToHeight300DPI(image);
		util.writeImage(image, new File(TTIGED_HOME+"rescaled.jpg"));
		System.out.println("w:"+image.getWidth());
		System.out.println("h:"+image.getHeight());
	}

	/**
	 * Crop width in pixels; processNumero may raise it to 600 for certain cnpj values, and the
	 * change stays in the field.
	 */
	private int widthframe = 500;
	private String cnpj;

	/**
	 * Two nested loops of cycles steps each try cycles squared crops. The top edge moves down 15
	 * px per outer step from posy, and the bottom edge moves up 15 px per inner step from heigth.
	 * With posy 0, heigth 1000 and cycles 2, the crops span 15–985, 15–970, 30–985 and 30–970.
	 * Pairs where the top is not above the bottom are skipped.
	 */
	public void recursiveSearch(int posx, int posy, int heigth, int cycles) {

		int ratesup = 15;
		int rateinf = 15;

		int sup = posy;
		int inf = 0;

		freq = new Hashtable<String, Integer>();

		for (int i = 0; i < cycles; i++) {

			sup += ratesup;

			inf = heigth;

			for (int j = 0; j < cycles; j++) {

				inf -= rateinf;

				if (sup < inf) {

					// make frame
					String string = processNumber(posx, sup, inf);
					if(!string.isEmpty())
						// make freq 
						makeStringFreq(string);
				}

			}

		}

		System.out.println(freq.toString());
	}

	private void makeStringFreq(String str) {

		Integer freqn = freq.get(str);
		if (freqn == null) {
			freqn = 0;
		}

		freqn = freqn + 1;
		freq.put(str, freqn);

		System.out.println(freq.toString());
	}

	/**
	 * Crops widthframe by (posbelow − possup) at posx, writes the crop to a numbered file and OCRs
	 * that file. Uppercase O becomes 0, and only letters, digits, spaces and colons remain. Before
	 * a token starting with s, the last number longer than three characters becomes numero; after
	 * it, the first number of one to three characters becomes serie. "N: 12345 SERIE: 1" gives
	 * tokens N, 12345, SERIE, 1 and returns "12345|1"; a part not found stays 0.
	 */
	public String processNumber(int posx, int possup, int posbelow) {

		// getSubimage throws RasterFormatException when the crop runs past the image edge; nothing
		// here catches it, so it reaches getResults.
		BufferedImage numberoconhecimento = image.getSubimage(posx, possup,
				widthframe, posbelow - possup);

		File numberot = new File(TTIGED_HOME+"transform"+(counter++)+".jpg");
		util.writeImage(numberoconhecimento, numberot);

		String text = engine.extracText(numberot);

		text = text.replace("O", "0");

		System.out.println(text);

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (Character.isDigit(ch) || Character.isLetter(ch)|| Character.isSpaceChar(ch) || (ch == ':'))
				sb.append(ch);
		}

		StringTokenizer token = new StringTokenizer(sb.toString()
				.replace("\n", "").replace(":", " "));

		int numero = 0;
		int serie = 0;
		boolean afterserie = false;

		while (token.hasMoreTokens()) {
			String t = token.nextToken().trim();
			System.out.println("**" + t);

			if(isSerieWord(t)) {
				afterserie = true;
				continue;
			}

			t = t.toLowerCase();

			// Applied after lowercasing, so every n or N is dropped and l or L is read as 1, e.g.
			// "L2345" parses as 12345.
			t = t.replace("n", "");
			t = t.replace("l", "1");

			if(!afterserie) {

				// The loop keeps going, so a later qualifying token overwrites an earlier numero.
				if(t.length() > 3 && isNumber(t)) {
					numero = Integer.parseInt(t);
				}

			}
			else {

				if(t.length() >= 1 && t.length() <= 3 && isNumber(t)) {
					serie = Integer.parseInt(t);
					// Stops at the first series found, ignoring any tokens after it.
					break;
				}

			}

		}

		return numero + "|" + serie;
	}

	private boolean isSerieWord(String t) {
		t = t.toLowerCase();
		// Any token beginning with s or S counts.
		if(t.startsWith("s")) {
			return true;
		}
		return false;
	}

	/**
	 * True when Integer.parseInt accepts the text. That includes a leading sign and excludes
	 * values beyond int range, such as ten-digit values above 2147483647.
	 */
	private boolean isNumber(String t) {

		try {
			Integer.parseInt(t);
			return true;
		}catch (Exception e) {
		}

		return false;
	}

	/**
	 * The default crop is a strip widthframe wide at the right edge, searched from the top.
	 * Specific cnpj values move it to the left edge, or to a 600 px strip starting 50 px above
	 * mid-height. The bottom bound is the image height and cycles is 2, so four crops are tried.
	 */
	private String processNumero() {

		int w = image.getWidth();
		int h = image.getHeight();

		int startpoint_x = w - widthframe;
		int startpoint_y = 0;

		if("33078528000132".equals(cnpj)) {
			startpoint_x = 0;
			widthframe = 600;
		}

		if("59557124000115".equals(cnpj) || "03129105000133".equals(cnpj)) {
			widthframe = 600;
			startpoint_x = w- widthframe;
			startpoint_y = (h/2)-50;
		}

		recursiveSearch(startpoint_x , startpoint_y, h, 2);

		String chaverecog = "|";
		Integer max = 0;

		for (String chave : freq.keySet()) {

			Integer freqn = freq.get(chave);

			// The length test drops "0|0", the result of a crop where nothing parsed. Among equal
			// counts the winner depends on Hashtable iteration order, and if no key passes, "|" is
			// returned.
			if(freqn > max && chave.length() > 3){
				max = freqn;
				chaverecog = chave;
			}

		}

		// Only the copy made from bytes under TTIGED_HOME is deleted, never a file the caller
		// supplied.
		if(new File(TTIGED_HOME).equals(imagefile.getParentFile()))
			imagefile.delete();
		return chaverecog.toLowerCase();
	}

	/**
	 * Errors from processNumero are logged and leave the table empty. The pattern is escaped
	 * because split takes a regular expression: "12345|1" splits into 12345 and 1, while "|"
	 * splits into no parts and both values stay 0.
	 */
	public Hashtable<String, Object> getResults() throws Exception{

		Hashtable<String, Object> result = new Hashtable<String, Object>();

		String stringresult = null;

		System.out.println("processando numero canhoto...");

		try{
			stringresult = processNumero();
		}catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),e);
		}

		//result number
		if(stringresult != null && stringresult.contains("|")) {

			String [] partes = stringresult.split("\\|");

			int numero = 0;
			int serie = 0;

			try {
				numero = Integer.parseInt(partes[0]);
			}catch (Exception e) {}
			
			try {
				serie = Integer.parseInt(partes[1]);
			}catch (Exception e) {}

			// Zero stands for not found, so a part read as 0 is never put in the table.
			if(numero != 0)
				result.put("canhotoid", numero);
			
			if(serie != 0)
				result.put("canhotoserie", serie);

		}


		return result;
	}

}
