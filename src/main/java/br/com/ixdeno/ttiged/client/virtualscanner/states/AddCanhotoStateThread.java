/*
 * Variant of the canhoto state that moves OCR off the caller's thread: each image is persisted at
 * once, and a worker instance running on its own thread does the OCR, event, callback and
 * DocumentInfo work while holding the context's lock. A call with a null image waits for every
 * worker this instance started and then hands the folder to EndFolderState. Workers draw document
 * numbers from NumerationController.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.listener.callbacks.AddCanhotoInfoCallbackHandler;
import br.com.ixdeno.ttiged.listener.events.ResultProcessEvent;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.util.IDGenerator;
import br.com.ixdeno.ttiocr.engine.CanhotoProcessImage;
import br.com.ixdeno.ttiocr.tools.NumerationController;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class AddCanhotoStateThread extends AddCanhotoState implements Runnable {

	private TTIClientManager manager;
	private NativeDocument nativedocument;
	/**
	 * Threads started by this instance; a worker's own list stays empty.
	 */
	private Vector<Thread> threads = new Vector<Thread>();

	public AddCanhotoStateThread(ProcessDocumentContext context) {
		super(context);
		// The manager comes from a JNDI lookup rather than from the context and is kept in this
		// class's own field; if the lookup fails that field stays null.
		InitialContext ctx;
		try {
			ctx = new InitialContext();
			this.manager = (TTIClientManager) ctx.lookup("TTIGEDClientManagerServiceBean/remote");
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Hashtable<String, Object> process(User user, byte[] imagebytes,
			String jobid, Hashtable<String, Object> props) throws Exception {
		try{
			if (imagebytes != null) {
				UUID id = UUID.randomUUID();

				nativedocument = new NativeDocument();
				nativedocument.setId(id.toString());
				nativedocument.setSourcestream(imagebytes);
				manager.persistEntity(nativedocument.getId(), nativedocument);

				// One thread is started per image, on a state of its own that keeps this image's
				// document, so the next image can't replace it before the thread reads it.
				AddCanhotoStateThread worker = new AddCanhotoStateThread(context);
				worker.nativedocument = nativedocument;
				Thread thread = new Thread(worker);
				threads.add(thread);
				thread.start();

			}
			else if (imagebytes == null){
				//we have nothing to process, finalize opened folder once the images' threads are done
				for (Thread thread : threads) {
					thread.join();
				}
				// Taken under the lock the workers use, so the state switch and EndFolderState's
				// run form one step.
				synchronized (context) {
					context.setState(new EndFolderState(context));
					context.getState().process(null, null, null, null);
				}
			}
		}catch(Throwable ex) {
			MyLogger.getLog().log(Level.INFO, ex.getLocalizedMessage(), ex);
			// the caller learns that the image was not stored or the folder not ended
			throw ex;
		}

		return null;
	}

	@Override
	public void run() {
		// One image at a time: the threads share the context, its folder and the OCR's files.
		synchronized (context) {
			context.setCurrentnativedocument(nativedocument);
			Hashtable<String, Object> results = new Hashtable<String, Object>();
			// With onlycanhotos set no OCR runs, so results stay empty and the number is marked
			// REQUERIDO.
			if(!context.isOnlycanhoto()){
				try {
					// No cnpj is passed here, unlike the single-threaded state.
					CanhotoProcessImage process = new CanhotoProcessImage(nativedocument.getSourcestream(),null);
					results = process.getResults();
				} catch (Exception e1) {
					MyLogger.getLog().log(Level.INFO, e1.getLocalizedMessage(), e1);
				}
			}


			Object nnf = results.get("canhotoid");
			try{
				if (nnf == null) {
					results.put("Numero Nota Fiscal", "REQUERIDO");
				}
				else{
					results.put("Numero Nota Fiscal", nnf.toString());
				}

				results.remove("canhotoid");


				ResultProcessEvent resultevent = new ResultProcessEvent();
				resultevent.setEventid(UUID.randomUUID().toString());
				resultevent.setImageid(nativedocument.getId());
				resultevent.setKeysmap(results);
				resultevent.setMessage(context.getState().toString());

				context.getCallbackmanager().registerHandler(
						resultevent.getEventid(),
						new AddCanhotoInfoCallbackHandler(context,
								null,
								nativedocument.getId()));

				// With auto-numbering the callback runs at once with the next sequence number as the
				// canhoto's number, before the client is notified.
				if(context.isAutonumeration()){
					Hashtable<String, Object> params = new Hashtable<String, Object>();
					// The same sequence value goes under both number and canhotoid, e.g. both 42
					// if the controller returns 42.
					params.put("number", NumerationController.getInstance(manager).nextImageSequence());
					params.put("canhotoid",  params.get("number"));
					context.getCallbackmanager().execute(resultevent.getEventid(), params);
				}
				manager.notifyEvent(resultevent);	

			}catch(Exception ex){
				// Failures in the event block are only logged; the DocumentInfo below is still
				// built when OCR found a number.
				MyLogger.getLog().log(Level.INFO, ex.getLocalizedMessage(), ex);
			}

			if(nnf != null){
				FolderInfo folder = context.getFolder();
				DocumentInfo docinfo = new DocumentInfo();
				docinfo.setId(IDGenerator.createID());
				// The document number comes from a nextImageSequence call separate from the
				// auto-numbering one, while the OCR number is kept as conhecimentoid.
				docinfo.setNumber(NumerationController.getInstance(manager).nextImageSequence());
				docinfo.setConhecimentoid(nnf.toString());
				docinfo.setCreateddate(Calendar.getInstance().getTime());
				docinfo.setIdnativedocument(nativedocument.getId());
				docinfo.setFolder(folder);
				docinfo.setDoctype(DocumentInfo.DOC_TYPE.CANHOTO);
				docinfo.setCnpj(folder.getCnpj());
				docinfo.setCheckstatus(DocumentInfo.CHECK_STATUS.NO_CHECK);
				docinfo.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
				docinfo.setOcrkeys(results);

				folder.addDocument(docinfo);

				// The folder is persisted before the document; a failure of either is logged and
				// the state still moves on.
				try {
					manager.persistEntity(folder.getId(), folder);
					manager.persistEntity(docinfo.getId(), docinfo);

				} catch (Exception e) {
					MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
				}

				// continue operations
				context.setState(new AddCanhotoState(context));
			} 
		}
	}
}
