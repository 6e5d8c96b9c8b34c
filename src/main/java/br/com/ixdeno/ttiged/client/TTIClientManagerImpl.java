/*
 * Serves client calls by passing scanning, state changes and callbacks to one VirtualScanner, and
 * persistence to DAOs cached per entity class, all over one shared EntityManager. Construction
 * also schedules a single XMLNFeCollector run five seconds later and starts CheckCanhotoJob with
 * the factory. Events reach registered listeners through notifyEvent, which drops any listener
 * whose call throws. genericCall acts on whichever keys its map holds, running the matching
 * branches in a fixed order. downloadFile tries the image, PDF and XML forms by key, moving to the
 * next key when one yields nothing.
 */
package br.com.ixdeno.ttiged.client;

import br.com.ixdeno.sefaz.listeners.TTIEventListener;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;
import br.com.ixdeno.ttiged.client.virtualscanner.VirtualScanner;
import br.com.ixdeno.ttiged.client.virtualscanner.states.ProcessDocumentContext;
import br.com.ixdeno.ttiged.client.virtualscanner.states.ScannerState;
import br.com.ixdeno.ttiged.jobs.CheckCanhotoJob;
import br.com.ixdeno.ttiged.listener.callbacks.AddCanhotoInfoCallbackHandler;
import br.com.ixdeno.ttiged.listener.events.ResultProcessEvent;
import br.com.ixdeno.ttiged.persistence.CompanyInfo;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.persistence.XMLData;
import br.com.ixdeno.ttiged.util.FolderCreator;
import br.com.ixdeno.ttiged.xmlcollector.PDFPSPrinterController;
import br.com.ixdeno.ttiged.xmlcollector.XMLNFeCollector;
import br.com.ixdeno.ttiocr.engine.CanhotoProcessImage;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

public class TTIClientManagerImpl implements TTIClientManager {

	/**
	 * One scanner serves every call; it is built in the constructor and given a reference back to
	 * this manager.
	 */
	private VirtualScanner virtualscanner;
	private User owneruser;
	
	/**
	 * Listeners that receive events; notifyEvent loops over a copy and removes failing entries
	 * afterwards.
	 */
	private Vector<TTIEventListener> listeners;
	/**
	 * DAO cache keyed by exact class and filled lazily by getDAO, so each DAO is built over the
	 * same em.
	 */
	private Hashtable<Class,DAO> daos;
	@SuppressWarnings("unused")
	private Hashtable<Object,Object> uiprops;

	private EntityManager em;
	/**
	 * Only handed to the collector and CheckCanhotoJob; the DAOs use em instead.
	 */
	private EntityManagerFactory emfact;

	
	public TTIClientManagerImpl(EntityManager em,EntityManagerFactory emfact){
		
		this.em=em;
		this.emfact=emfact;
		daos=new Hashtable<Class,DAO>();

		listeners = new Vector<TTIEventListener>();
		virtualscanner = new VirtualScanner(this);
		
		XMLNFeCollector coletortasks = new XMLNFeCollector(this,this.emfact);
		Timer timer = new Timer();
		// Runs the collector once, 5000 ms after construction, on the timer's own thread rather
		// than the caller's.
		timer.schedule(coletortasks, 5000L);
		
		CheckCanhotoJob.startup(this.emfact);
		
	}

	
	/**
	 * Returns the cached DAO, creating it through DaoFactory on first use; since persistEntity
	 * keys on the runtime class, a subclass instance gets its own DAO.
	 */
	private DAO getDAO(Class classs){
		
		DAO dao = daos.get(classs);
		
		if(dao==null){
			dao = DaoFactory.createDAO(classs,em);
			daos.put(classs,dao);
		}
		
		return dao;

	}
	

	@Override
	public void process(User user, byte[] imagebytes, String jobid,Hashtable<String,Object> props) throws Exception {

		virtualscanner.processDocument(user, imagebytes, jobid,props);
		
	}

	
	/**
	 * Duplicates are not checked, so a listener added twice receives each event twice.
	 */
	public void addListener(TTIEventListener lis) throws RemoteException {
		
		MyLogger.getLog().info("listener registered: " + lis.toString());
		listeners.add(lis);

	}


