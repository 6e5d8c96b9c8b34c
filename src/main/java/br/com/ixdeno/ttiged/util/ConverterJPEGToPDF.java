/*
 * Writes one image, given as raw bytes, as a single-page PDF. Any failure is only logged, so
 * callers cannot tell whether the file was written.
 */
package br.com.ixdeno.ttiged.util;

import br.com.ixdeno.sefaz.log.MyLogger;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.util.logging.Level;

public class ConverterJPEGToPDF {

	public void convertJPEGToPDF(final byte[] imagebytes, final String pdffile) {

		try {

			Image jpgimage = Image.getInstance(imagebytes);
			jpgimage.setAlignment(Image.MIDDLE);

			jpgimage.setSpacingAfter(0);
			jpgimage.setSpacingBefore(0);

			Document document = new Document();

			// The page is 100 points larger than the image in each direction: an 800 by 600 image
			// gets a 900 by 700 page, leaving room around it.
			Rectangle rect = new Rectangle(0, 0, jpgimage.getWidth() + 100, jpgimage.getHeight() + 100);

			document.setPageSize(rect);

			PdfWriter.getInstance(document, new FileOutputStream(pdffile));

			document.open();
			document.add(jpgimage);
			document.close();

		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}
}
