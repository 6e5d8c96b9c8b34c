/*
 * Checks the rules the scanner states rest on by calling states, callback handlers and helpers
 * directly in the test JVM, without RMI. create configures the system and builds one
 * TTIClientManagerImpl on the TTIPUMySQL unit that every test shares. contextWithFolder gives each
 * test a ProcessDocumentContext holding an unsaved folder under a fresh id and cnpj, which the
 * handlers and states then store. Some tests change system properties or MainParameters;
 * folderFilesGoUnderARootWithASpace and failedPdfConversionEndsTheWait put back the values they
 * replace in finally blocks.
 */
package br.com.ixdeno.ttiged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static br.com.ixdeno.support.TestSupport.map;

import br.com.ixdeno.sefaz.util.KeyXmlManager;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.support.TestSupport;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.client.TTIClientManagerImpl;
import br.com.ixdeno.ttiged.client.virtualscanner.states.AddCanhotoState;
import br.com.ixdeno.ttiged.client.virtualscanner.states.EndFolderState;
import br.com.ixdeno.ttiged.client.virtualscanner.states.ProcessDocumentContext;
import br.com.ixdeno.ttiged.client.virtualscanner.states.WaitingConhecimentoInfoState;
import br.com.ixdeno.ttiged.listener.callbacks.AddCanhotoInfoCallbackHandler;
import br.com.ixdeno.ttiged.listener.callbacks.AddConhecimentoInfoCallbackHandler;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.util.Configurator;
import br.com.ixdeno.ttiged.util.FolderCreator;
import br.com.ixdeno.ttiged.util.IntegratorFinder;
import br.com.ixdeno.ttiged.xmlcollector.PDFGenerator;
import br.com.ixdeno.ttiocr.engine.CanhotoProcessImage;
import br.com.ixdeno.ttiocr.tools.NumerationController;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the scanner states rest on, on a TTIClientManagerImpl made as the start makes it.
 */
public class TTIGEDRulesTest {

	private static TTIClientManager manager;

	@BeforeClass
	public static void create() throws Exception {
		TestSupport.prepareRunFolders();
		Configurator.configure();
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("TTIPUMySQL");
		// The manager gets both an EntityManager and its factory from the same persistence unit.
		manager = new TTIClientManagerImpl(emf.createEntityManager(), emf);
	}

	/**
	 * The folder is not persisted here; the handler or state under test is what stores it.
	 */
	private static ProcessDocumentContext contextWithFolder() {
		ProcessDocumentContext context = new ProcessDocumentContext(manager);
		FolderInfo folder = new FolderInfo();
		folder.setId("R" + KeyXmlManager.generateString(12));
		folder.setCnpj(KeyXmlManager.generateString(14));
		context.setFolder(folder);
		return context;
	}

