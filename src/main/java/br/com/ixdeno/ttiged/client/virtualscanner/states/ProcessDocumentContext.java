/*
 * Holds the shared state of one scanning session: the open folder, the document and native images
 * being handled, option flags, and the current ScannerState that each state replaces to move the
 * flow on. States read the folder and manager from here. They call setCurrentnativedocument and
 * setState so listeners receive ImageReceivedEvent and StatusVirtualScannerEvent notices, and they
 * use exist and haveRegisterCanhoto to look up stored conhecimentos. Only the non-transient fields
 * survive serialization.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.listener.EventCallBackManager;
import br.com.ixdeno.ttiged.listener.events.ImageReceivedEvent;
import br.com.ixdeno.ttiged.listener.events.StatusVirtualScannerEvent;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.util.IDGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class ProcessDocumentContext implements Serializable{
	
	
	private  FolderInfo folder;
	private  DocumentInfo currentdoc;
	/**
	 * The image whose typed-in details are still awaited; the waiting states attach the new
	 * document to its id.
	 */
	private  NativeDocument lastnativedocument;
	private  NativeDocument currentnativedocument;
	private  boolean recursiveimages = true;
	private  boolean checkcanhotos = false;
	private boolean autonumeration;
	private boolean onlycanhoto;
	/**
	 * Starts at 1 in both constructors and is set back to 1 when SimpleAddState creates a folder.
	 */
	private long counter;
	/**
	 * Java deserialization neither restores transient fields nor runs these field initializers, so
	 * mode, state, manager and callbackmanager come back null.
	 */
	transient MODE_SCANNER mode = MODE_SCANNER.SYNC;
	public enum MODE_SCANNER{
		SYNC,
		ASYNC
	}
	private transient ScannerState state;

	

	private transient TTIClientManager manager;
	private transient EventCallBackManager callbackmanager;
	
	
	/**
	 * Both constructors create a fresh EventCallBackManager; the no-argument one leaves manager
	 * null until setManager is called, and until then exist finds nothing and no events reach
	 * listeners.
	 */
	public ProcessDocumentContext(TTIClientManager manager){
		this.manager = manager;
		callbackmanager = new EventCallBackManager();
		this.counter = 1;
	}
	
	public ProcessDocumentContext() {
		callbackmanager = new EventCallBackManager();
		this.counter = 1;
	}

	public boolean haveRegisterCanhoto(String nnf) {
		 MyLogger.getLog().info("haveRegisterCanhoto canhoto:"+nnf);
		 boolean toReturn = false;
		 Set<DocumentInfo> documents = folder.getDocuments();
		 // only the first CONHECIMENTO document of the folder is checked
		 for(DocumentInfo doc: documents){
			 if(DocumentInfo.DOC_TYPE.CONHECIMENTO.equals(doc.getDoctype()) ){
				 Hashtable<String, Object> ocrkeys = doc.getOcrkeys();
				 if(ocrkeys == null){
					 return false;					 
				 }
				 MyLogger.getLog().info("ocr keys:"+ocrkeys.toString());
				 return ocrkeys.values().contains(nnf);
			 }			 
		 }
		return toReturn;
	}
	
	
/**
 * Reads the conhecimentoid entry of an OCR result map; null when the key is missing.
 */
public Object createFolderId(Hashtable<String,Object> results) {
		
		return results.get("conhecimentoid");
	}

/**
 * Reads the nnf entry of the same map; null when the key is missing.
 */
public Object createImageId(Hashtable<String,Object> results) {
	
	return results.get("nnf");
}

/**
 * Returns the first DocumentInfo whose conhecimentoid matches, or null when none matches or the
 * query throws; the exception is only printed.
 */
