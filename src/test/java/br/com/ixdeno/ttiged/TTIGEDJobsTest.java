/*
 * Runs the TTIGED server inside the test JVM and drives it over RMI the way a scanning client
 * does. start prepares the run folders, calls InitManager.main, looks up the client manager in the
 * local registry and exports a listener that appends every server event to the shared events
 * vector. Before each test the virtual scanner is restarted and that vector is cleared, so the
 * helpers lastResult and lastStatus see only the current test's events. Tests switch states with
 * setState, feed images or key maps through process, answer pending reads with executeCallback,
 * and check what was stored through JPQL queries. The server, database and files folder are shared
 * by all tests, so each test works under freshly generated ids and cnpj values.
 */
package br.com.ixdeno.ttiged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static br.com.ixdeno.support.TestSupport.map;

import br.com.ixdeno.sefaz.listeners.TTIEventListener;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;
import br.com.ixdeno.sefaz.util.KeyXmlManager;
import br.com.ixdeno.support.TestSupport;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.client.virtualscanner.states.AddCanhotoStateA4Page;
import br.com.ixdeno.ttiged.client.virtualscanner.states.AddCanhotoStateThread;
import br.com.ixdeno.ttiged.client.virtualscanner.states.CreateFolderState;
import br.com.ixdeno.ttiged.client.virtualscanner.states.EndFolderState;
import br.com.ixdeno.ttiged.client.virtualscanner.states.SimpleAddState;
import br.com.ixdeno.ttiged.listener.TTIPeerListener;
import br.com.ixdeno.ttiged.listener.events.ImageReceivedEvent;
import br.com.ixdeno.ttiged.listener.events.ResultProcessEvent;
import br.com.ixdeno.ttiged.listener.events.StatusVirtualScannerEvent;
import br.com.ixdeno.ttiged.listener.events.XMLDataEvent;
import br.com.ixdeno.ttiged.main.InitManager;
import br.com.ixdeno.ttiged.manager.TTIGEDManager;
import br.com.ixdeno.ttiged.manager.TTIGEDManagerImpl;
import br.com.ixdeno.ttiged.persistence.CompanyInfo;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.persistence.XMLData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.Persistence;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * TTIGED started by its start and called over RMI by a client with a remote listener.
 */
public class TTIGEDJobsTest {

