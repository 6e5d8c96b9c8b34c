/*
 * Parses one stored NF-e XML string, has the remote printer service render it as a PostScript
 * DANFE with a duplex flag and the emission date, and converts the result to PDF; print then sends
 * that PostScript to a named printer. process() runs parse, printXML and createPDF in order, each
 * logging its own failure and leaving its field null. process() must run before print, which reads
 * psfilep.
 */
package br.com.ixdeno.ttiged.xmlcollector;

import br.com.ixdeno.nfexml.TNfeProc;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.xml.XMLGenerator;
import br.com.ixdeno.ttiged.ejbs.client.PrinterLocator;
import br.com.ixdeno.ttiged.ejbs.client.TTIGEDXMLPrinter;
import br.com.ixdeno.ttiged.persistence.XMLData;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

public class PDFPSPrinterController {
	private File xmlfile;
	private String xmlstring;
	private XMLGenerator gen;
	private TNfeProc nfe;
	private XMLData xmldata;
	private EntityManager em;
	private File psfilep;
	private File pdffilep;
	private boolean isduplex;
	
	public PDFPSPrinterController(XMLData xmldata,boolean isduplex){
		this.xmlstring = xmldata.getXmlString();
		this.isduplex = isduplex;
	}
	
	public void process() {
		parse();
		printXML() ;
		createPDF();
	}
	
	public void parse() {
		try {
			gen = new XMLGenerator("br.com.ixdeno.nfexml");
			nfe = (TNfeProc)gen.toObject(xmlstring);
			// Logging the invoice id also throws when the parsed document has no NFe, so that case
			// is logged as a failure rather than passing silently.
			MyLogger.getLog().info("XML parser:" + nfe.getNFe().getInfNFe().getId());
		}catch(Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
	}

	private String extractXML(String xml) {
		int pos1 = xml.indexOf("<NFe");
		int pos2 = xml.indexOf("</NFe>");
		if (pos1 != -1 && pos2 != -1) {
			return xml.substring(pos1,pos2+"</NFe>".length());
		}
		return xml;
	}
	
	
	
	private void printXML() {
		try {
			TTIGEDXMLPrinter printer = PrinterLocator.findPrinter();	
			Hashtable<String,String> props = new Hashtable<>();
			// PROTOCOLO carries the protocol number and its receipt time joined by a space; if any
			// level of the protocol chain is missing it gets the fixed text SEM PROTOCOLO instead.
			if (nfe.getProtNFe() != null && nfe.getProtNFe().getInfProt() != null && nfe.getProtNFe().getInfProt().getNProt() != null) {
				props.put("PROTOCOLO",nfe.getProtNFe().getInfProt().getNProt() + " " + nfe.getProtNFe().getInfProt().getDhRecbto().toString());	
			} else {
				props.put("PROTOCOLO","SEM PROTOCOLO");
			}
			// The flag travels as the text true or false, because the properties table holds only
			// strings.
			props.put("DUPLEX",isduplex+"");
			props.put("IMPRIME_DANFE","DANFE");	
			props.put("DATAEMISSAO",this.nfe.getNFe().getInfNFe().getIde().getDEmi());
			String xmlnfe = extractXML(xmlstring);
			String psfile = printer.printXML(nfe.getNFe().getInfNFe().getId(),xmlnfe,"Normal",props);
			psfilep = new File(psfile);
		}catch(Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
	}
	
	private void createPDF() {
		try {
			PDFGenerator pdfgen = new PDFGenerator();
			pdffilep = pdfgen.convertToPDFScript(psfilep);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches the printer by name ignoring case; when no service matches it prints a message and
	 * returns without printing. The PostScript stream is closed once job.print returns.
	 */
	public void print(String printer) {
		PrintService[] pss = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
		
		PrintService ps = null;
		for (PrintService p:pss) {
			if (p.getName().toLowerCase().equals(printer.toLowerCase())) {
				ps = p;
				break;
			}
		}
		
		if (ps == null) {
			System.out.println("Servico de impressao nao encontrado:"+printer);
			return;
		}
		
		DocPrintJob job = ps.createPrintJob();
		job.addPrintJobListener(new MyPrinterListener());
		
		
		try {
			try (FileInputStream fin = new FileInputStream(this.psfilep)) {
				Doc doc = new SimpleDoc(fin,DocFlavor.INPUT_STREAM.AUTOSENSE,null);
			
				PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
				pras.add(new Copies(1));
			
				job.print(doc, pras);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public File getPsfilep() {
		return psfilep;
	}

	public File getPdffilep() {
		return pdffilep;
	}
	
	
	
	
}
