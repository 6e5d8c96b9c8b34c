/*
 * Runs OCR over an image frame by frame, using a FrameIterator in LINE mode. showTokens prints
 * each frame's OCR text. process passes each frame to engine.hasToken, stores the token with its
 * frame in OCRTokkens and feeds it to a matcher, returning the matcher's XML results. getTokens
 * returns the table held by that same OCRTokkens.
 */
package br.com.ixdeno.ttiocr.engine;

import br.com.ixdeno.ttiocr.engine.matcher.AbstractMatcherStrategy;
import br.com.ixdeno.ttiocr.engine.matcher.DataBaseMatcher;
import br.com.ixdeno.ttiocr.engine.matcher.ExpectedXMLMatcher;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class ImageProcessor {

	private OCRTxtEngine engine;
	private OCRTokkens tokens;
	private ImageUtil util;
	private BufferedImage image;

	public ImageProcessor(BufferedImage image) {

		this.image = image;
		engine = new OCRTxtEngine();
		tokens = new OCRTokkens();
		util = new ImageUtil();

	}

	/**
	 * Loads the image itself through ImageUtil instead of taking a decoded one.
	 */
	public ImageProcessor(File file) {

		engine = new OCRTxtEngine();
		tokens = new OCRTokkens();
		util = new ImageUtil();

		image = util.loadImage(file);
	}

	public void showTokens() {

		FrameIterator splitter = new FrameIterator(image,
				FrameIterator.TYPE.LINE);

		while (splitter.hasMoreFrames()) {

			BufferedImage subimage = splitter.nextFrame();

			System.out.println(engine.OCRImage(subimage));

		}

	}

	/**
	 * Sem criterios usa o banco de dados para casar os tokens;
	 * com criterios usa o matcher do xml esperado.
	 */
	public Vector<String> process(final Vector<MatchCriteria> criterias) {

		FrameIterator splitter = new FrameIterator(image,
				FrameIterator.TYPE.LINE);

		AbstractMatcherStrategy matcher = null;

		// A null or empty vector both select the database matcher.
		if (criterias == null || criterias.isEmpty())
			matcher = new DataBaseMatcher();
		else
			matcher = new ExpectedXMLMatcher(criterias);

		while (splitter.hasMoreFrames()) {

			BufferedImage subimage = splitter.nextFrame();

			String token = engine.hasToken(subimage);

			// Stored for every frame before matching, whatever the matcher then does with the
			// token.
			tokens.addToken(null, token, subimage);

			matcher.matchToken(token);

		}

		// Holds what the matcher gathered across all frames.
		return matcher.getXmlresults();

	}

	public Hashtable<String, String> getTokens() {

		return tokens.getTokens();
	}

	/**
	 * Converts the image to mono, prints each frame's OCR text and then the elapsed milliseconds.
	 */
	public static void main(String[] args) {

		long time1 = Calendar.getInstance().getTimeInMillis();

		ImageUtil util = new ImageUtil();

		BufferedImage im = util.loadImage(new File("E:\\Downloads\\sa.jpg"));

		im = util.convertToMono(im);

		ImageProcessor proc = new ImageProcessor(im);

		proc.showTokens();

		long time2 = Calendar.getInstance().getTimeInMillis();

		System.out.println(time2 - time1);
	}
}
