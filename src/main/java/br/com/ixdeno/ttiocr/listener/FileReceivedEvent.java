/*
 * Event that carries the name of a received file and a table of properties. Whoever raises it
 * fills both through the setters, and listeners read them through the getters.
 */
package br.com.ixdeno.ttiocr.listener;

import br.com.ixdeno.sefaz.remote.events.TTIEvent;

import java.util.Hashtable;

public class FileReceivedEvent  extends TTIEvent {
	
	private String filename;
	private Hashtable<String, Object> props;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Hashtable<String, Object> getProps() {
		return props;
	}

	public void setProps(Hashtable<String, Object> props) {
		this.props = props;
	}
	
	

}
