/*
 * Converts a PostScript file into a PDF, either in-process through the Ghostscript-based ghost4j
 * converter or by running an external command and checking its result. Both methods return the PDF
 * file, or print the stack trace and return null on any failure, so callers must test for null.
 */
package br.com.ixdeno.ttiged.xmlcollector;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sf.ghost4j.converter.PDFConverter;
import net.sf.ghost4j.document.PSDocument;

public class PDFGenerator {

	public PDFGenerator() {
	}
	
	
	public File convertToPDFDLL(File psfile) {
		try {
			PSDocument document = new PSDocument();
			document.load(psfile);

			// Every call writes to this one fixed path, so each conversion overwrites the previous
			// PDF.
			File pdffile = new File("/home/jdoe/pdfgen.pdf");
			try (FileOutputStream fos = new FileOutputStream(pdffile)) {
			
				PDFConverter converter = new PDFConverter();
			
				converter.setPDFSettings(PDFConverter.OPTION_PDFSETTINGS_PREPRESS);
				converter.convert(document, fos);
			}
			
			return pdffile;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	public File convertToPDFScript(File psfile) {
		File pdffile;
		try {
			pdffile = File.createTempFile("pdf", ".pdf");
			// The command is the value MainParameters.getTrustStore returns, then the input and
			// output paths; exec splits the string on whitespace, so the doubled space adds no
			// empty argument.
			String command =MainParameters.getTrustStore()+" "+psfile.getAbsolutePath()+"  "+pdffile.getAbsolutePath();
			MyLogger.getLog().info(command);
			// The script has ended; createTempFile has already created the file empty, so only a
			// non-zero length shows that it wrote the PDF.
			if (Runtime.getRuntime().exec(command).waitFor() != 0 || pdffile.length() == 0) {
				throw new IOException("conversion failed: " + command);
			}
			
			return pdffile;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	
	public static void main(String args[]) {
		// The -t option must be set first, because convertToPDFScript builds its command from it.
		MainParameters.processArguments(new String[] {"-t","/home/jdoe/bin/ttips2pdf.sh"});
		PDFGenerator gen = new PDFGenerator();
		gen.convertToPDFScript(new File("/tmp/sampleNFe7206170667298882183txt"));
	}
	
	
}
