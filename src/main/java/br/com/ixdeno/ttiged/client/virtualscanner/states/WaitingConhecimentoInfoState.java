/*
 * Handles the call that follows a conhecimento image. A call without image bytes carries the typed
 * conhecimentoid in props; it either creates a CONHECIMENTO document on the pending image or
 * updates the stored document with that id, then moves on to AddCanhotoState. A call with a new
 * image switches to AddConhecimentoState and hands it the image.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.util.IDGenerator;

import java.util.Calendar;
import java.util.Hashtable;

public class WaitingConhecimentoInfoState extends ScannerState{

	private TTIClientManager manager;
	
	public WaitingConhecimentoInfoState(ProcessDocumentContext context) {
		super(context);
		this.manager = context.getManager();
	}

	@Override
	public Hashtable<String,Object> process(User user, byte[] imagebytes, String jobid,
			Hashtable<String,Object> props) throws Exception {
		
		if(imagebytes == null){
			
			FolderInfo folder = context.getFolder();
			
			NativeDocument lastnativedocument = context.getLastnativedocument();
			
			Object docid = props.get("conhecimentoid");
			
			// A missing id skips the lookup, so a new document is created.
			DocumentInfo docexist = docid == null ? null : context.exist( docid.toString() );
			
			if(docexist == null){
				
				DocumentInfo docinfo = new DocumentInfo();
				docinfo.setId(IDGenerator.createID());
				if(docid != null){
					docinfo.setConhecimentoid(docid.toString());
					// A numeric id doubles as the document number, e.g. "12345" gives 12345; for
					// an id such as "AB-1" the parse fails silently and no number is set.
					try{ docinfo.setNumber(Long.parseLong(docid.toString())); }
					catch(Exception ex){}
					docinfo.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);	
				}else{
					docinfo.setConhecimentoid(null);
					docinfo.setStatus(DocumentInfo.DOC_STATUS.NAO_PROCESSADO);
				}
				
				
				// Requires the context's last native document; unlike in the canhoto state, it is
				// not cleared here.
				docinfo.setIdnativedocument(lastnativedocument.getId());
				
				docinfo.setCreateddate(Calendar.getInstance().getTime());
				
				// New documents start at version 1 and each later update of the same
				// conhecimentoid adds one, so a third submission leaves version 3.
				docinfo.setVersion(1);
				
				
				docinfo.setFolder(folder);
				docinfo.setCnpj(folder.getCnpj());
				
				docinfo.setDoctype(DocumentInfo.DOC_TYPE.CONHECIMENTO);
				docinfo.setOcrkeys(props);
				
				folder.addDocument(docinfo);
				
				// the folder first: a stored folder is merged with its documents
				this.manager.persistEntity(folder.getId(), folder);
				this.manager.persistEntity(docinfo.getId(),docinfo);
				
				
				
			}else{
				
				if(docid != null){
					docexist.setConhecimentoid(docid.toString());
					try{ docexist.setNumber(Long.parseLong(docid.toString())); }
					catch(Exception ex){}
					docexist.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
				}else{
					docexist.setConhecimentoid(null);
					docexist.setStatus(DocumentInfo.DOC_STATUS.NAO_PROCESSADO);
				}
				
				
				// The stored document is repointed at the newest image and moved into the current
				// folder, and its earlier OCR keys are replaced.
				docexist.setIdnativedocument(lastnativedocument.getId());
				docexist.setUpdatedate( Calendar.getInstance().getTime() );
				docexist.setVersion( docexist.getVersion() + 1 );
				
				
				docexist.setFolder(folder);
				docexist.setCnpj(folder.getCnpj());
				
				docexist.setDoctype(DocumentInfo.DOC_TYPE.CONHECIMENTO);
				docexist.setOcrkeys(props);
				
	
				folder.addDocument(docexist);
				
				this.manager.persistEntity(folder.getId(), folder);
				this.manager.persistEntity(docexist.getId(), docexist);
				
			}
			
			context.setState( new AddCanhotoState(context));
		}else{
			if(imagebytes != null){
				context.setState( new AddConhecimentoState(context));
				context.getState().process(user, imagebytes, jobid, props);
			}
		}
		return null;
	}
	
	

}
