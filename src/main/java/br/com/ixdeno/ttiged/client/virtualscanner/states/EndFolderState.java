/*
 * Closes the context's current folder once: it stamps the update time, takes a folder number from
 * NumerationController if none is set, sets the folder status from its documents, persists the
 * folder and has FolderCreator write the final folder files. The instance rejects every later
 * call, so closing another folder needs a new state object.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.util.FolderCreator;
import br.com.ixdeno.ttiocr.tools.NumerationController;

import java.util.Calendar;
import java.util.Hashtable;

public class EndFolderState extends ScannerState {

	private TTIClientManager manager;
	private FolderCreator foldercreator;
	/**
	 * Set after the first close and never reset, so each instance closes at most one folder.
	 */
	private boolean wascalled;
	
	public EndFolderState(ProcessDocumentContext context) {
		super(context);
		this.manager = context.getManager();
		foldercreator = new FolderCreator(this.manager);
		this.wascalled = false;
	}

	@Override
	public Hashtable<String, Object> process(User user, byte[] imagebytes, String jobid,
			Hashtable<String,Object> props) throws Exception {
		
		if(this.wascalled)
			throw new Exception("Folder ja salvo, eh necessario criar outro folder");
		
		FolderInfo folder = context.getFolder();
		folder.setUpdatedate(Calendar.getInstance().getTime());
		
		// Zero means unnumbered; a folder that already has a number keeps it.
		if(folder.getNumber() == 0)
			folder.setNumber( NumerationController.getInstance(context.getManager()).nextFolderSequence() );
		
		MyLogger.getLog().info("######################################  EndFolderState documents:"+folder.getDocuments().toString());
		
		boolean someincomplete = false;
		
		for(DocumentInfo doc: folder.getDocuments()){

			if( doc.getStatus().equals(DocumentInfo.DOC_STATUS.NAO_PROCESSADO)    ){
				someincomplete = true;
				break;
			}
			
		}

		// One NAO_PROCESSADO document is enough to mark the whole folder NAO_PROCESSADO; an empty
		// folder ends up PROCESSADO.
		if(someincomplete == false){
			folder.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
		}else{
			folder.setStatus(DocumentInfo.DOC_STATUS.NAO_PROCESSADO);
		}
        
		manager.persistEntity(folder.getId(), folder);
		foldercreator.createFolderFilesFinal(folder);
		
		this.wascalled = true;
		
		return null;
	}

}
