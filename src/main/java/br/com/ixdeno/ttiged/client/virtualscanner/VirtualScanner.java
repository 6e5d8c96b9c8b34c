/*
 * Front end of a virtual scanner: it owns one ProcessDocumentContext whose current ScannerState
 * handles each incoming image, and each state installs its successor in that context, so
 * consecutive processDocument calls move through the folder workflow. setProps copies client
 * options into the context, executeCallback routes the client's replies to the handlers the states
 * registered, and setState forces a state by reflection. restart replaces the context, dropping
 * the folder and state it held. Folder files are built separately through a FolderCreator.
 */
package br.com.ixdeno.ttiged.client.virtualscanner;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.client.virtualscanner.states.EditFolderState;
import br.com.ixdeno.ttiged.client.virtualscanner.states.ProcessDocumentContext;
import br.com.ixdeno.ttiged.client.virtualscanner.states.ScannerState;
import br.com.ixdeno.ttiged.client.virtualscanner.states.SimpleAddState;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiged.util.FolderCreator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

public class VirtualScanner {

	private TTIClientManager manager;
	private ProcessDocumentContext context;
	/**
	 * Option map handed back by getParams; setProps replaces it as a whole.
	 */
	private Hashtable<String, Object> params;
	private FolderCreator foldercreator;

	public VirtualScanner(TTIClientManager manager) {
		super();
		this.manager = manager;
		context = new ProcessDocumentContext(this.manager);
		foldercreator = new FolderCreator(this.manager);
		params = new Hashtable<String, Object>();
		// These defaults sit only in the map; the context receives options only when setProps is
		// called.
		params.put("mode", ProcessDocumentContext.MODE_SCANNER.SYNC);
		params.put("checkcanhotos", false);
		params.put("autonumeration", false);
	}
	
	/**
	 * Synchronized so images from concurrent callers reach the current state one after another; a
	 * state that swaps itself out affects the next call, not this one.
	 */
	synchronized public void processDocument(User user, byte[] imagebytes,
			String jobid, Hashtable<String, Object> props) throws Exception {
		if (context != null && context.getState() != null) {
			context.getState().process(user, imagebytes, jobid, props);
		}
		else{
			throw new Exception("Scanner not initialized");
		}
	}

	public void restart() {
		context = new ProcessDocumentContext(this.manager);
	}

	public Hashtable<String, Object> getParams() {
		return params;
	}

	/**
	 * Each known key is parsed from its string form, so Boolean.parseBoolean turns "TRUE" or
	 * "true" into true and anything else, such as "yes", into false; absent keys leave the
	 * context's value unchanged.
	 */
	public void setProps(Hashtable<String, Object> props) {
		MyLogger.getLog().info("setting params: "+props.toString());
		this.params = props;
		if (params != null) {
			if (params.containsKey("recursiveimages")) {
				Boolean value = Boolean.parseBoolean(params.get(
						"recursiveimages").toString());
				context.setRecursiveimages(value);
			}
			if (params.containsKey("autonumeration")) {
				Boolean value = Boolean.parseBoolean(params.get("autonumeration")
						.toString());
				context.setAutonumeration(value);
			}
			if (params.containsKey("checkcanhotos")) {
				Boolean value = Boolean.parseBoolean(params.get("checkcanhotos")
						.toString());
				context.setCheckcanhotos(value);
				MyLogger.getLog().info("checkcanhotos props: "+context.isCheckcanhotos());
			}
			if (params.containsKey("onlycanhotos")) {
				Boolean value = Boolean.parseBoolean(params.get("onlycanhotos")
						.toString());
				context.setOnlycanhoto(value);
			}
			if (params.containsKey("mode")) {
				// valueOf needs the exact enum constant name, e.g. "ASYNC"; any other text throws
				// IllegalArgumentException after the earlier options were already applied.
				ProcessDocumentContext.MODE_SCANNER mode = ProcessDocumentContext.MODE_SCANNER.valueOf(params.get("mode")
						.toString());
				context.setMode(mode);
				MyLogger.getLog().info("current mode : "+context.getMode().toString());
			}
		}
	}

	public void executeCallback(String eventid, Hashtable<String, Object> params)
			throws Exception {
		context.getCallbackmanager().execute(eventid, params);
	}

	public void setState(ProcessDocumentContext ctx,
			Class<? extends ScannerState> scanner_state_class) {
		// A request for SimpleAddState is served by EditFolderState instead.
		if (scanner_state_class.equals(SimpleAddState.class)) {
			scanner_state_class = EditFolderState.class;
		}
		Constructor<? extends ScannerState> constructor;
		try {
			// The state class needs a public constructor taking the context; on any reflection
			// failure the stack trace is printed and the current state is kept.
			constructor = scanner_state_class
					.getConstructor(ProcessDocumentContext.class);
			context.setState(constructor.newInstance(context));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	public void createFolderFiles(String folderid) throws Exception{
		foldercreator.createFolderFiles(folderid);
	}
	

	public ProcessDocumentContext getCurrentContext() {
		return this.context;
	}

}
