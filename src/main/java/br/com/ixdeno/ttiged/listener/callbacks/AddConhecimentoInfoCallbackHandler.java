/*
 * Callback that records a recognized conhecimento as a new DocumentInfo with a fresh id on every
 * call. It adds the document to the context's folder, flags the folder as holding a conhecimento,
 * makes the document the context's current one, and stores the folder and then the document. Every
 * call needs a conhecimentoid parameter.
 */
package br.com.ixdeno.ttiged.listener.callbacks;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.client.virtualscanner.states.ProcessDocumentContext;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;
import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.NativeDocument;
import br.com.ixdeno.ttiged.util.IDGenerator;

import java.util.Calendar;
import java.util.Hashtable;

public class AddConhecimentoInfoCallbackHandler implements CallbackHandler {
    private TTIClientManager manager;
    private ProcessDocumentContext context;
    private NativeDocument nativedocument;
    
    public AddConhecimentoInfoCallbackHandler(ProcessDocumentContext context, NativeDocument nativedocument) {
        this.context = context;
        manager = this.context.getManager();
        this.nativedocument = nativedocument;
    }
    
    @Override
    public void handler(Hashtable<String, Object> params) throws Exception {
        MyLogger.getLog().info("Calling handler:" + params.toString());
        Object docid = params.get("conhecimentoid");
        // Without the key, nothing is created or stored.
        if (docid == null) throw new Exception("chave principal nao encontrada: conhecimentoid");
        FolderInfo folder = context.getFolder();
        DocumentInfo docinfo = new DocumentInfo();
        docinfo.setId(IDGenerator.createID());
        docinfo.setConhecimentoid(docid.toString());
        long number = 0;
        try {
            // The id text is kept as is in conhecimentoid, and number holds its numeric value:
            // "00731" gives 731, while "CT-731" fails to parse and number stays 0.
            number = Long.parseLong(docid.toString());
        } catch (Exception e) {
            // NADA DEVE SER FEITO AQ
        }
        docinfo.setNumber(number);
        docinfo.setIdnativedocument(nativedocument.getId());
        docinfo.setCreateddate(Calendar.getInstance().getTime());
        // Each new record starts at version 1 and as PROCESSADO, whatever the key parsed to.
        docinfo.setVersion(1);
        docinfo.setFolder(folder);
        docinfo.setCnpj(folder.getCnpj());
        docinfo.setDoctype(DocumentInfo.DOC_TYPE.CONHECIMENTO);
        docinfo.setStatus(DocumentInfo.DOC_STATUS.PROCESSADO);
        docinfo.setOcrkeys(params);
        // The folder keeps its id, so a folder already stored gets the new document; it is stored
        // first, as a stored folder is merged with its documents.
        folder.addDocument(docinfo);
        folder.setHasConhecimento(true);
        context.setCurrentdoc(docinfo);
        manager.persistEntity(folder.getId(), folder);
        manager.persistEntity(docinfo.getId(), docinfo);
    }
}