	@Test
	public void canhotoNumberComesBeforeTheSeriesWord() throws Exception {
		// A white 2500x700 image with three lines drawn near its right edge, at heights 180, 330
		// and 480.
		BufferedImage image = new BufferedImage(2500, 700, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 2500, 700);
		g.setColor(Color.BLACK);
		g.setFont(new Font("SansSerif", Font.BOLD, 56));
		String[] lines = { "123 4567", "SERIE 12", "99" };
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 2080, 180 + i * 150);
		}
		// The number must be 4567, the last group on the line above the SERIE line, not 123 and
		// not the 99 below; the results must hold Integers, since 4567 boxes to Integer for
		// assertEquals(Object, Object).
		Hashtable<String, Object> results = new CanhotoProcessImage(TestSupport.jpeg(image), null).getResults();
		assertEquals(4567, results.get("canhotoid"));
		assertEquals(12, results.get("canhotoserie"));
		assertTrue(AddCanhotoState.isRecognized(results));
		// "REQUERIDO" marks a number OCR could not read, so the result counts as not recognized.
		assertFalse(AddCanhotoState.isRecognized(map("Numero Nota Fiscal", "REQUERIDO")));
	}

	@Test
	public void canhotoCallbackBranches() throws Exception {
		try {
			// A context with no folder is refused before anything is stored.
			new AddCanhotoInfoCallbackHandler(new ProcessDocumentContext(manager), null, "N1").handler(map("canhotoid", "1"));
			fail("no folder");
		} catch (Exception e) {
			assertEquals("folder vazio", e.getMessage());
		}
		ProcessDocumentContext context = contextWithFolder();
		DocumentInfo doc = new DocumentInfo();
		doc.setId("DOC" + KeyXmlManager.generateString(12));
		// "12A" is not a number, so the document is stored but stays NAO_PROCESSADO.
		new AddCanhotoInfoCallbackHandler(context, doc, "N1").handler(map("canhotoid", "12A"));
		assertEquals(DocumentInfo.DOC_STATUS.NAO_PROCESSADO, ((DocumentInfo) manager.findEntity(doc.getId(), DocumentInfo.class)).getStatus());
		// The same document answered with "123" becomes processed with number 123 and waits for
		// the list check; being the same object, it is in the folder once.
		new AddCanhotoInfoCallbackHandler(context, doc, "N1").handler(map("canhotoid", "123"));
		DocumentInfo stored = (DocumentInfo) manager.findEntity(doc.getId(), DocumentInfo.class);
		assertEquals(DocumentInfo.DOC_STATUS.PROCESSADO, stored.getStatus());
		assertEquals(123, stored.getNumber());
		assertEquals(DocumentInfo.CHECK_STATUS.NO_CHECK, stored.getCheckstatus());
		assertEquals(1, context.getFolder().getDocuments().size());

		// With checkcanhotos on, 5 is not among the conhecimento's registered canhotos, so the
		// handler throws and the document must not be stored.
		context.setCheckcanhotos(true);
		DocumentInfo refused = new DocumentInfo();
		refused.setId("DOC" + KeyXmlManager.generateString(12));
		try {
			new AddCanhotoInfoCallbackHandler(context, refused, "N2").handler(map("canhotoid", "5"));
			fail("5 is not in the conhecimento's keys");
		} catch (Exception e) {
			assertNull(manager.findEntity(refused.getId(), DocumentInfo.class));
		}
	}

	@Test
	public void conhecimentosJoinTheFolderUnderItsId() throws Exception {
		ProcessDocumentContext context = contextWithFolder();
		NativeDocument image = new NativeDocument();
		image.setId("N" + KeyXmlManager.generateString(12));
		AddConhecimentoInfoCallbackHandler handler = new AddConhecimentoInfoCallbackHandler(context, image);
		try {
			// A map without "conhecimentoid" is refused with the message below.
			handler.handler(map("", ""));
			fail("no conhecimentoid");
		} catch (Exception e) {
			assertEquals("chave principal nao encontrada: conhecimentoid", e.getMessage());
		}
		String id = context.getFolder().getId();
		// The conhecimento joins the folder without changing its id, and "canhoto1" registers 777
		// as a canhoto it lists.
		handler.handler(map("conhecimentoid", "AB-12", "canhoto1", "777"));
		assertEquals(id, context.getFolder().getId());
		assertEquals(0, context.getCurrentdoc().getNumber());
		assertTrue(context.haveRegisterCanhoto("777"));
		assertFalse(context.haveRegisterCanhoto("778"));
		// a second conhecimento, given by the client in SYNC mode, goes into the same stored folder
		context.setLastnativedocument(image);
		new WaitingConhecimentoInfoState(context).process(null, null, null, map("conhecimentoid", "C" + id));
		assertEquals(id, context.getFolder().getId());
		FolderInfo stored = (FolderInfo) manager.findEntities("SELECT f FROM FolderInfo f WHERE f.id = :id", FolderInfo.class, map("id", id)).get(0);
		// The stored folder now holds both conhecimentos.
		assertEquals(2, stored.getDocuments().size());
	}

	@Test
	public void folderFilesGoUnderARootWithASpace() throws Exception {
		String files = System.getProperty("ttiged.files");
		// A relative root whose name holds a space; the file names below must still resolve under
		// it.
		File root = new File("files root");
		System.setProperty("ttiged.files", root.getAbsolutePath());
		// ttiged.driver is cleared for this test and not restored.
		System.clearProperty("ttiged.driver");
		try {
			NativeDocument image = new NativeDocument();
			image.setId("N" + KeyXmlManager.generateString(12));
			image.setSourcestream(TestSupport.canhoto("1", "1"));
			manager.persistEntity(image.getId(), image);
			FolderInfo folder = contextWithFolder().getFolder();
			DocumentInfo doc = new DocumentInfo();
			doc.setId("DOC" + KeyXmlManager.generateString(12));
			doc.setCnpj(folder.getCnpj());
			doc.setNumber(5);
			doc.setIdnativedocument(image.getId());
			folder.addDocument(doc);
			// createFolderFilesFinal writes a JPEG and a PDF for each document, named after the
			// cnpj and the number 5.
			new FolderCreator(manager).createFolderFilesFinal(folder);
			assertTrue(new File(root, folder.getCnpj() + "/jpeg/Canhoto__" + folder.getCnpj() + "_5.jpeg").length() > 0);
			assertTrue(new File(root, folder.getCnpj() + "/pdf/Canhoto___" + folder.getCnpj() + "_5.pdf").length() > 0);
		} finally {
			System.setProperty("ttiged.files", files);
		}
	}

	@Test(timeout = 30000)
	public void failedPdfConversionEndsTheWait() throws Exception {
		// The value behind "-t" is saved, replaced by "false" for the conversion, and put back in
		// finally so later tests see the original.
		String script = MainParameters.getTrustStore();
		MainParameters.processArguments(new String[] { "-t", "false" });
		try {
			File ps = File.createTempFile("danfe", ".ps");
			// The failed conversion must return null instead of hanging; the 30000 ms timeout
			// fails the test if it waits.
			assertNull(new PDFGenerator().convertToPDFScript(ps));
		} finally {
			MainParameters.processArguments(new String[] { "-t", script });
		}
	}

	@Test
	public void sequencesCountUpByOne() {
		NumerationController numbers = NumerationController.getInstance(manager);
		// Two calls in a row differ by exactly one while nothing else takes a number in between.
		long first = numbers.nextImageSequence();
		assertEquals(first + 1, numbers.nextImageSequence());
		assertTrue(numbers.nextFolderSequence() > 0);
	}

	@Test
	public void endFolderMarksIncompleteFoldersAndRunsOnce() throws Exception {
		ProcessDocumentContext context = contextWithFolder();
		DocumentInfo open = new DocumentInfo();
		open.setId("DOC" + KeyXmlManager.generateString(12));
		open.setStatus(DocumentInfo.DOC_STATUS.NAO_PROCESSADO);
		open.setIdnativedocument("N" + open.getId());
		// One unprocessed document is enough to leave the ended folder in NAO_PROCESSADO.
		context.getFolder().addDocument(open);
		EndFolderState end = new EndFolderState(context);
		end.process(null, null, null, null);
		FolderInfo stored = (FolderInfo) manager.findEntity(context.getFolder().getId(), FolderInfo.class);
		assertEquals(DocumentInfo.DOC_STATUS.NAO_PROCESSADO, stored.getStatus());
		// Ending stores the folder and gives it a positive number from the folder sequence.
		assertTrue(stored.getNumber() > 0);
		try {
			// The same EndFolderState instance refuses a second run.
			end.process(null, null, null, null);
			fail("second call");
		} catch (Exception e) {
			assertEquals("Folder ja salvo, eh necessario criar outro folder", e.getMessage());
		}
	}

	@Test
	public void integratorQueryTemplateBindsTheNamedValues() throws Exception {
		EntityManager em = Persistence.createEntityManagerFactory("TTIPUMySQL").createEntityManager();
		em.getTransaction().begin();
		// The integrator table is created if absent and given one row, INT1, for the cnpj and
		// number 42.
		em.createNativeQuery("CREATE TABLE IF NOT EXISTS integrador (id VARCHAR(20), cnpj VARCHAR(20), numero BIGINT)").executeUpdate();
		String cnpj = KeyXmlManager.generateString(14);
		em.createNativeQuery("INSERT INTO integrador VALUES ('INT1', ?, 42)").setParameter(1, cnpj).executeUpdate();
		em.getTransaction().commit();
		System.setProperty("ttiged.url", "jdbc:mariadb://localhost:3306/ttiged");
		System.setProperty("ttiged.driver", "org.mariadb.jdbc.Driver");
		System.setProperty("ttiged.user", "ttiged");
		System.setProperty("ttiged.password", "ttiged");
		// The words CNPJ and NUMERO in the query template are filled from the map keys of the same
		// names.
		System.setProperty("ttiged.query", "SELECT id FROM integrador WHERE cnpj = 'CNPJ' AND numero = NUMERO");
		System.setProperty("ttiged.columnid", "id");
		IntegratorFinder finder = new IntegratorFinder();
		assertEquals("INT1", finder.findID(map("CNPJ", cnpj, "NUMERO", 42L)));
		// Number 43 has no row, so no id is found.
		assertNull(finder.findID(map("CNPJ", cnpj, "NUMERO", 43L)));
		// A CNPJ value carrying quotes and an OR clause must still match no row, so the value
		// can't change the query's condition.
		assertNull(finder.findID(map("CNPJ", "x' OR 'a'='a", "NUMERO", 42L)));
	}
}