	/**
	 * Remote stub set once in start; every test talks to the same running server through it.
	 */
	private static TTIClientManager manager;
	/**
	 * Written from RMI callback threads while the test thread reads it, which is why it is a
	 * Vector, whose methods are synchronized.
	 */
	private static Vector<TTIEvent> events = new Vector<TTIEvent>();

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.prepareRunFolders();
		// Started before the lookup below, which only succeeds once the server has bound its
		// client manager in the local registry.
		InitManager.main(new String[0]);
		manager = (TTIClientManager) LocateRegistry.getRegistry("localhost").lookup("TTIGEDClientManagerServiceBean/remote");
		TTIEventListener listener = new TTIEventListener() {
			public void processEvent(TTIEvent event) throws RemoteException {
				events.add(event);
			}
		};
		// Exporting on port 0 makes the anonymous listener a remote object on an anonymous port,
		// so addListener receives a stub and the server's calls come back across RMI instead of
		// reaching a serialized copy.
		manager.addListener((TTIEventListener) UnicastRemoteObject.exportObject(listener, 0));
	}

	@Before
	public void newScanner() throws Exception {
		// Leaves the scanner with no state; entitiesAndRestart relies on this and expects "Scanner
		// not initialized" from a bare process call.
		manager.restartVirtualScanner();
		// Cleared after the restart, so any events the restart raises don't count as the test's
		// own results.
		events.clear();
	}

	/**
	 * Opens a folder by putting the scanner into CreateFolderState and passing the new cnpj in the
	 * key map; the cnpj is returned so the test can load that folder later with folder(cnpj).
	 */
	private static String newFolder() throws Exception {
		String cnpj = KeyXmlManager.generateString(14);
		manager.setState(null, CreateFolderState.class);
		manager.process(null, null, null, map("cnpj", cnpj));
		return cnpj;
	}

	private static FolderInfo folder(String cnpj) throws Exception {
		// Takes the first FolderInfo whose cnpj matches; get(0) throws IndexOutOfBoundsException
		// when no folder was stored under that cnpj.
		return (FolderInfo) manager.findEntities("SELECT f FROM FolderInfo f WHERE f.cnpj = :cnpj", FolderInfo.class, map("cnpj", cnpj)).get(0);
	}

	private static DocumentInfo document(FolderInfo folder, long number) {
		// Returns null when the folder holds no document with that number; tests use the null to
		// show that a number was refused and never stored.
		return folder.getDocuments().stream().filter(d -> d.getNumber() == number).findFirst().orElse(null);
	}

	/**
	 * Scans the whole vector and keeps the last ResultProcessEvent, which is the result of the
	 * latest process or callback as long as events arrive in order; null when none arrived yet.
	 */
	private static ResultProcessEvent lastResult() {
		ResultProcessEvent last = null;
		for (TTIEvent event : events) {
			if (event instanceof ResultProcessEvent) {
				last = (ResultProcessEvent) event;
			}
		}
		return last;
	}

	/**
	 * Returns the simple class name of the newest scanner state.
	 */
	private static String lastStatus() {
		String last = null;
		for (TTIEvent event : events) {
			if (event instanceof StatusVirtualScannerEvent) {
				last = ((StatusVirtualScannerEvent) event).getCurrentStatus();
			}
		}
		// Keeps only the part after the last dot, for example "a.b.AddCanhotoState" becomes
		// "AddCanhotoState"; throws NullPointerException when no StatusVirtualScannerEvent has
		// arrived yet.
		return last.substring(last.lastIndexOf('.') + 1);
	}

	private static byte[] blank() throws Exception {
		// A 100x100 TYPE_INT_RGB image left untouched is all black, so OCR reads no number from it
		// and the server answers with "REQUERIDO" keys that a callback must fill.
		return TestSupport.jpeg(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB));
	}

	@Test
	public void syncFolderWorkflow() throws Exception {
		// Full SYNC flow: a conhecimento whose number OCR reads, the client's conhecimentoid, one
		// canhoto read by OCR and one filled in by callback, then ending the folder.
		String cnpj = newFolder();
		manager.process(null, TestSupport.conhecimento("987654"), null, null);
		assertEquals("987654", lastResult().getKeysmap().get("Numero Conhecimento"));
		// The read conhecimento leaves the scanner waiting for the client to confirm the
		// conhecimento info.
		assertEquals("WaitingConhecimentoInfoState", lastStatus());
		manager.process(null, null, null, map("conhecimentoid", "987654"));
		manager.process(null, TestSupport.canhoto("12345", "1"), null, null);
		assertEquals("12345", lastResult().getKeysmap().get("Numero Nota Fiscal"));
		// An empty number on the canhoto makes the key "REQUERIDO", and the callback on that
		// result's event id supplies 777.
		manager.process(null, TestSupport.canhoto("", "1"), null, null);
		assertEquals("REQUERIDO", lastResult().getKeysmap().get("Numero Nota Fiscal"));
		manager.executeCallback(lastResult().getEventid(), map("canhotoid", "777"));
		manager.setState(null, EndFolderState.class);
		manager.process(null, null, null, null);
		try {
			// A second end on the same folder must fail with the message below.
			manager.process(null, null, null, null);
			fail("a folder is ended once");
		} catch (Exception e) {
			assertEquals("Folder ja salvo, eh necessario criar outro folder", e.getMessage());
		}

		FolderInfo folder = folder(cnpj);
		assertTrue(folder.getNumber() > 0);
		assertEquals(DocumentInfo.DOC_STATUS.PROCESSADO, folder.getStatus());
		// Three documents: the conhecimento 987654 and the canhotos 12345 and 777.
		assertEquals(3, folder.getDocuments().size());
		assertEquals("987654", document(folder, 987654).getConhecimentoid());
		assertEquals(DocumentInfo.DOC_TYPE.CANHOTO, document(folder, 12345).getDoctype());
		// in CheckCanhotoJob's queue: NO_CHECK, or NO_LIST once the job has run
		assertNotNull(document(folder, 12345).getCheckstatus());
		assertEquals(cnpj, document(folder, 777).getCnpj());
		assertTrue(events.stream().anyMatch(e -> e instanceof ImageReceivedEvent));
		File files = new File(System.getProperty("ttiged.files"), cnpj);
		// JPEGs are named Canhoto__<cnpj>_<number>.jpeg and PDFs Canhoto___<cnpj>_<number>.pdf,
		// with two and three underscores; canhoto 12345 is checked for its JPEG only.
		File[] written = { new File(files, "jpeg/Canhoto__" + cnpj + "_12345.jpeg"), new File(files, "jpeg/Canhoto__" + cnpj + "_777.jpeg"),
				new File(files, "pdf/Canhoto___" + cnpj + "_777.pdf"), new File(files, "jpeg/Canhoto__" + cnpj + "_987654.jpeg"),
				new File(files, "pdf/Canhoto___" + cnpj + "_987654.pdf") };
		for (File file : written) {
			assertTrue(file.length() > 0);
		}

		// Deleting the folder must remove every file listed above and leave the stored folder in
		// SEM_PASTA status.
		manager.genericCall(map("deletefolder", folder));
		for (File file : written) {
			assertFalse(file.exists());
		}
		assertEquals(DocumentInfo.DOC_STATUS.SEM_PASTA, folder(cnpj).getStatus());
	}

	@Test
	public void asyncModeGoesStraightToCanhotos() throws Exception {
		// ASYNC with autonumeration: the unreadable conhecimento is not waited on; the scanner
		// goes straight to AddCanhotoState and numbers the conhecimento from the sequence.
		manager.setProps(map("mode", "ASYNC", "autonumeration", true));
		assertEquals("ASYNC", manager.getProps().get("mode"));
		String cnpj = newFolder();
		manager.process(null, blank(), null, null);
		assertEquals("REQUERIDO", lastResult().getKeysmap().get("Numero Conhecimento"));
		assertEquals("AddCanhotoState", lastStatus());
		// The folder holds only that one conhecimento here, so the first document is it; its
		// positive number is also written into its conhecimentoid.
		DocumentInfo conhecimento = folder(cnpj).getDocuments().iterator().next();
		assertTrue(conhecimento.getNumber() > 0);
		assertEquals(String.valueOf(conhecimento.getNumber()), conhecimento.getConhecimentoid());
		assertEquals(cnpj, conhecimento.getCnpj());
	}

	@Test
	public void checkcanhotosRefusesACanhotoTheConhecimentoDoesNotList() throws Exception {
		// With checkcanhotos on, a canhoto is accepted only when its number is one the
		// conhecimento listed, here 4321 via canhoto1.
		manager.setProps(map("checkcanhotos", true));
		String cnpj = newFolder();
		manager.process(null, blank(), null, null);
		manager.process(null, null, null, map("conhecimentoid", "C" + cnpj, "canhoto1", "4321"));
		manager.process(null, blank(), null, null);
		// The canhoto is blank, so its number comes by callback: 9999 is not listed and must not
		// be stored, then the same pending result is answered again with the listed 4321.
		manager.executeCallback(lastResult().getEventid(), map("canhotoid", "9999"));
		manager.executeCallback(lastResult().getEventid(), map("canhotoid", "4321"));
		FolderInfo folder = folder(cnpj);
		assertNull(document(folder, 9999));
		assertEquals(DocumentInfo.DOC_STATUS.PROCESSADO, document(folder, 4321).getStatus());
	}

	@Test
	public void threadedCanhotosWithAutonumerationAndOnlyCanhotos() throws Exception {
		// AddCanhotoStateThread reads the image on a separate thread, so the test polls for up to
		// 60 seconds until the scanner is back in AddCanhotoState.
		manager.setProps(map("autonumeration", true));
		String cnpj = newFolder();
		manager.setState(null, AddCanhotoStateThread.class);
		manager.process(null, TestSupport.canhoto("12345", "1"), null, null);
		// read by OCR: one canhoto numbered by the sequence, one kept under the number read
		TestSupport.waitFor(() -> "AddCanhotoState".equals(lastStatus()), 60);
		// Second pass with onlycanhotos added; events are cleared so the wait below sees only the
		// result of this image.
		manager.setProps(map("onlycanhotos", true));
		manager.setState(null, AddCanhotoStateThread.class);
		events.clear();
		manager.process(null, TestSupport.canhoto("12345", "1"), null, null);
		TestSupport.waitFor(() -> lastResult() != null, 30);
		assertEquals("REQUERIDO", lastResult().getKeysmap().get("Numero Nota Fiscal"));
		FolderInfo folder = folder(cnpj);
		// Three documents in all: the two kept from the first image, as the comment above says,
		// plus the one from the second image.
		assertEquals(3, folder.getDocuments().size());
		for (DocumentInfo doc : folder.getDocuments()) {
			assertEquals(DocumentInfo.DOC_STATUS.PROCESSADO, doc.getStatus());
			assertTrue(doc.getNumber() > 0);
			assertEquals(cnpj, doc.getCnpj());
			assertNotNull(doc.getCheckstatus());
		}
		assertTrue(folder.getDocuments().stream().anyMatch(d -> "12345".equals(d.getConhecimentoid())));
		// A process call with no image or keys in AddCanhotoState ends the folder.
		manager.process(null, null, null, null);
		assertEquals("EndFolderState", lastStatus());
	}

	@Test
	public void threadedCanhotosSentTogetherAreEachReadFromTheirOwnImage() throws Exception {
		String cnpj = newFolder();
		manager.setState(null, AddCanhotoStateThread.class);
		// Two images sent back to back, each read on its own thread.
		manager.process(null, TestSupport.canhoto("11111", "1"), null, null);
		manager.process(null, TestSupport.canhoto("22222", "1"), null, null);
		// the folder is ended at once, after both threads have stored their canhotos
		manager.process(null, null, null, null);
		assertEquals("EndFolderState", lastStatus());
		FolderInfo folder = folder(cnpj);
		assertEquals(2, folder.getDocuments().size());
		// Two distinct native document ids prove each canhoto kept its own image and did not share
		// the other thread's.
		assertEquals(2, folder.getDocuments().stream().map(DocumentInfo::getIdnativedocument).distinct().count());
		assertTrue(folder.getDocuments().stream().anyMatch(d -> "11111".equals(d.getConhecimentoid())));
		assertTrue(folder.getDocuments().stream().anyMatch(d -> "22222".equals(d.getConhecimentoid())));
	}

	@Test
	public void a4PageOfCanhotos() throws Exception {
		String cnpj = newFolder();
		manager.setState(null, AddCanhotoStateA4Page.class);
		// One A4 page holds two canhotos; both must be stored as processed, and the scanner stays
		// in the A4 state for further pages.
		manager.process(null, TestSupport.a4Page("31416", "27182"), null, null);
		FolderInfo folder = folder(cnpj);
		assertEquals(DocumentInfo.DOC_STATUS.PROCESSADO, document(folder, 31416).getStatus());
		assertEquals(DocumentInfo.DOC_STATUS.PROCESSADO, document(folder, 27182).getStatus());
		assertEquals("AddCanhotoStateA4Page", lastStatus());
	}

	@Test
	public void storedFolderIsEditedAsSimpleAddState() throws Exception {
		String cnpj = newFolder();
		// Builds a stored folder: a blank conhecimento confirmed as "E"+cnpj and a blank canhoto
		// numbered 1234 by callback.
		manager.process(null, blank(), null, null);
		manager.process(null, null, null, map("conhecimentoid", "E" + cnpj));
		manager.process(null, blank(), null, null);
		manager.executeCallback(lastResult().getEventid(), map("canhotoid", "1234"));
		FolderInfo folder = folder(cnpj);
		// The image id is kept to re-number that canhoto after the folder is reopened.
		String nativeid = document(folder, 1234).getIdnativedocument();

		manager.restartVirtualScanner();
		manager.setState(null, SimpleAddState.class);
		// SimpleAddState with a folderid reopens the stored folder for editing and moves the
		// scanner to AddCanhotoState.
		manager.process(null, null, null, map("folderid", folder.getId()));
		assertEquals("AddCanhotoState", lastStatus());
		// Reopening leaves the stored folder with no documents until they are added again.
		assertTrue(folder(cnpj).getDocuments().isEmpty());
		// The image's native document id serves as the event id here, so that stored image is
		// added again under number 1111.
		manager.executeCallback(nativeid, map("canhotoid", "1111"));
		assertEquals(nativeid, document(folder(cnpj), 1111).getIdnativedocument());
	}

	@Test
	public void entitiesAndRestart() throws Exception {
		try {
			// The restart in newScanner left no state, so process must fail.
			manager.process(null, null, null, null);
			fail("no state after a restart");
		} catch (Exception e) {
			assertEquals("Scanner not initialized", e.getMessage());
		}
		CompanyInfo company = new CompanyInfo();
		company.setId("CIA" + KeyXmlManager.generateString(8));
		manager.persistEntity(company.getId(), company);
		assertEquals(company.getId(), ((CompanyInfo) manager.findEntity(company.getId(), CompanyInfo.class)).getId());
		assertEquals(1, manager.findEntities("SELECT c FROM CompanyInfo c WHERE c.id = :id", CompanyInfo.class, map("id", company.getId())).size());
		// A query starting with "native" runs as SQL, with ?id bound from the map's "id" entry.
		assertEquals(1, manager.findEntities("native SELECT * FROM CompanyInfo WHERE ID = ?id", CompanyInfo.class, map("id", company.getId())).size());
		manager.deleteEntity(company, CompanyInfo.class);
		// After deleteEntity, findEntity must return null for the same id.
		assertNull(manager.findEntity(company.getId(), CompanyInfo.class));
	}

	@Test
	public void imagesDownloadRotateOcrAndDocumentUpdates() throws Exception {
		NativeDocument image = new NativeDocument();
		image.setId("IMG" + KeyXmlManager.generateString(10));
		image.setSourcestream(TestSupport.canhoto("12345", "1"));
		manager.persistEntity(image.getId(), image);
		// "native" starts the query, and the table's own name holds the word too
		assertEquals(1, manager.findEntities("native SELECT * FROM nativedocument WHERE ID = ?id", NativeDocument.class, map("id", image.getId())).size());
		// Rotating swaps width and height: the canhoto reads back 600 wide after a left turn and
		// 2500 wide again after the right turn.
		manager.genericCall(map("rotateleft", image.getId()));
		BufferedImage rotated = ImageIO.read(new ByteArrayInputStream(manager.downloadFile(image.getId(), map("image", true))));
		assertEquals(600, rotated.getWidth());
		manager.genericCall(map("rotaterigth", image.getId()));
		assertEquals(2500, ImageIO.read(new ByteArrayInputStream(manager.downloadFile(image.getId(), map("image", true)))).getWidth());
		// The "cias" call maps each unformatted 14-digit cnpj to its dotted and slashed form.
		assertEquals("33.078.528/0001-32", manager.genericCall(map("cias", "")).get("33078528000132"));
		// "scannerprops" sets scanner props from the map's other entries; getProps shows the new
		// mode.
		manager.genericCall(map("scannerprops", "", "mode", "ASYNC"));
		assertEquals("ASYNC", manager.getProps().get("mode"));

		// A folder is opened before the OCR call; the isolated OCR then reports the number it read
		// through a ResultProcessEvent.
		newFolder();
		manager.genericCall(map("ocr", image.getId()));
		assertEquals("isolated ocr", lastResult().getMessage());
		assertEquals("12345", lastResult().getKeysmap().get("Numero Nota Fiscal"));

		// A folder and one unprocessed document built by hand, with the document pointing at the
		// stored image.
		FolderInfo folder = new FolderInfo();
		folder.setId("F" + KeyXmlManager.generateString(10));
		folder.setNumber(Long.parseLong(KeyXmlManager.generateString(9)));
		DocumentInfo doc = new DocumentInfo();
		doc.setId("D" + folder.getId());
		doc.setCnpj(KeyXmlManager.generateString(14));
		doc.setIdnativedocument(image.getId());
		doc.setStatus(DocumentInfo.DOC_STATUS.NAO_PROCESSADO);
		doc.setOcrkeys(new Hashtable<String, Object>());
		doc.setFolder(folder);
		folder.addDocument(doc);
		// Only the document is persisted; the folder is found by id later, so it is stored along
		// with the document.
		manager.persistEntity(doc.getId(), doc);
		// Giving the document number 55 marks it processed, marks its folder PROCESSADO and writes
		// its JPEG under that number.
		manager.genericCall(map("updatedocinfo", doc, "number", 55L));
		assertEquals(55, ((DocumentInfo) manager.findEntity(doc.getId(), DocumentInfo.class)).getNumber());
		assertEquals(DocumentInfo.DOC_STATUS.PROCESSADO, ((FolderInfo) manager.findEntity(folder.getId(), FolderInfo.class)).getStatus());
		File jpeg = new File(System.getProperty("ttiged.files"), doc.getCnpj() + "/jpeg/Canhoto__" + doc.getCnpj() + "_55.jpeg");
		// The JPEG is deleted and createFolderFiles must write it again from the stored image.
		assertTrue(jpeg.delete());
		manager.createFolderFiles(folder.getId());
		assertTrue(jpeg.exists());
	}

	/**
	 * Builds an NF-e from the sample file with the given key and emission date; the "<" after the
	 * date limits the replacement to a date that closes an element.
	 */
	private static String nfe(String key, String dEmi, boolean protocol) throws Exception {
		String xml = new String(Files.readAllBytes(new File(System.getProperty("project.dir"), "src/test/resources/nfeProc.xml").toPath()), StandardCharsets.UTF_8)
				.replace("35110903435626000119550100012339131000000016", key).replace("2011-09-14<", dEmi + "<");
		// Without the protocol, everything from "<protNFe" to the last "</protNFe>" on the same
		// line is removed.
		return protocol ? xml : xml.replaceAll("<protNFe.*</protNFe>", "");
	}

	/**
	 * Drops the XML into the home folder inbox and returns the XMLData the server stored under
	 * "NFe"+key.
	 */
	private static XMLData drop(String key, String xml) throws Exception {
		File inbox = new File(System.getProperty("user.home"), key + ".xml");
		// Written as .part and then renamed, so the inbox never shows a half-written .xml.
		Files.write(new File(inbox.getPath() + ".part").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		new File(inbox.getPath() + ".part").renameTo(inbox);
		// The server removes the file once it is read; up to 60 seconds are allowed.
		TestSupport.waitFor(() -> !inbox.exists(), 60);
		assertFalse(inbox.exists());
		return (XMLData) manager.findEntities("SELECT x FROM XMLData x WHERE x.id = :id", XMLData.class, map("id", "NFe" + key)).get(0);
	}

	@Test
	public void xmlInboxStoresPrintsAndKeepsTheDanfe() throws Exception {
		// "3511" plus 40 generated characters gives a 44-character key.
		String key = "3511" + KeyXmlManager.generateString(40);
		XMLData stored = drop(key, nfe(key, "2011-09-14", true));
		// These values come from the sample XML, whose other contents stay as they are.
		assertEquals("03435626000119", stored.getCnpjemit());
		assertEquals("12345678909", stored.getCnpjdest());
		assertEquals(1233913, stored.getNumero());
		assertEquals(10, stored.getSerie());
		assertTrue(stored.isPrinted());
		assertEquals("%PDF", new String(stored.getPdffile(), 0, 4, StandardCharsets.US_ASCII));
		assertTrue(events.stream().anyMatch(e -> e instanceof XMLDataEvent && ("NFe" + key).equals(((XMLDataEvent) e).getEventid())));

		// Dropping the same key again updates the stored note; Date.getYear counts from 1900, so
		// 2012 reads as 112.
		XMLData again = drop(key, nfe(key, "2012-01-02", true));
		assertEquals(2012 - 1900, again.getDataemissao().getYear());
		assertEquals("%PDF", new String(manager.downloadFile("NFe" + key, map("pdf", true, "duplex", true)), 0, 4, StandardCharsets.US_ASCII));
		assertTrue(new String(manager.downloadFile("NFe" + key, map("xml", true)), StandardCharsets.UTF_8).contains("2012-01-02"));
		manager.genericCall(map("printer", "PDF", "id", "NFe" + key, "duplex", false));

		String unsigned = "3511" + KeyXmlManager.generateString(40);
		// A note without its protocol is still stored and printed.
		assertTrue(drop(unsigned, nfe(unsigned, "2011-09-14", false)).isPrinted());

		// a note without its Id can't be stored: it stays in the inbox, and the next one is stored
		String noid = "3511" + KeyXmlManager.generateString(40);
		File unstored = new File(System.getProperty("user.home"), "noid.xml");
		Files.write(unstored.toPath(), nfe(noid, "2011-09-14", true).replace(" Id=\"NFe" + noid + "\"", "").getBytes(StandardCharsets.UTF_8));
		// Waits for the log line showing the server read the file, since a file that can't be
		// stored never leaves the inbox.
		TestSupport.waitFor(() -> TestSupport.LOG.contains("Reading: " + unstored.getAbsolutePath()), 30);
		String next = "3511" + KeyXmlManager.generateString(40);
		assertEquals("NFe" + next, drop(next, nfe(next, "2011-09-14", true)).getId());
		assertTrue(unstored.delete());
	}

	@Test
	public void checkCanhotoJobMarksDocumentsAgainstTheList() throws Exception {
		String cnpj = KeyXmlManager.generateString(14);
		// The canhoto list row is inserted straight into the database, in a transaction of its
		// own, because the test has no server call for it.
		EntityManager em = Persistence.createEntityManagerFactory("TTIPUMySQL").createEntityManager();
		em.getTransaction().begin();
		em.createNativeQuery("INSERT INTO CanhotoLista (CNPJ, NUMERO) VALUES (?, ?)").setParameter(1, cnpj).setParameter(2, 4321).executeUpdate();
		em.getTransaction().commit();
		// Two processed documents in NO_CHECK: 4321 is in the list and 4322 is not.
		for (long number : new long[] { 4321, 4322 }) {
			DocumentInfo doc = new DocumentInfo();
			doc.setId(cnpj + number);
			doc.setCnpj(cnpj);
			doc.setNumber(number);
			doc.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
			doc.setCheckstatus(DocumentInfo.CHECK_STATUS.NO_CHECK);
			manager.persistEntity(doc.getId(), doc);
		}
		// Runs the job at once on the default scheduler, the one the server started in this JVM.
		StdSchedulerFactory.getDefaultScheduler().triggerJob(JobKey.jobKey("check_canhoto_list"));
		// Polls only on 4322, expecting one run of the job to mark both documents.
		TestSupport.waitFor(() -> status(cnpj + 4322) != DocumentInfo.CHECK_STATUS.NO_CHECK, 30);
		assertEquals(DocumentInfo.CHECK_STATUS.IN_LIST, status(cnpj + 4321));
		assertEquals(DocumentInfo.CHECK_STATUS.NO_LIST, status(cnpj + 4322));
	}

	/**
	 * Wraps checked exceptions so it can be called from the waitFor lambda.
	 */
	private static DocumentInfo.CHECK_STATUS status(String id) {
		try {
			List<?> found = manager.findEntities("SELECT d FROM DocumentInfo d WHERE d.id = :id", DocumentInfo.class, map("id", id));
			return ((DocumentInfo) found.get(0)).getCheckstatus();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void aListenerAddedDuringAnEventDoesNotCutItShort() throws Exception {
		Vector<TTIEvent> later = new Vector<TTIEvent>();
		// On the first event, and only while "later" is still empty, this listener registers one
		// more listener from inside the notification.
		TTIEventListener adding = new TTIEventListener() {
			public void processEvent(TTIEvent event) throws RemoteException {
				if (later.isEmpty()) {
					manager.addListener((TTIEventListener) UnicastRemoteObject.exportObject(new TTIEventListener() {
						public void processEvent(TTIEvent event) {
						}
					}, 0));
				}
			}
		};
		manager.addListener((TTIEventListener) UnicastRemoteObject.exportObject(adding, 0));
		// Registered after "adding", so it is notified after the listener list has grown during
		// the same event.
		manager.addListener((TTIEventListener) UnicastRemoteObject.exportObject(new TTIEventListener() {
			public void processEvent(TTIEvent event) {
				later.add(event);
			}
		}, 0));
		manager.setState(null, CreateFolderState.class);
		// Checked right after setState returns, so listeners must have been called before the
		// remote call returns; exactly one event must reach "later".
		assertEquals(1, later.size());
	}

	@Test
	public void peerManagerStoresEntitiesAndNotifiesPeers() throws Exception {
		// A peer manager made directly on a fresh EntityManager, outside RMI.
		TTIGEDManager peers = TTIGEDManagerImpl.create(Persistence.createEntityManagerFactory("TTIPUMySQL").createEntityManager());
		CompanyInfo company = new CompanyInfo();
		company.setId("PEER" + KeyXmlManager.generateString(8));
		peers.persistEntity(company.getId(), company, CompanyInfo.class);
		assertEquals(company.getId(), ((CompanyInfo) peers.findEntity(company.getId(), CompanyInfo.class)).getId());
		assertEquals(1, peers.findEntities("SELECT c FROM CompanyInfo c WHERE c.id = :id", CompanyInfo.class, map("id", company.getId())).size());
		Vector<String> received = new Vector<String>();
		peers.addPeerListener("peer1", new TTIPeerListener() {
			public void process(String peerid, TTIEvent event) {
				received.add(peerid);
			}
		});
		// Only the listener registered under "peer1" is called; the event for "peer2" reaches
		// nobody, so one id is recorded.
		peers.notifyEvent("peer1", new TTIEvent());
		peers.notifyEvent("peer2", new TTIEvent());
		assertEquals(1, received.size());
	}
}
