/*
 * Handles the conhecimento image that opens a folder: it checks that a folder exists, stores the
 * raw bytes as a NativeDocument, runs conhecimento OCR, and sends the conhecimento and canhoto
 * numbers it found to the client as a ResultProcessEvent answered through an
 * AddConhecimentoInfoCallbackHandler. With auto-numbering that handler is fed a sequence number
 * straight away. The next state depends on the mode: SYNC switches to
 * WaitingConhecimentoInfoState, and ASYNC goes straight to canhoto images.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.listener.callbacks.AddConhecimentoInfoCallbackHandler;
import br.com.ixdeno.ttiged.listener.events.ResultProcessEvent;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.util.IDGenerator;
import br.com.ixdeno.ttiocr.engine.ConhecimentoProcessImage;
import br.com.ixdeno.ttiocr.tools.NumerationController;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.UUID;
import java.util.logging.Level;

public class AddConhecimentoState extends ScannerState {

	private TTIClientManager manager;

	public AddConhecimentoState(ProcessDocumentContext context) {
		super(context);
		this.manager = context.getManager();
	}


	@Override
	public Hashtable<String, Object> process(User user, byte[] imagebytes,
			String jobid, Hashtable<String, Object> props) throws Exception {
		// must have a folderinfo set, else return exception
		if (context.getState() instanceof CreateFolderState) {
			throw new Exception("N\u00e3o se encontra do estado certo");
		}
		if (context.getFolder() == null) {
			throw new Exception("Folder n\u00e3o inicializado");
		}

		if (imagebytes == null || imagebytes.length == 0) {
			throw new Exception("Arquivo da imagem vazio");
		}

		// The raw image is persisted and made current before OCR, so it is kept even when OCR
		// fails.
		UUID nativeid = UUID.randomUUID();
		NativeDocument nativedocument = new NativeDocument();
		nativedocument.setId(nativeid.toString());
		nativedocument.setSourcestream(imagebytes);
		manager.persistEntity(nativedocument.getId(), nativedocument);
		context.setCurrentnativedocument(nativedocument);
		
		Hashtable<String, Object> results = new Hashtable<String, Object>();
		// An OCR failure is logged and leaves results empty, so the conhecimento number is marked
		// REQUERIDO.
		try {
			
			ConhecimentoProcessImage process = new ConhecimentoProcessImage(imagebytes);
			results = process.getResults();

		} catch (Exception e1) {
			MyLogger.getLog().log(Level.INFO, e1.getLocalizedMessage(), e1);
		}

		Object docid = results.get("conhecimentoid");
		Object canhotoid = results.get("canhotoid");
		
		// Example: OCR giving {conhecimentoid=501, canhotoid=77} is sent as {Numero
		// Conhecimento=501, Numero Canhoto=77}; with no conhecimentoid the first becomes REQUERIDO
		// and the canhoto number is still copied.
		try{
			if (docid != null) {
				results.put("Numero Conhecimento", docid.toString()); 
				if(canhotoid !=null){
					results.put("Numero Canhoto", canhotoid.toString());
				}
			}
			else{
				results.put("Numero Conhecimento", "REQUERIDO");
				if(canhotoid !=null){
					results.put("Numero Canhoto", canhotoid.toString());
				}
			}
			// The raw OCR ids are dropped so only the display keys reach the client.
			if(results.containsKey("conhecimentoid")){
				results.remove("conhecimentoid");
			}
			if(results.containsKey("canhotoid")){
				results.remove("canhotoid");
			}
			ResultProcessEvent resultevent = new ResultProcessEvent();
			resultevent.setEventid(UUID.randomUUID().toString());
			resultevent.setImageid(nativedocument.getId());
			resultevent.setKeysmap(results);
			resultevent.setMessage(context.getState().toString());
			
			// The handler is registered before the event is sent, so a quick reply finds it.
			context.getCallbackmanager().registerHandler(resultevent.getEventid(), 
					new AddConhecimentoInfoCallbackHandler(context, nativedocument));
			manager.notifyEvent(resultevent);
			
			// With auto-numbering the callback runs at once with the next sequence number as the
			// conhecimento's id, without waiting for the client.
			if(context.isAutonumeration()){
				Hashtable<String, Object> params = new Hashtable<String, Object>();
				// Here the client is notified first and the handler runs afterwards, with the
				// sequence value under conhecimentoid.
				params.put("conhecimentoid", NumerationController.getInstance(manager).nextImageSequence());
				context.getCallbackmanager().execute(resultevent.getEventid(), params);
			}


		}catch(Exception ex){
			// Errors while building, sending or auto-numbering are only logged, and the state
			// change below still happens.
			MyLogger.getLog().log(Level.INFO, ex.getLocalizedMessage(), ex);
		}
		
		// automatic registration by the OCR id is disabled
		docid = null;
		if(docid != null){
			FolderInfo folder = context.getFolder();
			DocumentInfo docexist = null;

			if (docexist == null) {
				DocumentInfo docinfo = new DocumentInfo();
				docinfo.setId(IDGenerator.createID());
				docinfo.setConhecimentoid(docid.toString());
				long number = 0;
				try{ number = Long.parseLong(docid.toString());}
				catch(Exception ex){}
				docinfo.setNumber(number);
				docinfo.setIdnativedocument(nativedocument.getId());
				docinfo.setCreateddate(Calendar.getInstance().getTime());
				docinfo.setVersion(1);
				docinfo.setFolder(folder);
				docinfo.setDoctype(DocumentInfo.DOC_TYPE.CONHECIMENTO);
				docinfo.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
				docinfo.setOcrkeys(results);

				folder.addDocument(docinfo);
				folder.setHasConhecimento(true);
				context.setCurrentdoc(docinfo);

				manager.persistEntity(docinfo.getId(), docinfo);
				manager.persistEntity(folder.getId(), folder);

			} else {
				docexist.setConhecimentoid(docid.toString());
				docexist.setIdnativedocument(docid.toString());

				docexist.setUpdatedate(Calendar.getInstance().getTime());
				docexist.setVersion(docexist.getVersion() + 1);
				docexist.setFolder(folder);
				docexist.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);

				folder.setId(IDGenerator.createID());
				folder.addDocument(docexist);

				context.setCurrentdoc(docexist);
				manager.persistEntity(docexist.getId(), docexist);
				manager.persistEntity(folder.getId(), folder);
			}
			context.setState(new AddCanhotoState(context));
		} 
		else {

			// SYNC records this image as the last native document and switches to
			// WaitingConhecimentoInfoState, ASYNC moves to canhoto images, and any other mode,
			// including null, leaves the current state in place.
			if (ProcessDocumentContext.MODE_SCANNER.SYNC.equals(context.getMode())) {
				context.setLastnativedocument(nativedocument);
				context.setState(new WaitingConhecimentoInfoState( context));
			}

			if (ProcessDocumentContext.MODE_SCANNER.ASYNC.equals(context.getMode())) {
				context.setState( new AddCanhotoState(context));
			}
		}
		
		// Always returns null; results reach the client only through the event.
		return null;
	}
}
