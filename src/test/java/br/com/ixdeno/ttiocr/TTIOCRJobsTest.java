/*
 * Starts the TTIOCR server inside the test JVM with an inbox folder, OCR config, transform script,
 * PS-to-PDF prefix and database config, then calls it over RMI as "ttiocrmanager". A remote
 * listener records the key of every image event in the shared events vector, which is never
 * cleared, so each test searches it for its own keys. Tests cover barcode pages dropped in the
 * inbox, storing and downloading recognized images, the generic remote calls, building a canhoto
 * PDF from stored notes, and the SOAP upload endpoint on port 9191.
 */
package br.com.ixdeno.ttiocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.ixdeno.sefaz.listeners.TTIEventListener;
import br.com.ixdeno.sefaz.listeners.TTIEventNotifier;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;
import br.com.ixdeno.sefaz.util.KeyXmlManager;
import br.com.ixdeno.support.TestSupport;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.persistence.XMLData;
import br.com.ixdeno.ttiocr.listener.ImageReadedTTIEvent;
import br.com.ixdeno.ttiocr.main.InitManager;
import br.com.ixdeno.ttiocr.manager.TTIOCRManager;
import br.com.ixdeno.ttiocr.persistence.XMLImageInfo;
import br.com.ixdeno.ttiocr.persistence.XMLSetInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TTIOCR started by its InitManager, called over RMI as its clients do.
 */
public class TTIOCRJobsTest {

