/*
 * Exports the documents of a folder to disk and removes them again. For each document,
 * documentFiles asks the integrator for an external id and builds a JPEG path and a PDF path under
 * the ttiged.files root and the document's CNPJ. createFolderFilesFinal writes the stored native
 * bytes to the first path and their PDF conversion to the second. deleteFolder deletes both files
 * and persists the folder with status SEM_PASTA. Because both methods use documentFiles, a
 * deletion targets the same names a creation wrote, as long as the integrator returns the same id.
 */
package br.com.ixdeno.ttiged.util;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;

public class FolderCreator {

	/**
	 * Prefix of every exported file name; the PDF name adds an extra underscore after it.
	 */
	private static String IMAGE_NAME = "Canhoto_";

	private TTIClientManager manager;
	private ConverterJPEGToPDF converter;
	/**
	 * Stays null when the database connection fails in the constructor; documents then get an
	 * empty id instead of being skipped.
	 */
	private IntegratorFinder integrator;

	public FolderCreator(TTIClientManager manager) {
		this.manager = manager;
		this.converter = new ConverterJPEGToPDF();

		try {
			this.integrator = new IntegratorFinder();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Looks the folder up by id; an unknown id does nothing, while lookup errors and errors from
	 * the export reach the caller.
	 */
	public void createFolderFiles(final String folderid) throws Exception {

		FolderInfo folder = (FolderInfo) manager.findEntity(folderid, FolderInfo.class);

		MyLogger.getLog().info("folder founded:" + folder);

		if (folder != null) {
			this.createFolderFilesFinal(folder);
		}
	}

	/**
	 * Deletes the JPEG and PDF files that createFolderFilesFinal writes for the folder's documents,
	 * then marks the folder SEM_PASTA.
	 */
	public void deleteFolder(final FolderInfo folder) throws Exception {

		// Errors are logged and swallowed here, so the caller cannot tell whether the files were
		// removed or the status saved.
		try {

			File fileroot = new File(System.getProperty("ttiged.files"));

			for (DocumentInfo doc : folder.getDocuments()) {

				File[] files = documentFiles(fileroot, doc);

				// Documents the integrator cannot identify keep their files on disk.
				if (files == null) {
					continue;
				}

				for (File file : files) {
					MyLogger.getLog().info("Apagando arquivo:" + file.getAbsolutePath());
					// The result of delete is ignored, so a file that is missing or cannot be
					// removed stops neither the other deletions nor the status change.
					file.delete();
				}
			}

			folder.setStatus(DocumentInfo.DOC_STATUS.SEM_PASTA);
			manager.persistEntity(folder.getId(), folder);

		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

	}

	/**
	 * The JPEG and PDF files of a document under fileroot, or null when the integrator has no id
	 * for it. Without an integrator the id stays empty. Spaces in the file names become
	 * underscores, while the folders keep theirs: with id "42", CNPJ "123" and number 7 the files
	 * are Canhoto_42_123_7.jpeg and Canhoto__42_123_7.pdf.
	 */
	private File[] documentFiles(File fileroot, DocumentInfo doc) throws Exception {

		String id = "";

		if (integrator != null) {

			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("NUMERO", doc.getNumber());
			params.put("CNPJ", doc.getCnpj());

			id = integrator.findID(params);

			if (id == null) {
				return null;
			}

		}

		String sep = System.getProperty("file.separator");
		String folderdir = fileroot.getAbsoluteFile() + sep + doc.getCnpj() + sep;
		return new File[] {
				new File(folderdir + "jpeg", (IMAGE_NAME + id + "_" + doc.getCnpj() + "_" + doc.getNumber() + ".jpeg").replace(" ", "_")),
				new File(folderdir + "pdf", (IMAGE_NAME + "_" + id + "_" + doc.getCnpj() + "_" + doc.getNumber() + ".pdf").replace(" ", "_")) };
	}

	/**
	 * Older layout: writes only a JPEG per document, directly under the folder's CNPJ. Canhotos
	 * are named by CNPJ and number, other documents by their conhecimento id. All errors are
	 * logged and swallowed.
	 */
	@Deprecated
	public void createFolderFilesOld(final FolderInfo folder) throws Exception {
		try {
			String rootpath = System.getProperty("ttiged.files");

			File fileroot = new File(rootpath);

			if (!fileroot.exists()) {
				fileroot.mkdirs();
			}

			Set<DocumentInfo> documents = folder.getDocuments();
			for (DocumentInfo doc : documents) {

				// A number of 0 is treated as missing, so such documents get no file.
				if (doc.getNumber() == 0) {

					MyLogger.getLog().info("documento sem numero:" + doc.getId());

					continue;
				}

				File folderdir = new File(fileroot.getAbsoluteFile() + System.getProperty("file.separator") + folder.getCnpj());

				if (!folderdir.exists()) {
					folderdir.mkdirs();
				}

				File imagefile = null;

				if (DocumentInfo.DOC_TYPE.CANHOTO.equals(doc.getDoctype())) {
					imagefile = new File(folderdir.getAbsolutePath() + System.getProperty("file.separator") + IMAGE_NAME + doc.getCnpj() + "_" + doc.getNumber() + ".jpg");
				} else {
					imagefile = new File(folderdir.getAbsolutePath() + System.getProperty("file.separator") + "Conhecimento_" + doc.getConhecimentoid() + ".jpg");
				}

				MyLogger.getLog().info("saving file:" + imagefile.getAbsolutePath());
				MyLogger.getLog().info("native document id:" + doc.getIdnativedocument());

				NativeDocument nativedoc = (NativeDocument) manager.findEntity(doc.getIdnativedocument(), NativeDocument.class);

				// The file is created even when the native document or its bytes are missing,
				// leaving an empty file.
				try (FileOutputStream fos = new FileOutputStream(imagefile)) {

					if (nativedoc != null && nativedoc.getSourcestream() != null) {
						fos.write(nativedoc.getSourcestream());
					}

				}

			}

		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

	}

	/**
	 * One exception ends the loop, leaving the remaining documents unwritten; it is logged and
	 * thrown on to the caller.
	 */
	public void createFolderFilesFinal(final FolderInfo folder) throws Exception {

		try {
			String rootpath = System.getProperty("ttiged.files");

			File fileroot = new File(rootpath);

			// mkdirs creates the root and any missing parents; the per-CNPJ folders are made
			// inside the loop.
			if (!fileroot.exists()) {
				fileroot.mkdirs();
			}

			Set<DocumentInfo> documents = folder.getDocuments();

			for (DocumentInfo doc : documents) {

				// Documents without an integrator id are skipped and get no files.
				File[] files = documentFiles(fileroot, doc);

				if (files == null) {
					continue;
				}

				// Same directory as the parent of files[0]; it has to exist before the
				// FileOutputStream below can create the file. The pdf directory below matches
				// files[1] in the same way.
				File folderdirjpg = new File(fileroot.getAbsoluteFile() + System.getProperty("file.separator") + doc.getCnpj() + System.getProperty("file.separator") + "jpeg");

				if (!folderdirjpg.exists()) {
					folderdirjpg.mkdirs();
				}

				File imagefile = files[0];

				File folderdirpdf = new File(fileroot.getAbsoluteFile() + System.getProperty("file.separator") + doc.getCnpj() + System.getProperty("file.separator") + "pdf");

				if (!folderdirpdf.exists()) {
					folderdirpdf.mkdirs();
				}

				File pdffile = files[1];

				MyLogger.getLog().info("saving jpeg file:" + imagefile.getAbsolutePath());
				MyLogger.getLog().info("saving pdf file:" + pdffile.getAbsolutePath());
				MyLogger.getLog().info("native document id:" + doc.getIdnativedocument());

				NativeDocument nativedoc = (NativeDocument) manager.findEntity(doc.getIdnativedocument(), NativeDocument.class);

				// As in the old method, an empty JPEG is written when the native document or its
				// bytes are missing.
				try (FileOutputStream fos = new FileOutputStream(imagefile)) {

					if (nativedoc != null && nativedoc.getSourcestream() != null) {
						fos.write(nativedoc.getSourcestream());
					}

				}

				// The converter logs and swallows its own errors, so a failed PDF neither stops
				// the loop nor reaches the caller. It is also called when the byte stream is null.
				if (nativedoc != null) {
					converter.convertJPEGToPDF(nativedoc.getSourcestream(), pdffile.getAbsolutePath());
				}
			}

		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			throw e;
		}

	}

}
