package br.com.ixdeno.support;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.imageio.ImageIO;

import br.com.ixdeno.sefaz.log.MyLogger;

/**
 * Run folders, the RMI registry, made-up scanned images and a log reader for the tests.
 */
public class TestSupport {

	public static final Vector<String> LOG = new Vector<String>();

	/** The folders the programs' starts expect: C:\ in the working folder, ttiged.home with bin/. */
	public static void prepareRunFolders() throws IOException {
		new File("C:\\").mkdirs();
		new File(System.getProperty("user.home")).mkdirs();
		File bin = new File(System.getProperty("ttiged.home"), "bin");
		bin.mkdirs();
		for (File script : new File(System.getProperty("project.dir"), "src/main/ttiged/bin").listFiles()) {
			File copy = new File(bin, script.getName());
			Files.copy(script.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			copy.setExecutable(true);
		}
		MyLogger.getLog().addHandler(new Handler() {
			public void publish(LogRecord record) {
				LOG.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
	}

	public static Hashtable<String, Object> map(Object... pairs) {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i].toString(), pairs[i + 1]);
		}
		return map;
	}

	public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	public static byte[] jpeg(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** The image made a white page, with a bold black font of the given size to draw on it. */
	public static Graphics2D page(BufferedImage image, int fontSize) {
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font("SansSerif", Font.BOLD, fontSize));
		return g;
	}

	/** A page of six canhotos, each with the Code 128 barcode of its key (the keys in turn) at the left. */
	public static BufferedImage barcodePage(String... keys) {
		BufferedImage image = new BufferedImage(1700, 2200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page(image, 40);
		for (int i = 0; i < 6; i++) {
			int top = 60 + i * 350;
			barcode(image, keys[i % keys.length], 760, 40, top);
			g.drawString("RECEBEMOS OS PRODUTOS", 40, top + 240);
		}
		return image;
	}

	/** Draws the Code 128 barcode of the key, the given width and 160 high, at left, top. */
	public static void barcode(BufferedImage image, String key, int width, int left, int top) {
		BitMatrix bars = new Code128Writer().encode(key, BarcodeFormat.CODE_128, width, 160);
		for (int x = 0; x < bars.getWidth(); x++) {
			for (int y = 0; y < bars.getHeight(); y++) {
				if (bars.get(x, y)) {
					image.setRGB(left + x, top + y, 0);
				}
			}
		}
	}

	/** A canhoto with its number and series in the right-hand 500 px, where the OCR looks. */
	public static byte[] canhoto(String number, String serie) throws IOException {
		BufferedImage image = new BufferedImage(2500, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page(image, 56);
		g.drawString("RECEBEMOS DE EMPRESA OS PRODUTOS", 100, 200);
		g.drawString(number, 2080, 220);
		g.drawString("SERIE " + serie, 2080, 360);
		return jpeg(image);
	}

	/** A conhecimento with its number at x 2070, y 238, where ConhecimentoProcessImage reads. */
	public static byte[] conhecimento(String number) throws IOException {
		BufferedImage image = new BufferedImage(2500, 3300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page(image, 28);
		g.setFont(new Font("SansSerif", Font.PLAIN, 28));
		g.drawString(number, 2070, 238);
		return jpeg(image);
	}

	/** An A4 page of boxed canhotos, each box taller than 500 rows. */
	public static byte[] a4Page(String... numbers) throws IOException {
		BufferedImage image = new BufferedImage(2480, 3508, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page(image, 56);
		g.setStroke(new BasicStroke(4));
		for (int i = 0; i < numbers.length; i++) {
			int top = 100 + i * 800;
			g.drawRect(20, top, 2440, 650);
			g.drawString("RECEBEMOS DE EMPRESA OS PRODUTOS", 100, top + 200);
			g.drawString(numbers[i], 2030, top + 220);
			g.drawString("SERIE 1", 2030, top + 360);
		}
		return jpeg(image);
	}
}