	@Override
	public void notifyEvent(TTIEvent event) throws RemoteException {
		
		//tem algum dos listener lancando exception
		//que nao esteja conectado mais?
		MyLogger.getLog().info("event received: " + event.toString());

		Vector<TTIEventListener> toremove = new Vector<TTIEventListener>();
		
		// a copy, so that a listener may be added while the others get the event
		for(TTIEventListener lis:new Vector<TTIEventListener>(listeners)){
			try{
				lis.processEvent(event);
			}catch(Exception e){
				MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
				// Any exception, not only RemoteException, marks the listener for removal after
				// the loop.
				toremove.add(lis);
			}
		}
		
		// Vector.remove drops the first match only, so a listener registered twice keeps one
		// registration after failing.
		for(TTIEventListener lis:toremove)
			listeners.remove(lis);

		
	}


	@Override
	public void restartVirtualScanner() throws Exception {
		virtualscanner.restart();
	}



	/**
	 * Chooses insert or update by looking the id up first: a null lookup means saveEntity,
	 * otherwise updateEntity; the DAO is then flushed, and the id must be a key for the entity's
	 * own class.
	 */
	@Override
	public void persistEntity(Object id, Object entity) throws Exception {
		
		DAO dao = getDAO(entity.getClass());
		Object exists = dao.findEntity(id);
		
		if(exists==null)
			dao.saveEntity(entity);
		else
			dao.updateEntity(entity);
		
		dao.flush();
		
	}

	
	@Override
	public void deleteEntity(Object entity,Class classs) throws Exception {
		
		// Only CompanyInfo is handled; for any other object, and whatever classs is, nothing
		// happens. The instance found by id is removed rather than the argument, and a missing row
		// is skipped.
		if(entity instanceof CompanyInfo){
			
			CompanyInfo company = (CompanyInfo)entity;
			DAO dao = getDAO(entity.getClass());
			Object ent = dao.findEntity(company.getId());
			
			if(ent!=null)
				dao.removeEntity(ent);
			
			dao.flush();
			
		}
		
		
	}


	@Override
	public Object findEntity(Object id, Class classs) throws Exception {
		
		DAO dao = getDAO(classs);
		return dao.findEntity(id);
		
	}


	@SuppressWarnings("rawtypes")
	@Override
	public List findEntities(String query,Class classs,Hashtable<String,Object> props) throws Exception {

		DAO dao = getDAO(classs);
		
		dao.clean(); //garantir pagina em branco para query
		
		Query q = null;

		// For example, native SELECT * FROM t becomes SELECT * FROM t, run as SQL and mapped to
		// classs; any other text goes to the DAO's query builder.
		if(query.startsWith("native")){
			query = query.substring("native".length()).trim();
			q = em.createNativeQuery(query,classs);
		}else{
			q = dao.createQuery(query);
		}
		

		if(props!=null){
			for(String paramname:props.keySet()){
				// Parameters whose value is null are left unbound instead of being set to null.
				if(props.get(paramname)!=null)
					q.setParameter(paramname,props.get(paramname));
			}
		}
		
		//retornar lista resultante
		return q.getResultList();
		
	}

	
	@Override
	public void setState(ProcessDocumentContext context, Class<? extends ScannerState> stateclass) throws Exception {
		virtualscanner.setState(context,stateclass);	
	}


	@Override
	public void setProps(Hashtable<String, Object> params) throws Exception {
		virtualscanner.setProps(params);
	}
	
	
	@SuppressWarnings("resource")
	@Override
	public byte[] downloadFile(String nativeid,Hashtable<String,Object> props) throws Exception {
		
		// The keys are checked in the order image, pdf, xml, and a later one is tried only when an
		// earlier branch returned nothing; with null props or no match the result is null.
		if(props!=null && props.containsKey("image")){
			
			try{
				DAO daonative = getDAO(NativeDocument.class);
				daonative.clean();
				NativeDocument nativedocument = (NativeDocument)daonative.findEntity(nativeid);
				//download natural dir da imagem, nem e necessario falar
				//ela ja esta persistido, o proprio entity manager deve carregar
				//o objeto grande
				if(nativedocument!=null){

					//fazer force para forcar o no caso de nativedoc nao devolver o conteudo
					daonative.reLoadEntity(nativedocument);
					
					return nativedocument.getSourcestream();
					
				}
				
			}catch(Exception e){
				// A lookup failure is logged and falls through to the pdf and xml checks.
				MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			}
			
			MyLogger.getLog().info("********************* problems loading native document: " + nativeid);
			
		}

		if(props!=null && props.containsKey("pdf")){
			
			//PDF e sempre recriado a partir do XML
			
			DAO daoxml = getDAO(XMLData.class);
			XMLData xmldata = (XMLData)daoxml.findEntity(nativeid);
			
			if(xmldata!=null){
				
				// PDF em DISCO
				PDFPSPrinterController gen = new PDFPSPrinterController(xmldata,(Boolean)props.get("duplex"));
				gen.process();
				File pdffilep = gen.getPdffilep();
				
				if(pdffilep!=null && pdffilep.exists()){
					
					// The buffer is sized from the file length cast to int.
					byte[] document = new byte[(int)pdffilep.length()];
					BufferedInputStream input = new BufferedInputStream(new FileInputStream(pdffilep.getAbsolutePath()));
					input.read(document, 0, document.length);
					input.close();
					
					return document;
					
				}
				
			}
			
		}
		
		if(props!=null && props.containsKey("xml")){
			
			DAO daoxml = getDAO(XMLData.class);
			XMLData xmldata = (XMLData)daoxml.findEntity(nativeid);
			
			if(xmldata!=null)
				return xmldata.getXmlString().getBytes(StandardCharsets.UTF_8);
						
		}
		
		return null;
		
	}


