/*
 * Unit tests that pin down the OCR pipeline's image and text rules. They cover row and column
 * histograms, page splitting, date, token and database key matching, external command handling,
 * PostScript canhoto layout and set numbering. Each test draws synthetic images with the bands
 * helper or with TestSupport, sometimes writes them to files in the working folder, and calls the
 * engines directly. Several tests first set global options through
 * MainParameters.processArguments, because the engines they call depend on those options.
 */
package br.com.ixdeno.ttiocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.util.KeyXmlManager;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.support.TestSupport;
import br.com.ixdeno.ttiocr.engine.CanhotoProcessImage;
import br.com.ixdeno.ttiocr.engine.ConhecimentoProcessImage;
import br.com.ixdeno.ttiocr.engine.OCRBarcodeEngine;
import br.com.ixdeno.ttiocr.engine.OCRProcessA4Page;
import br.com.ixdeno.ttiocr.engine.OCRProcessImage;
import br.com.ixdeno.ttiocr.engine.OCRTokkens;
import br.com.ixdeno.ttiocr.engine.OCRTxtEngine;
import br.com.ixdeno.ttiocr.engine.matcher.DataBaseMatcher;
import br.com.ixdeno.ttiocr.persistence.XMLImageInfo;
import br.com.ixdeno.ttiocr.persistence.XMLSetInfo;
import br.com.ixdeno.ttiocr.printer.CanhotoInfo;
import br.com.ixdeno.ttiocr.printer.PSSerializator;
import br.com.ixdeno.ttiocr.printer.XMLSetManager;
import br.com.ixdeno.ttiocr.util.ImageMagickExecutor;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Every test builds its own inputs, so the tests can run in any order. The only exception is the
 * MainParameters options, which the last processArguments call leaves in place.
 */
public class TTIOCRRulesTest {

	private final ImageUtil util = new ImageUtil();

	/** White image with black rows at the given [from, to) bands. */
	private static BufferedImage bands(int height, int... rows) {
		// The width of 40 is arbitrary, since only column 0 is inked. The rows arguments must come
		// in from/to pairs, because an odd count makes rows[i + 1] read past the array.
		BufferedImage image = new BufferedImage(40, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, height);
		g.setColor(Color.BLACK);
		for (int i = 0; i < rows.length; i += 2) {
			g.fillRect(0, rows[i], 1, rows[i + 1] - rows[i]);
		}
		return image;
	}

	/**
	 * When project.dir is unset, this is null and the script paths built from it start with
	 * "null/".
	 */
	private static final String DIR = System.getProperty("project.dir");

