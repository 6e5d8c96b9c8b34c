/*
 * Handles the call that follows a canhoto image. A call without image bytes carries the typed
 * canhoto number in props; it becomes a CANHOTO document on the pending image, and the flow
 * returns to AddCanhotoState. A call with a new image instead skips the pending one and lets
 * AddCanhotoState process the new image.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.util.IDGenerator;

import java.util.Calendar;
import java.util.Hashtable;

public class WaitingCanhotoInfoState extends ScannerState{

	private TTIClientManager manager;
	
	public WaitingCanhotoInfoState(ProcessDocumentContext context) {
		super(context);
		this.manager = context.getManager();
	}

	@Override
	public Hashtable<String,Object> process(User user, byte[] imagebytes, String jobid,
			 Hashtable<String,Object> props) throws Exception {
		
		if(imagebytes == null){
			
			Object nnf = props.get("canhotoid");
			
			MyLogger.getLog().info("checkcanhotos: "+context.isCheckcanhotos());
			
			  // without a canhotoid the document is stored NAO_PROCESSADO below
			  if(context.isCheckcanhotos() && nnf != null) {
				  // With checkcanhotos on, the number must appear in the OCR keys of the folder's
				  // conhecimento; otherwise the call throws before anything is stored.
				  if( ! context.haveRegisterCanhoto(nnf.toString())  )
					  throw new Exception("Numero de Canhoto n\u00c3\u00a3o registrado: "+nnf );
				  
			  }
			
			FolderInfo folder = context.getFolder();
			
			NativeDocument lastnativedocument = context.getLastnativedocument();
			
			DocumentInfo docinfo = new DocumentInfo();
			if(nnf != null){
				docinfo.setConhecimentoid(nnf.toString());
				docinfo.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
			}else{
				docinfo.setConhecimentoid(null);
				docinfo.setStatus(DocumentInfo.DOC_STATUS.NAO_PROCESSADO);
			}
			
			docinfo.setId(IDGenerator.createID());
			docinfo.setCreateddate(Calendar.getInstance().getTime());
			// Requires the context's last native document; that reference is cleared once the
			// document is saved.
			docinfo.setIdnativedocument(lastnativedocument.getId());
			docinfo.setFolder(folder);
			docinfo.setDoctype(DocumentInfo.DOC_TYPE.CANHOTO);
			docinfo.setOcrkeys(props);
			
			folder.addDocument(docinfo);
			
			this.manager.persistEntity(folder.getId(), folder);
			this.manager.persistEntity(docinfo.getId(), docinfo);
			
			context.setLastnativedocument(null);
			context.setState( new AddCanhotoState(context));
				
		}else{
			if(imagebytes != null){
				

				// The pending image gets no DocumentInfo on this path.
				context.setLastnativedocument(null);
				context.setState( new AddCanhotoState(context));
				
				context.getState().process(user, imagebytes, jobid, props);
				
			}
		}
		return null;
	}
	
	

}
