package br.com.ixdeno.ttiocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.support.TestSupport;
import br.com.ixdeno.ttiocr.engine.OCRProcessImage;
import br.com.ixdeno.ttiocr.engine.OCRTokkens;
import br.com.ixdeno.ttiocr.printer.CanhotoInfo;
import br.com.ixdeno.ttiocr.printer.PSSerializator;
import br.com.ixdeno.ttiocr.printer.XMLSetManager;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class TTIOCRRulesTest {

	private final ImageUtil util = new ImageUtil();

	/** White image with black rows at the given [from, to) bands. */
	private static BufferedImage bands(int height, int... rows) {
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

	@Test
	public void histogramRunsAndSplits() {
		BufferedImage image = bands(1000, 3, 6, 9, 10, 100, 700, 701, 702);
		Vector<Integer> runs = util.generateHistom(image);
		assertEquals(Arrays.asList(3, 5, 9, 9, 100, 699, 701, 701), runs);
		Vector<BufferedImage> parts = util.splitImageForHistogram(image, runs, 50);
		assertEquals(2, parts.size());
		assertEquals(589, parts.get(0).getHeight());
		assertEquals(599, parts.get(1).getHeight());
		assertNull(util.splitImageForHistogram(image, runs, 600));
		// one-row runs (JPEG noise) next to a kept strip: only the strip over 500 rows is cut
		List<BufferedImage> strips = util.split(image);
		assertEquals(1, strips.size());
		assertEquals(599, strips.get(0).getHeight());
	}

	@Test
	public void pageIsCutInSixthsWithTheLastStripRepeated() throws Exception {
		Vector<BufferedImage> strips = new OCRProcessImage(TestSupport.jpeg(bands(10))).separatePage(bands(605));
		assertEquals(8, strips.size());
		assertEquals(100, strips.get(0).getHeight());
		assertEquals(5, strips.get(7).getHeight());
	}

	@Test
	public void tokensCountDigitGroups() {
		OCRTokkens tokens = new OCRTokkens();
		tokens.addToken(null, "NF 123 45-6", bands(1));
		tokens.addToken(null, "123", bands(1));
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
		new PSSerializator(canhotos, null).process();
		List<String> ps = Files.readAllLines(new File("C:\\last.ps").toPath());
		assertEquals(2, ps.stream().filter(line -> line.startsWith("%%Page:")).count());
		assertTrue(ps.contains("38.0(K5) canhoto_barras"));
		assertTrue(ps.contains("748.0(K6) canhoto_barras"));
		assertEquals(7, ps.stream().filter(line -> line.endsWith("(LOTE7) canhoto_numero_lote")).count());
		assertNull(new PSSerializator(canhotos, null).generatePDF("../escape"));
	}

	@Test
	public void setNumbersCountUpWithinOneManager() {
		MainParameters.processArguments(new String[] { "-xml", System.getProperty("project.dir") + "/conf/ttiocr-db.xml" });
		XMLSetManager sets = new XMLSetManager(null);
		String first = sets.generateSetNumber();
		String second = sets.generateSetNumber();
		assertTrue(first.matches("11\\d{8}0"));
		assertTrue(second.matches("11\\d{8}1"));
	}
}
