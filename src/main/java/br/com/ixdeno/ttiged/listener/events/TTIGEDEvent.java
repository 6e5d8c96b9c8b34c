/*
 * Abstract base that adds an event id and an image id to TTIEvent; ImageReceivedEvent,
 * ImageUpdateEvent, ReloadImageEvent, ResultProcessEvent and XMLDataEvent extend it.
 */
package br.com.ixdeno.ttiged.listener.events;

import br.com.ixdeno.sefaz.remote.events.TTIEvent;

public abstract class TTIGEDEvent extends TTIEvent {

	/**
	 * Protected so that subclasses can read both ids directly as well as through the accessors.
	 */
	protected String eventid;
	protected String imageid;
	public String getEventid() {
		return eventid;
	}
	public void setEventid(String eventid) {
		this.eventid = eventid;
	}
	public String getImageid() {
		return imageid;
	}
	public void setImageid(String imageid) {
		this.imageid = imageid;
	}
	
	
	
}
