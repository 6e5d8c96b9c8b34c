/*
 * Reads a document image from a file or from bytes and OCRs a document number, which getResults
 * returns as a digit string under "conhecimentoid". getResults calls processConhec, which runs
 * recursiveSearch over a fixed region. The saved image file is transformed through ImageMagick,
 * many overlapping 360 px wide strips are cropped and OCRed, and readings of 5 or 6 digits are
 * counted in freq. The most frequent reading wins.
 */
package br.com.ixdeno.ttiocr.engine;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.ttiged.util.Configurator;
import br.com.ixdeno.ttiocr.util.ImageMagickExecutor;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.UUID;
import java.util.logging.Level;

public class ConhecimentoProcessImage {

	private OCRTxtEngine engine;
	private File imagefile;
	private ImageUtil util;
	private BufferedImage image;
	private ImageMagickExecutor exec;
	private String TTIGED_HOME;

	public ConhecimentoProcessImage(File imagefile) {
		
		MyLogger.getLog().info("**********"+System.getProperty("ttiged.home"));
		
		// The ttiged.home system property must be set; only literal pairs of backslashes become
		// slashes.
		TTIGED_HOME = (System.getProperty("ttiged.home").replace("\\\\","/"))+"/";
		
		// Deletes the entries directly inside the work directory, or creates it, before any file
		// of this run is written there.
		createTmpFile();
		
		this.imagefile = imagefile;
		engine = new OCRTxtEngine();
		util = new ImageUtil();

		exec = new ImageMagickExecutor(MainParameters.getOutros(),MainParameters.getKeyStore());
		
		loadImage();
	}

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

