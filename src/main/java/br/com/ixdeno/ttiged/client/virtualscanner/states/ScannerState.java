/*
 * Base for each step of the scanning flow: a state gets the shared context and handles one process
 * call, often by setting the next state.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.ttiged.persistence.User;

import java.util.Hashtable;

public abstract class ScannerState {
	
	protected ProcessDocumentContext context;

	public ScannerState(ProcessDocumentContext context) {
		this.context = context;
		// The hook runs before a subclass constructor body, so overrides cannot yet see that
		// subclass's own fields.
		initializastate();
	}
	
	protected void initializastate() {}

	public abstract Hashtable<String,Object> process(User user, byte[] imagebytes, String jobid,
			Hashtable<String,Object> props) throws Exception;
	
	

}
