/*
 * Turns one stored NF-e XML string into a PostScript DANFE through the remote printer service,
 * then converts that PostScript to PDF. process() runs parse, printXML and createPDF in that
 * order, and each step reads the field the previous one set: nfe, then psfilep. Each step catches
 * and logs its own failure, which leaves its field null and makes the later steps fail in turn;
 * callers learn the outcome only from getPsfilep and getPdffilep.
 */
package br.com.ixdeno.ttiged.xmlcollector;

import br.com.ixdeno.nfexml.TNfeProc;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.xml.XMLGenerator;
import br.com.ixdeno.ttiged.ejbs.client.PrinterLocator;
import br.com.ixdeno.ttiged.ejbs.client.TTIGEDXMLPrinter;
import br.com.ixdeno.ttiged.persistence.XMLData;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.persistence.EntityManager;

public class PDFPSGenerator {
	private File xmlfile;
	private String xmlstring;
	private XMLGenerator gen;
	private TNfeProc nfe;
	private XMLData xmldata;
	private EntityManager em;
	private File psfilep;
	private File pdffilep;
	
	public PDFPSGenerator(XMLData xmldata){
		this.xmlstring = xmldata.getXmlString();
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
		}catch(Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
	}

	/**
	 * Cuts from the opening NFe tag to the end of the first closing tag, so a nfeProc wrapper and
	 * its protocol are dropped; if either tag is absent the whole text comes back unchanged.
	 */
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
			if (nfe.getProtNFe() != null && nfe.getProtNFe().getInfProt() != null && nfe.getProtNFe().getInfProt().getNProt() != null) {
				props.put("PROTOCOLO",nfe.getProtNFe().getInfProt().getNProt() + " " + nfe.getProtNFe().getInfProt().getDhRecbto().toString());
			} else {
				props.put("PROTOCOLO","SEM PROTOCOLO");
			}
			props.put("IMPRIME_DANFE","DANFE");	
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

	public File getPsfilep() {
		return psfilep;
	}

	public File getPdffilep() {
		return pdffilep;
	}
	
	
	
	
}
