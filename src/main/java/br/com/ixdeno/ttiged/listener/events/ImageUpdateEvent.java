/*
 * Carries three string identifiers for an image update, on top of the inherited event and image
 * ids. The setters store whatever they are given without checks, so any of the fields may be null.
 */
package br.com.ixdeno.ttiged.listener.events;

public class ImageUpdateEvent extends TTIGEDEvent{
	
	private String nativedocumentoid;
	private String documentid;
	private String folderid;
	
	public String getNativedocumentoid() {
		return nativedocumentoid;
	}
	public void setNativedocumentoid(String nativedocumentoid) {
		this.nativedocumentoid = nativedocumentoid;
	}
	public String getDocumentid() {
		return documentid;
	}
	public void setDocumentid(String documentid) {
		this.documentid = documentid;
	}
	public String getFolderid() {
		return folderid;
	}
	public void setFolderid(String folderid) {
		this.folderid = folderid;
	}

	
}
