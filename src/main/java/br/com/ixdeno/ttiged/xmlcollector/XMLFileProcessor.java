/*
 * process() runs five steps in a fixed order: parse reads the file into nfe, extractXMLData builds
 * and stores the XMLData row, printXML renders the PostScript, print sends it to the default
 * printer, and createPDF stores the converted PDF on the row. Each step reads what an earlier one
 * set (nfe, xmldata, psfilep), and all of them begin and commit their own transactions on the
 * caller's EntityManager. Only extractXMLData lets an exception out; the later steps log and carry
 * on.
 */
package br.com.ixdeno.ttiged.xmlcollector;

import br.com.ixdeno.nfexml.TNfeProc;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.util.ReadFile;
import br.com.ixdeno.sefaz.xml.XMLGenerator;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.ejbs.client.PrinterLocator;
import br.com.ixdeno.ttiged.ejbs.client.TTIGEDXMLPrinter;
import br.com.ixdeno.ttiged.listener.events.XMLDataEvent;
import br.com.ixdeno.ttiged.persistence.XMLData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.xml.bind.JAXBElement;

/**
 * Handles one NF-e XML file: saves it as an XMLData row, renders the DANFE, prints it and stores
 * the PDF. The one-argument constructor leaves em, the DAO and manager null, so every step that
 * uses them throws: storing the row throws on, the others are only logged.
 */
public class XMLFileProcessor 
{
	private File xmlfile;
	private String xmlstring;
	private XMLGenerator gen;
	private TNfeProc nfe;
	private XMLData xmldata;
	private EntityManager em;
	private DAO<XMLData> daoxmldata ;
	private File psfilep;
	private TTIClientManager manager;
	
	/**
	 * The DAO is bound to this same EntityManager, so its finds and saves run inside the
	 * transactions the steps open on it.
	 */
	public XMLFileProcessor(TTIClientManager manager,EntityManager em, File xmlfile){
		this.em = em;
		this.manager = manager;
		this.daoxmldata = DaoFactory.createDAO(XMLData.class, this.em);
		this.xmlfile = xmlfile;
	}

	public XMLFileProcessor(File xmlfile) {
		this.xmlfile = xmlfile;
	}

	/**
	 * Throws when the file can't be read or stored, so that the caller keeps it.
	 */
	public void process() throws Exception
	{
		parse();
		extractXMLData();
		printXML() ;
		print("");
		createPDF();
	}
	
