/*
 * Starts a new folder: the call ignores the image, builds a FolderInfo with a fresh id, the cnpj
 * from props and the current time, resets the context counter to 1 and passes control to
 * AddConhecimentoState.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.ttiged.persistence.FolderInfo;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.util.IDGenerator;

import java.util.Calendar;
import java.util.Hashtable;

public class CreateFolderState extends ScannerState {

	public CreateFolderState(ProcessDocumentContext context) {
		super(context);

	}

	@Override
	protected void initializastate() {
		super.initializastate();
	}

	@Override
	public Hashtable<String, Object> process(User user, byte[] imagebytes,
			String jobid, Hashtable<String, Object> props) throws Exception {

		FolderInfo folder = new FolderInfo();
		folder.setCreateddate(Calendar.getInstance().getTime());
		String cnpj = null;
		// props must not be null; without a cnpj key the folder's cnpj is null.
		if(props.containsKey("cnpj")){
			cnpj = props.get("cnpj").toString();
		}
		folder.setId(IDGenerator.createID());
		folder.setCnpj(cnpj);
		context.setCounter(1L);
		context.setFolder(folder);
		context.setState(new AddConhecimentoState(context));
		
		return null;
	}
}
