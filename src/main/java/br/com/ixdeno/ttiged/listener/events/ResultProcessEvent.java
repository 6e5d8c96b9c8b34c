/*
 * Carries the outcome of a processing step: a message, a link string and a map of named values,
 * plus the inherited event and image ids.
 */
package br.com.ixdeno.ttiged.listener.events;

import java.util.Hashtable;

public class ResultProcessEvent extends TTIGEDEvent{

	private String message;
	private String urlink;
	/**
	 * Stored by reference, so changes the caller makes to the map after setKeysmap show through
	 * here; as a Hashtable it cannot hold null keys or values.
	 */
	private Hashtable<String, Object> keysmap;
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getUrlink() {
		return urlink;
	}
	public void setUrlink(String urlink) {
		this.urlink = urlink;
	}
	public Hashtable<String, Object> getKeysmap() {
		return keysmap;
	}
	public void setKeysmap(Hashtable<String, Object> keysmap) {
		this.keysmap = keysmap;
	}	
}
