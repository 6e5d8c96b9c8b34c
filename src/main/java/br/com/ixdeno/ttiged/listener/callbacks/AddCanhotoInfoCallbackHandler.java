/*
 * Callback that turns a recognition result for a canhoto into a DocumentInfo, attaches it to the
 * context's folder and stores both through the client manager. One DocumentInfo is reused across
 * calls: either the one passed in or the one created on the first call, so repeated events update
 * the same record. The document's status depends on whether the canhotoid parameter parses as an
 * integer.
 */
package br.com.ixdeno.ttiged.listener.callbacks;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.client.virtualscanner.states.AddCanhotoState;
import br.com.ixdeno.ttiged.client.virtualscanner.states.ProcessDocumentContext;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.util.IDGenerator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

public class AddCanhotoInfoCallbackHandler implements CallbackHandler {
    private TTIClientManager manager;
    private ProcessDocumentContext context;
    private String nativedocumentid;
    private SimpleDateFormat sdf;
    /**
     * Null until the first handler call when none is given, and stays set afterwards.
     */
    private DocumentInfo docinfo;
    
    public AddCanhotoInfoCallbackHandler(ProcessDocumentContext context, DocumentInfo docinfo, String nativedocumentid) {
        this.context = context;
        manager = this.context.getManager();
        sdf = new SimpleDateFormat("dd/MM/yyyy");
        this.nativedocumentid = nativedocumentid;
        this.docinfo = docinfo;
    }
    
    @Override
    public void handler(Hashtable<String, Object> params) throws Exception {
        MyLogger.getLog().info("Calling handler:" + params.toString());
        FolderInfo folder = context.getFolder();
        // Without a folder, nothing is changed or stored.
        if (folder == null) throw new Exception("folder vazio");
        if (docinfo == null) {
            docinfo = new DocumentInfo();
            docinfo.setId(IDGenerator.createID());
        }
        docinfo.setCreateddate(Calendar.getInstance().getTime());
        docinfo.setIdnativedocument(nativedocumentid);
        docinfo.setFolder(folder);
        docinfo.setDoctype(DocumentInfo.DOC_TYPE.CANHOTO);
        docinfo.setCnpj(folder.getCnpj());
        // Resetting to NO_CHECK lets CheckCanhotoJob pick the document up again once it is
        // PROCESSADO.
        docinfo.setCheckstatus(DocumentInfo.CHECK_STATUS.NO_CHECK);
        
        if (AddCanhotoState.isRecognized(params)) {
            Object nnf = params.get("canhotoid");
            boolean isnumber = true;
            try {
                // For example, canhotoid "4512" gives number 4512 and PROCESSADO, while "45A"
                // fails to parse, leaves the number as it was and gives NAO_PROCESSADO.
                docinfo.setNumber(Integer.parseInt(nnf.toString()));
            } catch (Exception e) {
                isnumber = false;
            }
            if (isnumber) {
                docinfo.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
            } else {
                docinfo.setStatus(DocumentInfo.DOC_STATUS.NAO_PROCESSADO);
            }
            // Throwing here, after the status is set, leaves the document out of the folder and
            // unsaved for this call.
            if (context.isCheckcanhotos() && !context.haveRegisterCanhoto(nnf.toString())) { throw new Exception("Numero de Canhoto nao registrado: " + nnf); }
        } else {
            docinfo.setStatus(DocumentInfo.DOC_STATUS.NAO_PROCESSADO);
        }
        docinfo.setOcrkeys(params);
        // Removing first keeps the folder from listing the same document twice when a docinfo is
        // reused.
        // in turn with the scanner's image threads, which add to the same folder
        synchronized (context) {
            if (folder.getDocuments() != null && folder.getDocuments().contains(docinfo)) folder.getDocuments().remove(docinfo);
            folder.addDocument(docinfo);
            manager.persistEntity(folder.getId(), folder);
            manager.persistEntity(docinfo.getId(), docinfo);
        }
    }
}