public DocumentInfo exist(String conhecimentoid){
		List<DocumentInfo> result = null;
		try {
			 // quotes are doubled so the value cannot end the query literal
			 String escapedid = String.valueOf(conhecimentoid).replace("'", "''");
			 result = this.manager.findEntities("SELECT d FROM DocumentInfo as d WHERE d.conhecimentoid = '"+escapedid+"'", DocumentInfo.class, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(result == null || result.size() < 1)
			return null;
		
		
		return result.get(0);
	
}

	public  FolderInfo getFolder() {
		return folder;
	}


	public  void setFolder(FolderInfo folder) {
		this.folder = folder;
	}


	public  ScannerState getState() {
		
		
		return state;
	}


	/**
	 * Publishes a StatusVirtualScannerEvent before storing the state. The event names the new
	 * state's class, carries the current image id, puts the document and last image ids in props,
	 * and uses the folder id as its message. Every failure while building or sending the event is
	 * caught, so the state is assigned in all cases, even a null one.
	 */
	public  void setState(ScannerState state) {
		
		try {
			MyLogger.getLog().info("%%%%%%%%%%%%%%%%%% setting state:"+state.getClass().toString());
			StatusVirtualScannerEvent event = new StatusVirtualScannerEvent();
			event.setCurrentStatus(state.getClass().getName());
			event.setTime(Calendar.getInstance().getTime());
			if(this.currentnativedocument != null)
				event.setImageid(this.currentnativedocument .getId());
			event.setEventid(IDGenerator.createID());
			Hashtable<String,Object> props = new Hashtable<String,Object>();
			props.put("class", state.getClass());
			if(this.currentdoc != null)
				props.put("documentid", this.currentdoc.getId());
			if(this.lastnativedocument != null)
				props.put("lastnativedocumentid", this.lastnativedocument.getId());
			if(this.folder != null){
				event.setMessage(this.folder.getId());
			}
			
			event.setProps(props);
			
			try {
				manager.notifyEvent(event);
			} catch (Exception e) {
			}
			
			
			
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e );
		}
		this.state = state;
	}


	public TTIClientManager getManager() {
		return manager;
	}


	public  void setManager(TTIClientManager manager) {
		this.manager = manager;
	}


	public  NativeDocument getLastnativedocument() {
		return lastnativedocument;
	}


	public  void setLastnativedocument(NativeDocument lastnativedocument) {
		
		this.lastnativedocument = lastnativedocument;
	}


	public  DocumentInfo getCurrentdoc() {
		return currentdoc;
	}


	public  void setCurrentdoc(DocumentInfo currentdoc) {
		this.currentdoc = currentdoc;
	}


	public  NativeDocument getCurrentnativedocument() {
		return currentnativedocument;
	}

	
	/**
	 * Writes the image bytes to a temporary .jpg file and sends an ImageReceivedEvent with its
	 * absolute path so a client listener can show it. If writing fails the event carries a null
	 * path; a failed notification is logged and the image is still made current.
	 */
	public  void setCurrentnativedocument(
			NativeDocument currentnativedocument) {
		String imagepath = null;
		try {
			
			 File tmpimage = File.createTempFile("ttiimage",".jpg");
			 try (FileOutputStream fos = new FileOutputStream(tmpimage)) {
				 fos.write(currentnativedocument.getSourcestream());
			 }
			 imagepath = tmpimage.getAbsolutePath();
			
		} catch (Exception e) {
			
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e );
		}
		
		try {
			ImageReceivedEvent event = new ImageReceivedEvent();
			event.setImageid( currentnativedocument.getId());
			event.setImagepath(imagepath);
			this.manager.notifyEvent(event);//avisa o client listener
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e );
		}
		
		this.currentnativedocument = currentnativedocument;
	}


	public  boolean isRecursiveimages() {
		return recursiveimages;
	}


	public  void setRecursiveimages(boolean recursiveimages) {
		this.recursiveimages = recursiveimages;
	}


	public  boolean isCheckcanhotos() {
		return checkcanhotos;
	}


	public  void setCheckcanhotos(boolean checkcanhotos) {
		this.checkcanhotos = checkcanhotos;
	}

	public EventCallBackManager getCallbackmanager() {
		return callbackmanager;
	}

	public void setCallbackmanager(EventCallBackManager callbackmanager) {
		this.callbackmanager = callbackmanager;
	}

	public MODE_SCANNER getMode() {
		return mode;
	}

	public void setMode(MODE_SCANNER mode) {
		this.mode = mode;
	}

	public boolean isAutonumeration() {
		return autonumeration;
	}

	public void setAutonumeration(boolean autonumeration) {
		this.autonumeration = autonumeration;
	}

	public boolean isOnlycanhoto() {
		return onlycanhoto;
	}

	public void setOnlycanhoto(boolean onlycanhoto) {
		this.onlycanhoto = onlycanhoto;
	}

	public long getCounter() {
		return counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}
	
}