	private static TTIOCRManager manager;
	/**
	 * Relative to the working directory; start creates it and passes its absolute path to the
	 * server.
	 */
	private static File inbox = new File("inbox-ocr");
	private static Vector<String> events = new Vector<String>();

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.prepareRunFolders();
		inbox.mkdirs();
		String dir = System.getProperty("project.dir");
		InitManager.main(new String[] { "-o", inbox.getAbsolutePath(), "-cfg", "tesseract", "-k",
				dir + "/src/main/ttiged/bin/ttitransform.sh", "-pfx", "ps2pdf", "-xml", dir + "/conf/ttiocr-db.xml" });
		manager = (TTIOCRManager) LocateRegistry.getRegistry("localhost").lookup("ttiocrmanager");
		TTIEventListener listener = new TTIEventListener() {
			public void processEvent(TTIEvent event) throws RemoteException {
				// Every event is cast to ImageReadedTTIEvent, so another event type would throw
				// inside the callback.
				events.add(((ImageReadedTTIEvent) event).getKeyxml());
			}
		};
		((TTIEventNotifier) manager).addListener((TTIEventListener) UnicastRemoteObject.exportObject(listener, 0));
	}

	private static String newKey() {
		// The 28-character prefix plus 19 generated characters gives "NFe" followed by a
		// 44-character key.
		return "NFe3511090343562600011955010" + KeyXmlManager.generateString(19);
	}

	@Test
	public void inboxStoresTheCanhotosOfEachKeyAndDeletesTheFile() throws Exception {
		// Two 44-character keys, "3511" plus 40 generated characters, printed as barcodes on one
		// page.
		String[] keys = { "3511" + KeyXmlManager.generateString(40), "3511" + KeyXmlManager.generateString(40) };
		// a file that can't be read stays in the inbox, and the others are still read
		File unread = new File(inbox, "unread.jpg");
		Files.write(unread.toPath(), "no image".getBytes());
		File jpeg = new File(inbox, "page.jpg");
		// Written as page.tmp and then renamed, so the inbox never shows a half-written JPEG; the
		// server deletes the page once read, and up to 120 seconds are allowed.
		ImageIO.write(TestSupport.barcodePage(keys), "jpg", new File("page.tmp"));
		new File("page.tmp").renameTo(jpeg);
		TestSupport.waitFor(() -> !jpeg.exists(), 120);
		assertFalse(jpeg.exists());
		// The unreadable file should stay, so this wait runs its 5 seconds and the delete then
		// finds the file still there.
		TestSupport.waitFor(() -> !unread.exists(), 5);
		assertTrue(unread.delete());
		for (String key : keys) {
			assertTrue(TestSupport.LOG.contains("Key XML recognized: " + key));
			XMLImageInfo stored = (XMLImageInfo) manager.findEntity("NFe" + key, XMLImageInfo.class);
			// three canhotos each: the first stores a new key, the next ones its image again
			assertEquals(XMLImageInfo.ESTADO_IMAGE.IMAGEM_RECEBIDA, stored.getEstado());
			assertTrue(ImageIO.read(new ByteArrayInputStream(manager.downloadImage("NFe" + key, null))).getWidth() > 0);
			assertTrue(events.contains("NFe" + key));
		}
	}

	@Test
	public void recognizedImagesAreStoredFoundAndDownloaded() throws Exception {
		String key = newKey();
		// A key with no image leaves the record NAO_PROCESSADO.
		manager.updateRecognizedImage(key, null, null);
		assertEquals(XMLImageInfo.ESTADO_IMAGE.NAO_PROCESSADO, ((XMLImageInfo) manager.findEntity(key, XMLImageInfo.class)).getEstado());
		// The key without its "NFe" prefix reaches the same record, now marked IMAGEM_RECEBIDA.
		manager.updateRecognizedImage(key.substring(3), null, null);
		assertEquals(XMLImageInfo.ESTADO_IMAGE.IMAGEM_RECEBIDA, ((XMLImageInfo) manager.findEntity(key, XMLImageInfo.class)).getEstado());
		TestSupport.waitFor(() -> events.size() >= 2, 5);
		// Both updates raise an event carrying the prefixed key.
		assertEquals(2, events.stream().filter(key::equals).count());

		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("id", key);
		params.put("image", TestSupport.canhoto("1", "1"));
		// A generic call holding "id" and "image" stores that image for the key; it must read back
		// 875 by 210.
		manager.genericRemoteCall(params);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(manager.downloadImage(key, null)));
		assertEquals(875, image.getWidth());
		assertEquals(210, image.getHeight());
		// An unknown key gives null instead of image bytes.
		assertNull(manager.downloadImage("NFe0", null));

		// Searches the last 86400000 ms, that is 24 hours.
		Vector<XMLImageInfo> found = manager.findXMLImageInfo(null, null, new Date(System.currentTimeMillis() - 86400000L), new Date(), new Hashtable<String, Object>());
		assertTrue(found.stream().anyMatch(info -> key.equals(info.getKeyxml())));

		// closeDialogs sends an event whose key is "close all".
		manager.closeDialogs();
		TestSupport.waitFor(() -> events.contains("close all"), 5);
		assertTrue(events.contains("close all"));
	}

	@Test
	public void genericCallsOcrAFileStoreASetAndAnswerSmtp() throws Exception {
		File file = new File("barcode.jpg");
		ImageIO.write(TestSupport.barcodePage("35110903435626000119550100012339131000000016"), "jpg", file);
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ocrfile", file);
		// "ocrfile" returns the barcode read from the file and the recognized text.
		Hashtable<String, Object> result = manager.genericRemoteCall(params);
		assertEquals("35110903435626000119550100012339131000000016", result.get("barcode"));
		assertTrue(result.containsKey("text"));

		XMLSetInfo set = new XMLSetInfo();
		set.setNumero("T" + KeyXmlManager.generateString(10));
		set.setKeyxml(new String[] { "NFe1" });
		params = new Hashtable<String, Object>();
		// "persist" stores the given entity; the set is then found by its number with its keys
		// intact.
		params.put("persist", set);
		manager.genericRemoteCall(params);
		assertArrayEquals(new String[] { "NFe1" }, ((XMLSetInfo) manager.findEntity(set.getNumero(), XMLSetInfo.class)).getKeyxml());
		assertNull(manager.findEntity("nobody", User.class));

		params = new Hashtable<String, Object>();
		params.put("smtpinfo", "");
		assertEquals("", manager.genericRemoteCall(params).get("smtpinfo"));
	}

	@Test
	public void canhotoSetOfStoredNotesBecomesAPdf() throws Exception {
		Vector<String> keys = new Vector<String>();
		String nfeProc = new String(Files.readAllBytes(new File(System.getProperty("project.dir"), "src/test/resources/nfeProc.xml").toPath()), StandardCharsets.UTF_8);
		// Two notes from the sample file, each with its own key, CNPJ ending in i, number 123391i
		// and name "EMITENTE i", and a one-byte PDF holding i.
		for (int i = 0; i < 2; i++) {
			XMLData xml = new XMLData();
			xml.setId(newKey());
			xml.setXmlString(nfeProc.replace("NFe35110903435626000119550100012339131000000016", xml.getId())
					.replace("<CNPJ>03435626000119", "<CNPJ>0343562600011" + i).replace("<nNF>1233913", "<nNF>123391" + i).replace("EMITENTE", "EMITENTE " + i));
			xml.setCnpjemit("0343562600011" + i);
			xml.setPdffile(new byte[] { (byte) i });
			DaoFactory.createDAO(XMLData.class).saveEntity(xml);
			// Registers an image record for the note, which generateCanhoto then moves to
			// CANHOTO_GERADO.
			manager.updateRecognizedImage(xml.getId(), null, null);
			keys.add(xml.getId());
		}
		File pdf = manager.generateCanhoto(keys, null);
		// the PDF is made from C:\last.ps: each canhoto shows its own note's key, CNPJ, series, number and name
		List<String> ps = Files.readAllLines(new File("C:\\last.ps").toPath());
		for (int i = 0; i < 2; i++) {
			// top is a float, so the lines read like "748.0(key) canhoto_barras"; for i=1 top is
			// 606.0 and the CNPJ line sits at 618.0.
			float top = 748 - 142 * i;
			assertTrue(ps.contains(top + "(" + keys.get(i) + ") canhoto_barras"));
			assertTrue(ps.contains((top + 12) + "(0343562600011" + i + ") canhoto_cnpj"));
			assertTrue(ps.contains((top + 50) + " (10) canhoto_serie_nf"));
			assertTrue(ps.contains((top + 70) + " (123391" + i + ") canhoto_numero_nf"));
			assertTrue(ps.contains((top + 78) + "(EMITENTE " + i + " LTDA) canhoto_razao_social"));
		}
		String pdfStart = new String(manager.downloadPDF(pdf, null), 0, 5, StandardCharsets.US_ASCII);
		assertEquals("%PDF-", pdfStart);
		// A file that is not a PDF gives null.
		assertNull(manager.downloadPDF(new File(System.getProperty("project.dir"), "pom.xml"), null));
		assertEquals(XMLImageInfo.ESTADO_IMAGE.CANHOTO_GERADO, ((XMLImageInfo) manager.findEntity(keys.get(1), XMLImageInfo.class)).getEstado());
		Vector<XMLSetInfo> sets = manager.findXMLSetInfo(null, null, new Date(System.currentTimeMillis() - 86400000L), new Date(), new Hashtable<String, Object>());
		// The generated set keeps the PDF's absolute path under "filename" in its props.
		assertTrue(sets.stream().anyMatch(set -> set.getProps() != null && pdf.getAbsolutePath().equals(set.getProps().get("filename"))));

		Hashtable<String, String> nfe = new Hashtable<String, String>();
		nfe.put("TTINFE", "");
		Hashtable<String, String> rec = new Hashtable<String, String>();
		rec.put("TTIREC", "");
		// The map's key selects the download: TTINFE for the first note and TTIREC for the second.
		assertTrue(manager.downloadXML(keys.get(0), nfe).contains(keys.get(0)));
		assertTrue(manager.downloadXML(keys.get(1), rec).contains(keys.get(1)));
		// The second note's stored PDF is the single byte 1 set above.
		assertArrayEquals(new byte[] { 1 }, manager.downloadPDFXML(keys.get(1), rec));
		assertNull(manager.downloadXML("NFe0", nfe));
		// 03435626000110 is the first note's CNPJ.
		assertTrue(manager.getAllEmits(rec).containsKey("03435626000110"));
	}

	@Test
	public void webServiceWritesTheUploadedFile() throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:9191/ttiocrentrypoint").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// A hand-built SOAP envelope for uploadFile with the Base64 of "uploaded" as its first
		// argument.
		String body = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ "<w:uploadFile xmlns:w=\"http://ws.ttiocr.ixdeno.com.br/\"><arg0>"
				+ Base64.getEncoder().encodeToString("uploaded".getBytes()) + "</arg0><arg1>pdf</arg1><arg2>p</arg2>"
				+ "</w:uploadFile></S:Body></S:Envelope>";
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, http.getResponseCode());
		// The endpoint writes the decoded bytes to a fixed file, which must hold exactly
		// "uploaded".
		assertEquals("uploaded", new String(Files.readAllBytes(new File("/home/ocruser/cc.txt").toPath())));
	}
}