	/** An executable script in the working folder. */
	private static String script(String name, String body) throws Exception {
		File file = new File(name);
		// The file is written relative to the working directory and is overwritten on each run.
		// The shebang line lets the engines run it as a command.
		Files.write(file.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
		file.setExecutable(true);
		return file.getAbsolutePath();
	}

	@Test
	public void histogramRunsAndSplits() {
		// The inked rows are 3–5, 9, 100–699 and 701, so the runs are listed as inclusive
		// first/last pairs. For example, the band [100, 700) becomes 100, 699.
		BufferedImage image = bands(1000, 3, 6, 9, 10, 100, 700, 701, 702);
		Vector<Integer> runs = util.generateHistom(image);
		assertEquals(Arrays.asList(3, 5, 9, 9, 100, 699, 701, 701), runs);
		Vector<BufferedImage> parts = util.splitImageForHistogram(image, runs, 50);
		assertEquals(2, parts.size());
		assertEquals(589, parts.get(0).getHeight());
		assertEquals(599, parts.get(1).getHeight());
		// When no part meets the minimum height, the result is null rather than an empty vector.
		assertNull(util.splitImageForHistogram(image, runs, 600));
		// one-row runs (JPEG noise) next to a kept strip: only the strip over 500 rows is cut
		List<BufferedImage> strips = util.split(image);
		assertEquals(1, strips.size());
		assertEquals(599, strips.get(0).getHeight());
		// the crop without border runs from the first inked row through the last
		BufferedImage crop = util.extractWithourBorder(bands(1000, 100, 700));
		assertEquals(600, crop.getHeight());
		// a row with 200 black pixels is no "negative" row
		BufferedImage line = new BufferedImage(300, 10, BufferedImage.TYPE_INT_RGB);
		TestSupport.page(line, 60).fillRect(0, 5, 200, 1);
		assertEquals(0, util.firstNegativeHistom(line));
		// A 1600-row image comes back with 3200 rows, so the scaling doubles the height here.
		assertEquals(3200, util.scaleImageTo300DPI(bands(1600)).getHeight());
	}

	@Test
	public void columnRunsAreSplitLikeRows() {
		BufferedImage image = new BufferedImage(400, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = TestSupport.page(image, 60);
		// This fills columns 40 through 300 inclusive (261 wide), which produces the run pair 40,
		// 300. The next fill gives 350, 351.
		g.fillRect(40, 0, 261, 20);
		g.fillRect(350, 0, 2, 20);
		Vector<Integer> runs = util.generateHistomHorizontal(image);
		assertEquals(Arrays.asList(40, 300, 350, 351), runs);
		Vector<BufferedImage> parts = util.splitImageForHistogramHorizontal(image, runs, 200);
		assertEquals(2, parts.size());
		assertEquals(250, parts.get(0).getWidth());
		assertEquals(260, parts.get(1).getWidth());
		assertNull(util.splitImageForHistogramHorizontal(image, runs, 300));
	}

	@Test
	public void pageIsCutInSixths() throws Exception {
		// A 605-row page yields seven strips: full 100-row strips first, and the last strip holds
		// the 5 leftover rows.
		Vector<BufferedImage> strips = new OCRProcessImage(TestSupport.jpeg(bands(10))).separatePage(bands(605));
		assertEquals(7, strips.size());
		assertEquals(100, strips.get(0).getHeight());
		assertEquals(5, strips.get(6).getHeight());
	}

	/**
	 * One canhoto with its text at the left and its barcode in the right half, joined to a line
	 * under it: the parts don't decode, so the text is read from them and the key from the retry
	 * on the line's columns.
	 */
	@Test
	public void pageProcessKeepsThePartsTextUnderTheRetriedKey() throws Exception {
		MainParameters.processArguments(new String[] { "-cfg", "tesseract" });
		// The key is 4 fixed characters plus 40 generated ones, so each run gets a fresh key.
		String key = "3511" + KeyXmlManager.generateString(40);
		BufferedImage image = new BufferedImage(3000, 2200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = TestSupport.page(image, 60);
		TestSupport.barcode(image, key, 600, 1600, 100);
		// This line spans the right half (x 1550 to 3000) at y 260, under the barcode. The band at
		// y 2100 is the line across the page that the text calls the "line under it".
		g.fillRect(1550, 260, 1450, 4);
		g.drawString("RECEBEMOS", 40, 200);
		g.fillRect(0, 2100, 3000, 60);
		File file = new File("stub.png");
		ImageIO.write(image, "png", file);
		OCRProcessImage process = new OCRProcessImage(null, file);
		process.process();
		@SuppressWarnings("unchecked")
		Vector<String> texts = (Vector<String>) process.getResults().get(key);
		// once for each of the two parts, not again for each retried piece
		assertEquals(2, texts.stream().filter(text -> text.contains("RECEBEMOS")).count());
	}

	@Test
	public void datesAreReadFromTheTextAcrossTheYearEnd() throws Exception {
		OCRTxtEngine engine = new OCRTxtEngine();
		assertEquals(2, engine.extractmes("10 de mar"));
		assertEquals(15, engine.extractdia("dia 15 de mar"));
		// Date extraction needs the transform script and tesseract, so both options are set before
		// extractData runs.
		MainParameters.processArguments(new String[] { "-cfg", "tesseract", "-k", DIR + "/src/main/ttiged/bin/ttitransform.sh" });
		BufferedImage image = new BufferedImage(1400, 200, BufferedImage.TYPE_INT_RGB);
		TestSupport.page(image, 40).drawString("DATA 3/JAN 2013 OK", 60, 120);
		File file = new File("date.jpg");
		ImageIO.write(image, "jpg", file);
		SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
		// The reference date is 20/12/2012 and the text says 3/JAN 2013, so the result must land
		// in January of the following year and not fall back to the reference year.
		assertEquals("03/01/2013", day.format(engine.extractData(file, day.parse("20/12/2012"))));
	}

	/**
	 * The one-minute timeout turns a command that is never waited for, or a wait that never ends
	 * after a failure, into a test failure instead of a hang.
	 */
	@Test(timeout = 60000)
	public void externalCommandsAreWaitedForAndTheirFailuresEndTheWait() throws Exception {
		File file = new File("crop.jpg");
		ImageIO.write(bands(100), "jpg", file);
		// Setting -k to the false command makes every transform exit with a failure status, and
		// each crop or transform call below must then return null.
		MainParameters.processArguments(new String[] { "-k", "false" });
		assertNull(new OCRTxtEngine().cropImage(file));
		assertNull(new OCRBarcodeEngine().cropImage(file));
		assertNull(new OCRProcessA4Page(TestSupport.jpeg(bands(100))).getImages());
		assertNull(new ImageMagickExecutor("false", "false").applyDiamondTransf(file, "2"));
		// a conversion that takes longer than three seconds
		String slow = script("slowconvert.sh", "sleep 4; exec " + DIR + "/src/main/ttiged/bin/tticonvert.sh \"$1\" \"$2\"");
		assertNotNull(new ImageMagickExecutor(slow, "false").convertToJPG(file));
	}

	@Test
	public void ocrKeepsTheCallersImageFile() throws Exception {
		// an OCR command that reads nothing, so that only the search itself runs
		MainParameters.processArguments(new String[] { "-cfg", script("blankocr.sh", ": > \"$2.txt\""), "-k", DIR + "/src/main/ttiged/bin/ttitransform.sh" });
		File file = new File("callers.jpg");
		ImageIO.write(new BufferedImage(2500, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
		new ConhecimentoProcessImage(file).getResults();
		assertTrue(file.exists());
		new CanhotoProcessImage(file).getResults();
		assertTrue(file.exists());
	}

	@Test
	public void databaseMatcherFindsTheKeyOfTheSeriesAndNumberRead() {
		MainParameters.processArguments(new String[] { "-xml", DIR + "/conf/ttiocr-db.xml" });
		String number = KeyXmlManager.generateString(9);
		XMLImageInfo info = new XMLImageInfo();
		// The key is a fixed prefix, nine generated characters and a fixed suffix. The number read
		// later must match the generated part.
		info.setKeyxml("NFe3511090343562600011955001" + number + "1000000016");
		DaoFactory.createDAO(XMLImageInfo.class).saveEntity(info);
		DataBaseMatcher matcher = new DataBaseMatcher();
		// The series and the number arrive as separate tokens. The key is expected after both have
		// been matched.
		matcher.matchToken("SERIE 1");
		matcher.matchToken("NF " + number);
		assertTrue(matcher.getXmlresults().contains(info.getKeyxml()));
	}

	@Test
	public void tokensCountDigitGroups() {
		OCRTokkens tokens = new OCRTokkens();
		// Within "NF 123 45-6", the hyphenated groups are counted joined as 456, and the letters
		// are not counted. Together with the second "123", this gives 123 a count of 2.
		tokens.addToken(null, "NF 123 45-6", bands(1));
		tokens.addToken(null, "123", bands(1));
		// A token with null text and image is ignored and adds no entry.
		tokens.addToken(null, null, null);
		assertEquals(Integer.valueOf(2), tokens.getTokenscounter().get("123"));
		assertEquals(Integer.valueOf(1), tokens.getTokenscounter().get("456"));
		assertEquals(2, tokens.getTokenscounter().size());
	}

	@Test
	public void sevenCanhotosFillTwoPages() throws Exception {
		Vector<CanhotoInfo> canhotos = new Vector<CanhotoInfo>();
		for (int i = 0; i < 7; i++) {
			CanhotoInfo info = new CanhotoInfo();
			info.setXmlkey("K" + i);
			info.setNumerolote("LOTE7");
			canhotos.add(info);
		}
		// The PostScript is read back from the fixed file that process writes.
		new PSSerializator(canhotos, null).process();
		List<String> ps = Files.readAllLines(new File("C:\\last.ps").toPath());
		assertEquals(2, ps.stream().filter(line -> line.startsWith("%%Page:")).count());
		// K5 and K6 are the last two canhotos. Their barcode lines sit at vertical positions 38.0
		// and 748.0, which places the seventh canhoto on the second page.
		assertTrue(ps.contains("38.0(K5) canhoto_barras"));
		assertTrue(ps.contains("748.0(K6) canhoto_barras"));
		assertEquals(7, ps.stream().filter(line -> line.endsWith("(LOTE7) canhoto_numero_lote")).count());
		// A target name containing a parent-directory step makes generatePDF return null.
		assertNull(new PSSerializator(canhotos, null).generatePDF("../escape"));
	}

	@Test
	public void setNumbersCountUpAndSkipStoredOnes() {
		MainParameters.processArguments(new String[] { "-xml", DIR + "/conf/ttiocr-db.xml" });
		XMLSetManager sets = new XMLSetManager(null);
		String first = sets.generateSetNumber();
		// A set number is 11 followed by at least nine digits, and two calls on one manager
		// differ.
		assertTrue(first.matches("11\\d{9,}"));
		assertFalse(first.equals(sets.generateSetNumber()));
		XMLSetInfo set = new XMLSetInfo();
		set.setNumero(first);
		DaoFactory.createDAO(XMLSetInfo.class).saveEntity(set);
		// a new start within the same minute
		assertFalse(first.equals(new XMLSetManager(null).generateSetNumber()));
	}
}