	/**
	 * The whole file is read into xmlstring, which extractXMLData stores. The unmarshalled result
	 * may arrive wrapped in a JAXBElement or as a TNfeProc directly; anything else leaves nfe
	 * null, so extractXMLData throws and the file is kept.
	 */
	public void parse() {
		try {
			String packagename = TNfeProc.class.getPackage().getName();
			
			gen = new XMLGenerator(packagename);
			xmlstring = ReadFile.readFile(xmlfile.getAbsolutePath());
			
			Object obj = gen.toObject(xmlstring);
			
			if (obj instanceof JAXBElement) {
				JAXBElement jaxbel = (JAXBElement)obj;
				nfe =(TNfeProc)jaxbel.getValue();
			}
			if (obj instanceof TNfeProc) {
				nfe =(TNfeProc)obj;
			}
			
		}catch(Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
	}

	/**
	 * Returns the NFe element from its opening tag through the first closing tag, dropping any
	 * wrapper and the protocol; if either tag is absent the text is unchanged.
	 */
	private String extractXML(String xml) {
		int pos1 = xml.indexOf("<NFe");
		int pos2 = xml.indexOf("</NFe>");
		if (pos1 != -1 && pos2 != -1) {
			return xml.substring(pos1,pos2+"</NFe>".length());
		}
		return xml;
	}
	
	
	
	/**
	 * When the rendered PostScript file exists, the row is marked printed with the current time,
	 * updated in its own transaction and announced to the manager; otherwise the row stays
	 * RECEBIDO and no event is sent.
	 */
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
			props.put("DATAEMISSAO",this.nfe.getNFe().getInfNFe().getIde().getDEmi());
			String xmlnfe = extractXML(xmlstring);
			String psfile = printer.printXML(nfe.getNFe().getInfNFe().getId(),xmlnfe,"Normal",props);
			psfilep = new File(psfile);
			
			if (this.psfilep.exists())
			{
				this.xmldata.setStatus(XMLData.XML_STATUS.IMPRESSO);
				this.xmldata.setPrinted(true);
				this.xmldata.setDataimpressa(Calendar.getInstance().getTime());
				EntityTransaction t = this.em.getTransaction();
				t.begin();
				this.daoxmldata.updateEntity(this.xmldata);
				t.commit();
				XMLDataEvent event = new XMLDataEvent();
				event.setXmldata(this.xmldata);
				event.setEventid(this.xmldata.getId());
				this.manager.notifyEvent(event);
			}
			
			
		}catch(Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
	}
	
	
	/**
	 * A null or empty name means the system default printer, and a name that matches no service,
	 * compared ignoring case, also falls back to the default; process() always passes an empty
	 * string. With no default service, lookupDefaultPrintService returns null and the resulting
	 * exception is only logged.
	 */
	public void print(String printer) {
		
		try
		{
			if (printer == null || printer.isEmpty()) {
				printer = PrintServiceLookup.lookupDefaultPrintService().getName();
			}
			
			PrintService[] pss = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
			
			PrintService ps = null;
			for (PrintService p:pss) {
				if (p.getName().toLowerCase().equals(printer.toLowerCase())) {
					ps = p;
					break;
				}
			}
			
			if (ps == null) 
			{
				MyLogger.getLog().info("Servico de impressao nao encontrado:"+printer+". Imprimmindo em impressora default");
				ps = PrintServiceLookup.lookupDefaultPrintService();
			}
			
			DocPrintJob job = ps.createPrintJob();
			
			
			
			job.addPrintJobListener(new MyPrinterListener());
			
			try (FileInputStream fin = new FileInputStream(psfilep)) {
				Doc doc = new SimpleDoc(fin,DocFlavor.INPUT_STREAM.AUTOSENSE,null);
			
				PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
				pras.add(new Copies(1));
			
				job.print(doc, pras);
			}
			
		}catch (Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
		
		
	}

	
	/**
	 * The PDF is read whole into memory and stored on the row in a separate transaction; a null
	 * result from the converter skips the update and leaves the row without a PDF.
	 */
	private void createPDF() {
		try {
			PDFGenerator pdfgen = new PDFGenerator();
			File pdffilep = pdfgen.convertToPDFScript(this.psfilep);
			
			if (pdffilep != null && pdffilep.exists())
			{
				byte[] document = new byte[(int)pdffilep.length()];				
				
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(pdffilep.getAbsolutePath()));
				input.read(document, 0,document.length);
				input.close();
				this.xmldata.setStatus(XMLData.XML_STATUS.IMPRESSO);
				this.xmldata.setPdffile(document);
				EntityTransaction t = this.em.getTransaction();
				t.begin();
				this.daoxmldata.updateEntity(this.xmldata);
				t.commit();
			}
			
		}catch(Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
	}
	
	/**
	 * Fills the row with the id, emission date, CNPJ or CPF of each party, receipt time, RECEBIDO
	 * status and raw XML. A bad date or number is printed and left unset, but a missing invoice,
	 * issuer or recipient throws.
	 */
	private void extractXMLData() throws Exception
	{
		try
		{
			this.xmldata = new XMLData();
			
			this.xmldata.setId(this.nfe.getNFe().getInfNFe().getId());
			// parse reads only the leading yyyy-MM-dd and ignores any trailing text, so a value
			// that also carries a time still parses, to midnight of that day in the default zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try
			{
				Date de = sdf.parse(this.nfe.getNFe().getInfNFe().getIde().getDEmi());
				
				
				this.xmldata.setDataemissao(de);
			}catch(ParseException ex)
			{
				ex.printStackTrace();
			}
			this.xmldata.setCnpjemit(this.nfe.getNFe().getInfNFe().getEmit().getCNPJ());
			// The recipient has either a CNPJ or a CPF; concatenating both turns the absent one
			// into the text null, which replace removes: CNPJ 123 with no CPF gives 123null,
			// stored as 123.
			this.xmldata.setCnpjdest((this.nfe.getNFe().getInfNFe().getDest().getCNPJ()+this.nfe.getNFe().getInfNFe().getDest().getCPF()).replace("null", ""));
			this.xmldata.setDatarec(Calendar.getInstance().getTime());
			this.xmldata.setStatus(XMLData.XML_STATUS.RECEBIDO);
			this.xmldata.setXmlString(this.xmlstring);
			
			try
			{
				this.xmldata.setNumero(Long.parseLong(this.nfe.getNFe().getInfNFe().getIde().getNNF()));
				this.xmldata.setSerie(Long.parseLong(this.nfe.getNFe().getInfNFe().getIde().getSerie()));
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			EntityTransaction t = this.em.getTransaction();
			t.begin();
			// If a row with this id already exists it is updated rather than saved again, so
			// reprocessing a file replaces that invoice's earlier data.
			XMLData exist = this.daoxmldata.findEntity(this.xmldata.getId());
			if (exist == null)
			{
				this.daoxmldata.saveEntity(this.xmldata);
			} else 
			{
				this.daoxmldata.updateEntity(this.xmldata);
			}
			t.commit();
			
			XMLDataEvent event = new XMLDataEvent();
			event.setXmldata(this.xmldata);
			event.setEventid(this.xmldata.getId());
			// The event goes out only after the commit succeeds; a failed commit reaches the catch
			// before any event is sent.
			manager.notifyEvent(event);
			
		}catch(Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			// a failed find or save must not leave the shared EntityManager's transaction open
			if (this.em.getTransaction().isActive())
			{
				this.em.getTransaction().rollback();
			}
			throw e;
		}
	
		
	}

	public XMLData getXmldata() {
		return xmldata;
	}
	
	
	public static void main(String[] args) throws Exception
	{
		
		XMLFileProcessor f = new XMLFileProcessor(new File("/home/jdoe/xml.xml"));
		f.process();
		
	}
	
	
}
