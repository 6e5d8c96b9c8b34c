/*
 * Runs a simpler scanning flow in which the props entry action picks what one process call does:
 * start a new folder, add an image as a CANHOTO document, drop an image from the folder, or write
 * the folder files. Each added image is stored as a NativeDocument, run through
 * CanhotoProcessImage and kept with its OCR results as ocrkeys. The context carries the folder
 * between calls, so CREATE_FOLDER has to come before ADD_IMAGE, REMOVE_IMAGE or CLOSE_FOLDER.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.listener.callbacks.AddCanhotoInfoCallbackHandler;
import br.com.ixdeno.ttiged.listener.events.ResultProcessEvent;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.util.FolderCreator;
import br.com.ixdeno.ttiged.util.IDGenerator;
import br.com.ixdeno.ttiocr.engine.CanhotoProcessImage;
import br.com.ixdeno.ttiocr.tools.NumerationController;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;

public class SimpleAddState extends ScannerState{

	
	public enum ACTION{
		CREATE_FOLDER,
		ADD_IMAGE,
		SCANNER_IMAGE,
		REMOVE_IMAGE,
		CLOSE_FOLDER,
		SETUP_IMAGE_INFO
	}
	
	private TTIClientManager manager;
	private FolderCreator foldercreator;
	
	public SimpleAddState(ProcessDocumentContext context) {
		super(context);
		this.manager = context.getManager();
		foldercreator = new FolderCreator(this.manager);
	}

	@Override
	public Hashtable<String, Object> process(User user, byte[] imagebytes,
			String jobid, Hashtable<String, Object> props) throws Exception {

		ACTION action = null;
		// The action text must match an ACTION constant exactly; valueOf throws
		// IllegalArgumentException for any other text.
		if(props.containsKey("action"))
			action = ACTION.valueOf( props.get("action").toString() );
		
		switch (action) {
		case CREATE_FOLDER:

			FolderInfo newfolder = new FolderInfo();
			newfolder.setCreateddate( Calendar.getInstance().getTime() );
			newfolder.setId( IDGenerator.createID() );
			// The counter restarts at 1 with each new folder.
			context.setCounter(1);
			context.setFolder(newfolder);
			break;
			
		case ADD_IMAGE:	
			
			//Obtem o NativeDocument
			NativeDocument nativedoc = new NativeDocument();
			nativedoc.setId(UUID.randomUUID().toString());
			nativedoc.setSourcestream(imagebytes);
			manager.persistEntity(nativedoc.getId(), nativedoc);
			
			
			// Set before OCR runs, so the listener gets the image file even when processing fails
			// afterwards.
			context.setCurrentnativedocument(nativedoc);
			
			//processa a imagem
			CanhotoProcessImage process = new CanhotoProcessImage(imagebytes, null);
			
			Hashtable<String,Object> res = process.getResults();
			
			FolderInfo folder = context.getFolder();
			
			DocumentInfo docinfo = new DocumentInfo();
			docinfo.setId( IDGenerator.createID() );			
			// The document number comes from NumerationController's image sequence, not from the
			// context counter.
			docinfo.setNumber( NumerationController.getInstance(this.manager).nextImageSequence() );
			docinfo.setCreateddate(Calendar.getInstance().getTime());
			docinfo.setIdnativedocument(nativedoc.getId());
			docinfo.setFolder(folder);
			docinfo.setDoctype(DocumentInfo.DOC_TYPE.CANHOTO);
			docinfo.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
			docinfo.setOcrkeys(res);
			folder.addDocument(docinfo);
			
			// The folder is persisted first, then the document, in the same order the waiting
			// states use.
			this.manager.persistEntity(folder.getId(), folder);
			this.manager.persistEntity(docinfo.getId(), docinfo);
			
			
			// isRecognized returns true for every map, so each added image is marked RECOGNIZED
			// and saved again. The other branch asks the client for the missing keys through an
			// AddCanhotoInfoCallbackHandler registered under the event id.
			if( isRecognized(res) ){
				
				docinfo.setStatus(DocumentInfo.DOC_STATUS.RECOGNIZED);
				
				this.manager.persistEntity(docinfo.getId(), docinfo);
								
			}else{
				
				ResultProcessEvent resultevent = new ResultProcessEvent();
				resultevent.setEventid(UUID.randomUUID().toString());
				resultevent.setImageid(nativedoc.getId());
				resultevent.setKeysmap(res);
				resultevent.setMessage(context.getState().toString());
				context.getCallbackmanager().registerHandler(resultevent.getEventid(),  new AddCanhotoInfoCallbackHandler(context, null, nativedoc.getId()) );
				
				manager.notifyEvent(resultevent);
				
			}
			
			
	
			break;
		case REMOVE_IMAGE:
			
			//remover a imagem(docinfo) da pasta (myfolder)
			
			String nativeid = props.get("nativeid").toString();
			
			FolderInfo toretrievefolder = context.getFolder();
			Set<DocumentInfo> docs = toretrievefolder.getDocuments();
			DocumentInfo removedinfo = null;
			// With no break, if several documents point to the same native image, the last one
			// iterated is the one removed.
			for(DocumentInfo d: docs){
				if( d.getIdnativedocument().equals(nativeid) )
						removedinfo = d;
			}
			
			docs.remove(removedinfo);
			
			// The document is detached and persisted on its own, so it is saved with no folder.
			removedinfo.setFolder(null);
			
			this.manager.persistEntity(removedinfo.getId(), removedinfo);
			this.manager.persistEntity(toretrievefolder.getId(), toretrievefolder);
			
			foldercreator.createFolderFilesFinal(context.getFolder());
			
			break;
		case CLOSE_FOLDER:
			//criar entrada no pacote
			
			FolderInfo lastfolder = context.getFolder();
			foldercreator.createFolderFilesFinal(lastfolder);

			
			
			break;
		case SCANNER_IMAGE:
			
			break;
		case SETUP_IMAGE_INFO: 
			break;			
		default:
			break;
		}
		
		return null;
	}


	private boolean isRecognized(Hashtable<String, Object> res) {
		
		return true;
	}

}