	@Override
	public Hashtable<String, Object> getProps() throws Exception {
		return virtualscanner.getParams();
	}


	@Override
	public void setupUIStatusProps(Hashtable<Object, Object> props) throws Exception {
		uiprops = props;
	}


	@Override
	public void setupOwnerUser(User user) throws Exception {
		this.owneruser = user;
	}


	@Override
	public void executeCallback(String eventid, Hashtable<String, Object> params) throws Exception {
		virtualscanner.executeCallback(eventid,params);
	}


	@Override
	public void createFolderFiles(String folderid) throws Exception {
		virtualscanner.createFolderFiles(folderid);
	}


	/**
	 * Every branch whose key is present runs, in this order: scannerprops, deletefolder,
	 * rotateleft, rotaterigth, printer, cias, ocr, updatedocinfo. Only cias returns a table; every
	 * other path returns null.
	 */
	@SuppressWarnings("resource")
	@Override
	public Hashtable<String, Object> genericCall(Hashtable<String, Object> params) throws Exception {
		

		if(params.containsKey("scannerprops")){
			// The whole params map is passed to the scanner, not just the scannerprops value.
			virtualscanner.setProps(params);
		}
		
		if(params.containsKey("deletefolder")){
			FolderCreator creator = new FolderCreator(this);
			creator.deleteFolder((FolderInfo)params.get("deletefolder"));
		}

		if(params.containsKey("rotateleft")){

			// The rotated image replaces the stored bytes and is saved through persistEntity; any
			// failure, including a document that is not found, is logged and the call goes on.
			try{
				
				String nativedocid = (String)params.get("rotateleft");
				NativeDocument nativedoc = (NativeDocument)this.findEntity(nativedocid,NativeDocument.class);
				
				ImageUtil imageutil = new ImageUtil();
				
				BufferedImage image = imageutil.loadImage(nativedoc.getSourcestream());
				BufferedImage imagerotated = imageutil.rotateImageLeft(image);
				
				nativedoc.setSourcestream(imageutil.writeImage(imagerotated));
				
				this.persistEntity(nativedoc.getId(),nativedoc);
				
			}catch(Exception e){
				MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			}
			
		}

		
		// Callers must send the key rotaterigth exactly as spelled here.
		if(params.containsKey("rotaterigth")){
			
			try{
				
				String nativedocid = (String)params.get("rotaterigth");
				NativeDocument nativedoc = (NativeDocument)this.findEntity(nativedocid,NativeDocument.class);
				
				ImageUtil imageutil = new ImageUtil();
				
				BufferedImage image = imageutil.loadImage(nativedoc.getSourcestream());
				BufferedImage imagerotated = imageutil.rotateImageRigth(image);
				
				nativedoc.setSourcestream(imageutil.writeImage(imagerotated));
				this.persistEntity(nativedoc.getId(),nativedoc);
				
			}catch(Exception e){
				MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			}
			
		}

		
		if(params.containsKey("printer")){
			
			//imprimir DOCUMENTO na impresora CONFIGURADA
			
			DAO daoxml = getDAO(XMLData.class);
			// The document id comes from the separate id key, while the printer value is the
			// printer name; the PDF is rebuilt from the XML on every print.
			String nativeid = params.get("id").toString();
			XMLData xmldata = (XMLData)daoxml.findEntity(nativeid);
			
			if(xmldata!=null){
				
				PDFPSPrinterController gen = new PDFPSPrinterController(xmldata,(Boolean)params.get("duplex"));
				gen.process();
				gen.print(params.get("printer").toString());
				
			}
			
		}

		
		//PREPARAR modelo de aparencia PDF para UI M-Select Model
		if(params.containsKey("cias")){
			
			Hashtable<String,Object> response = new Hashtable<String,Object>();
			
			// Copies every key of the cias bundle into the response and returns at once, so when
			// cias is present the ocr and updatedocinfo branches never run.
			ResourceBundle bundle = ResourceBundle.getBundle("cias");
			
			Enumeration<String> keys = bundle.getKeys();
			
			while(keys.hasMoreElements()){
				
				String key = keys.nextElement();
				response.put(key,bundle.getObject(key));
				
			}
			
			return response;
			
		}
		
		if(params.containsKey("ocr")){
			
			String nativedocid = params.get("ocr").toString();
			NativeDocument nativedocument = (NativeDocument)findEntity(nativedocid,NativeDocument.class);
			Hashtable<String,Object> results = new Hashtable<String,Object>();
			
			//realizar OCR
			try{
				
				// Any Exception or Error from OCR is swallowed, leaving results as the empty
				// table, so the finally block still builds and sends the event.
				CanhotoProcessImage process = new CanhotoProcessImage(nativedocument.getSourcestream(),null);
				results = process.getResults();
				
			}catch(Exception e){
				
			}catch(Throwable e){
				
			}finally{
				
				// Normalises the note number: with no canhotoid the field becomes REQUERIDO;
				// otherwise canhotoid's text is used unless OCR already set the field. For
				// example, {canhotoid=123} becomes {Numero Nota Fiscal=123}.
				Object nnf = results.get("canhotoid");
				
				if(nnf==null)
					results.put("Numero Nota Fiscal","REQUERIDO");
				else if(!results.containsKey("Numero Nota Fiscal"))
					results.put("Numero Nota Fiscal",nnf.toString());
				
				results.remove("canhotoid");
				
				//emitir evento imediatamente
				//com o id do documento como
				//primeira propriedade deste 
				//evento para orientar o 
				//tratador de eventos
				//associar o tratador do evento
				//de acordo com o evendid gerado
				//que e definido apos a geracao do 
				//evento
				
				ResultProcessEvent resultevent = new ResultProcessEvent();
				// A random event id links this event to the callback handler registered below
				// under the same id.
				resultevent.setEventid(UUID.randomUUID().toString());
				resultevent.setImageid(nativedocument.getId());
				resultevent.setKeysmap(results);
				resultevent.setMessage("isolated ocr");
				
				// The event goes out through notifyEvent to every listener before the handler is
				// registered.
				notifyEvent(resultevent);
				
				//registrar o handler dos canhotos
				//no contexto... perigo state estar fora de sincronia
				//REVER!!!!
				ProcessDocumentContext context = virtualscanner.getCurrentContext();
				context.getCallbackmanager().registerHandler(resultevent.getEventid(),new AddCanhotoInfoCallbackHandler(context,null,nativedocument.getId()));
				
			}
		
		}

		
		if(params.containsKey("updatedocinfo")){
			
			DocumentInfo docinfo = (DocumentInfo)params.get("updatedocinfo");
			
			// number must be a Long; an Integer there makes the cast throw ClassCastException.
			Long number = (Long)params.get("number");
			
			docinfo.setNumber(number);
			docinfo.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);

			// The document gets number and PROCESSADO status, and the number is stored under
			// canhotoid in its OCR keys.
			Hashtable<String,Object> ocrkeys = docinfo.getOcrkeys();
			ocrkeys.put("canhotoid",number);
			docinfo.setOcrkeys(ocrkeys);
			
			persistEntity(docinfo.getId(),docinfo);
			
			FolderInfo folder = docinfo.getFolder();
			// The folder becomes PROCESSADO only when none of its documents is NAO_PROCESSADO;
			// with three documents, one still NAO_PROCESSADO, the folder is set to NAO_PROCESSADO.
			boolean someincomplete = false;
			
			for(DocumentInfo doc:folder.getDocuments())
				if(doc.getStatus().equals(DocumentInfo.DOC_STATUS.NAO_PROCESSADO)){
					someincomplete=true;
					break;
				}
			
			if(!someincomplete)
				folder.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
			else
				folder.setStatus(DocumentInfo.DOC_STATUS.NAO_PROCESSADO);
			
			persistEntity(folder.getId(),folder);
			
			FolderCreator foldercreator = new FolderCreator(this);
			// The final folder files are built only after both the document and the folder have
			// been persisted.
			foldercreator.createFolderFilesFinal(folder);
			
		}
		
		
		return null;
		
	}


	@Override
	public EntityManager getEntityManager() throws Exception {
		// Returns the same instance that the cached DAOs use, not a new one.
		return em;
	}

	
	
}