	public ConhecimentoProcessImage(byte [] imagebytes) {

		MyLogger.getLog().info("**********"+System.getProperty("ttiged.home"));
		
		TTIGED_HOME = (System.getProperty("ttiged.home").replace("\\\\","/"))+"/";
		
		createTmpFile();
		
		try {
			// A random hex name keeps this copy apart from the fixed-name crop files in the same
			// directory.
			imagefile = new File(TTIGED_HOME+UUID.randomUUID().toString().replace("-", "")+".jpg");
			engine = new OCRTxtEngine();
			exec = new ImageMagickExecutor(MainParameters.getOutros(),MainParameters.getKeyStore());
			util = new ImageUtil();
			image = util.loadImage(imagebytes);
			// This unscaled copy on disk is what recursiveSearch later transforms; the scaled
			// image kept in memory is replaced by that transform.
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

	private int counter = 0;
	private Hashtable<String, Integer> freq;

	/**
	 * Crops 360 px wide from posx between the two vertical bounds, OCRs the saved crop and keeps
	 * only digits, so "No. 012345" yields "012345".
	 */
	public String processNumber(int posx, int possup, int posbelow) {

		BufferedImage numberoconhecimento = image.getSubimage(posx, possup,360 , posbelow - possup);

		File numberot = new File(TTIGED_HOME+"transform"+(counter++)+".jpg");
		util.writeImage(numberoconhecimento, numberot);

		String text = engine.extracText(numberot);

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (Character.isDigit(ch))
				sb.append(ch);
		}

		return sb.toString();
	}

	public Hashtable<String, Object> getResults() throws Exception{
		
		Hashtable<String, Object> result = new Hashtable<String, Object>();

		String conheid = null;

		System.out.println("processando numero conhecimento...");

		try{
			conheid = processConhec();
		}catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),e);
		}

		//result number
		if(conheid != null){
			result.put("conhecimentoid", conheid);
		}

		return result;
	}

	private String processConhec() {

		// With top 200, height 50 and 10 cycles, the first top is 201 with bottoms 249 down to
		// 231, and the last top is 210 with bottoms 258 down to 240. That gives 100 crops, 30 to
		// 48 px tall, each at x 2040.
		recursiveSearch(2040, 200, 50, 10);

		String chaverecog = null;
		Integer max = 0;

		for (String chave : freq.keySet()) {

			Integer freqn = freq.get(chave);

			// The strict comparison keeps the first key reached among equal counts, in Hashtable
			// iteration order. Null is returned when no crop gave 5 or 6 digits, and getResults
			// then leaves the table empty.
			if(freqn > max){
				max = freqn;
				chaverecog = chave;
			}

		}

		// Deleted only after the search, because recursiveSearch re-reads imagefile. Only the copy
		// made from bytes under TTIGED_HOME is deleted, never a file the caller supplied.
		if(new File(TTIGED_HOME).equals(imagefile.getParentFile()))
			imagefile.delete();
		return chaverecog;
	}

	/**
	 * Same selection as processConhec, over a region at x 230 and top 1200.
	 */
	private String processNumeroNota() {

		recursiveSearch(230 , 1200, 50, 10);

		String chaverecog = null;
		Integer max = 0;

		for (String chave : freq.keySet()) {

			Integer freqn = freq.get(chave);

			if(freqn > max){
				max = freqn;
				chaverecog = chave;
			}

		}

		if(new File(TTIGED_HOME).equals(imagefile.getParentFile()))
			imagefile.delete();
		return chaverecog;
	}

	/**
	 * The bottom edge starts heigth below the current top and moves up 2 px per inner step while
	 * the top moves down 1 px per outer step. The top therefore stays above the bottom whenever
	 * heigth exceeds 2 × cycles.
	 */
	public void recursiveSearch(int posx, int posy, int heigth, int cycles) {

		int ratesup = 1;
		int rateinf = 2;

		int sup = posy;
		int inf = 0;

		freq = new Hashtable<String, Integer>();

		// The crops come from this ImageMagick result of imagefile, not from the scaled image
		// built by the constructor; a copy is also written to transformall.jpg.
		image = exec.applyDiamondTransf(imagefile, "2");
		util.writeImage(image, new File(TTIGED_HOME+"transformall.jpg"));

		for (int i = 0; i < cycles; i++) {

			sup += ratesup;

			inf = sup + heigth;

			for (int j = 0; j < cycles; j++) {

				inf -= rateinf;

				if (sup < inf) {

					// make frame
					String string = processNumber(posx, sup, inf);
					// Only readings of 5 or 6 digits are counted.
					if(string.length() == 6 || string.length() == 5)
						// make freq 
						makeStringFreq(string);
				}

			}

		}

		System.out.println(freq.toString());
	}

	/**
	 * Crops a fixed 350×60 region at (2030, 220). Its height is cut to the value from
	 * util.firstNegativeHistom on a mono copy, less 2, when that lies within the crop. The crop is
	 * then transformed, OCRed and reduced to digits. The transformed crop replaces the image
	 * field, so later crops in this object use that smaller image.
	 */
	public String processNumber(){

		int posx = 2030;
		int posy = 220;

		BufferedImage numberoconhecimento = image.getSubimage(posx, posy, 350 , 60);
		File numberoconhecimentofile = new File(TTIGED_HOME+"numero.jpg");

		//achar a linha que vai para baixo e trunca
		int endline = util.firstNegativeHistom(util.convertToMono(numberoconhecimento));

		System.out.println(endline);

		endline = endline -2;

		if(endline > 0 && endline <= numberoconhecimento.getHeight()){
			numberoconhecimento = numberoconhecimento.getSubimage(0, 0, numberoconhecimento.getWidth(), endline);
		}

		util.writeImage(numberoconhecimento, numberoconhecimentofile);

		BufferedImage transformerd = exec.applyDiamondTransf(numberoconhecimentofile, "2");
		File numberot = new File(TTIGED_HOME+"transform.jpg");
		util.writeImage(transformerd, numberot);
		image = transformerd;

		String text = engine.extracText(numberot);

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (Character.isDigit(ch))
				sb.append(ch);
		}

		return sb.toString();
	}

	public void processNotas(){

		// Fixed region; its OCR text is only printed.
		BufferedImage notasfiscais = image.getSubimage(70, 1220 , 1507 , 53);

		File notasfiscaisfile = new File(TTIGED_HOME+"notasfiscais.jpg");

		util.writeImage(notasfiscais, notasfiscaisfile);

		System.out.println(engine.extracText(notasfiscaisfile));

	}

	/**
	 * Counts each character together with its position in the shared freq table, e.g. "12" adds
	 * 1:0 and 2:1.
	 */
	private void makeCharFreq(String str){

		for (int i = 0; i < str.length(); i++) {

			String charr = str.substring(i, i+1)+":"+i;

			Integer freqn = freq.get(charr);
			if (freqn == null) {
				freqn = 0;
			}

			freqn = freqn + 1;
			freq.put(charr, freqn);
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
	}

	public static void main(String[] args) {

		// Configurator.configure runs first, then the processor is built from the file's bytes and
		// its results are printed.
		Configurator.configure();

		ImageUtil util = new ImageUtil(); 

		ConhecimentoProcessImage proc = new ConhecimentoProcessImage(util.writeImageByte(new File("F:\\ttiocrtest\\teste1\\tmp2\\img.jpg")));

		try {
			System.out.println(proc.getResults());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
