/*
 * Reopens a stored folder for more canhotos: it loads the folder named by the folderid prop,
 * detaches and re-persists each of its documents, and registers a canhoto callback for each one
 * keyed by its native document id. It then empties the folder and makes it current under
 * AddCanhotoState.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.listener.callbacks.AddCanhotoInfoCallbackHandler;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.User;

import java.util.Hashtable;
import java.util.Set;

public class EditFolderState extends ScannerState {
	
	protected TTIClientManager manager;
	
	public EditFolderState(ProcessDocumentContext context) {
		super(context);
		this.manager = context.getManager();
	}

	@Override
	public Hashtable<String, Object> process(User user, byte[] imagebytes,
			String jobid, Hashtable<String, Object> props) throws Exception {
		
		String folderid = null;
		
		if(props.containsKey("folderid")){
			folderid = props.get("folderid").toString();
		}
		
		FolderInfo folder = (FolderInfo) manager.findEntity(folderid, FolderInfo.class);
		
		Set<DocumentInfo> docs = folder.getDocuments();

		for (DocumentInfo doc : docs) {
			// Each document is reloaded by id and saved with no folder, so it no longer belongs to
			// this folder in the store.
			doc = (DocumentInfo) manager.findEntity(doc.getId(), DocumentInfo.class);
			doc.setFolder(null);
			manager.persistEntity(doc.getId(), doc);
			
			context.getCallbackmanager().registerHandler(doc.getIdnativedocument(),
					new AddCanhotoInfoCallbackHandler(context,doc, doc.getIdnativedocument()));
		}
		docs.clear();
		context.setFolder(folder);
		
		context.setState(new AddCanhotoState(context));
		
		return null;
	}

}
