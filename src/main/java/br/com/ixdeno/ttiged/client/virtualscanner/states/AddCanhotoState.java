/*
 * Handles one scanned canhoto image: it stores the raw bytes as a NativeDocument, runs canhoto OCR
 * with the folder's cnpj, and sends the found keys to the client as a ResultProcessEvent whose
 * reply goes to an AddCanhotoInfoCallbackHandler. When OCR found a number, a DocumentInfo is also
 * added to the folder and both are persisted. The state then becomes a fresh AddCanhotoState for
 * the next image.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.listener.callbacks.AddCanhotoInfoCallbackHandler;
import br.com.ixdeno.ttiged.listener.events.ResultProcessEvent;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.util.IDGenerator;
import br.com.ixdeno.ttiocr.engine.CanhotoProcessImage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.UUID;

public class AddCanhotoState extends ScannerState {

	protected TTIClientManager manager;
	private SimpleDateFormat sdf;
	
	public AddCanhotoState(ProcessDocumentContext context) {
		super(context);
		this.manager = context.getManager();
		sdf = new SimpleDateFormat("dd/MM/yyyy");
	}

	
	
	@SuppressWarnings("unused")
	@Override
	public Hashtable<String, Object> process(User user, byte[] imagebytes,
			String jobid, Hashtable<String, Object> props) throws Exception {
		// A null image does nothing and, like every other path, the method returns null.
		if (imagebytes != null) {
			
			UUID id = UUID.randomUUID();
			NativeDocument nativedocument = null;
			Hashtable<String, Object> results = new Hashtable<String, Object>();
			
			nativedocument = new NativeDocument();
			nativedocument.setId(id.toString());
			nativedocument.setSourcestream(imagebytes);
			manager.persistEntity(nativedocument.getId(), nativedocument);
			context.setCurrentnativedocument(nativedocument);
			
			// Any OCR failure, even an Error, is swallowed and leaves results empty, which is then
			// treated as unrecognized.
			try {
				String cnpj = context.getFolder().getCnpj();
				CanhotoProcessImage process = new CanhotoProcessImage(imagebytes, cnpj);
				results = process.getResults();
			} 
			catch (Exception e1) {

			}
			catch(Throwable t)
			{

			}
			
			Object nnf = results.get("canhotoid");
			if (nnf == null) {
				// number must be entered manually
				results.put("Numero Nota Fiscal", "REQUERIDO");
			}
			else
			{
				// A number the OCR already reported under this key is kept in preference to
				// canhotoid.
				if(!results.containsKey("Numero Nota Fiscal"))
				{
					results.put("Numero Nota Fiscal", nnf.toString());
				}
			}
			
			// Recognition is decided before canhotoid is removed; the removed ids are not sent to
			// the client.
			boolean recognized = isRecognized(results);
			results.remove("canhotoid");
			results.remove("canhotoserie");
			
			ResultProcessEvent resultevent = new ResultProcessEvent();
			resultevent.setEventid(UUID.randomUUID().toString());
			resultevent.setImageid(nativedocument.getId());
			resultevent.setKeysmap(results);
			resultevent.setMessage(context.getState().toString());

			// The handler is keyed by the event id, which the client's reply must carry to reach
			// it.
			context.getCallbackmanager().registerHandler(
					resultevent.getEventid(),
					new AddCanhotoInfoCallbackHandler(context, null,
							nativedocument.getId()));

			manager.notifyEvent(resultevent);
			
			if (recognized) {
				FolderInfo folder = context.getFolder();
				DocumentInfo docinfo = new DocumentInfo();
				docinfo.setId(IDGenerator.createID());
				// Integer.parseInt needs a plain number, e.g. "00123" gives 123; other text
				// throws, and no DocumentInfo is stored.
				docinfo.setNumber(Integer.parseInt(nnf.toString()));
				docinfo.setCreateddate(Calendar.getInstance().getTime());
				docinfo.setIdnativedocument(nativedocument.getId());
				docinfo.setFolder(folder);
				docinfo.setDoctype(DocumentInfo.DOC_TYPE.CANHOTO);
				docinfo.setCnpj(folder.getCnpj());
				docinfo.setCheckstatus(DocumentInfo.CHECK_STATUS.NO_CHECK);
				docinfo.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
				docinfo.setOcrkeys(results);

				// An equal document already in the folder is replaced rather than duplicated.
				if (folder.getDocuments() != null
						&& folder.getDocuments().contains(docinfo)) {
					folder.getDocuments().remove(docinfo);
				}

				folder.addDocument(docinfo);

				manager.persistEntity(folder.getId(), folder);
				manager.persistEntity(docinfo.getId(), docinfo);

				// continue operations
				context.setState(new AddCanhotoState(context));
			}
		}
		
		return null;
	}

	/**
	 * Only the presence of canhotoid counts, whatever its value.
	 */
	public static boolean isRecognized(Hashtable<String, Object> results){

		return results.containsKey("canhotoid");
		
	}

	
	public static void main(String[] args) {
		Hashtable<String, Object> results = new Hashtable<String, Object>();
		System.out.println(results.get("abx"));
	}

}
