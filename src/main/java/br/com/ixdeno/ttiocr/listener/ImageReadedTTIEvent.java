/*
 * Event that carries an image key and an image id. updateRecognizedImage fills both with the same
 * key after storing an image, and closeDialogs sets only the key, to "close all".
 */
package br.com.ixdeno.ttiocr.listener;

import br.com.ixdeno.sefaz.remote.events.TTIEvent;

public class ImageReadedTTIEvent extends TTIEvent {
	
	private String keyxml;
	private String imageid;
	
	
	
	public String getKeyxml() {
		return keyxml;
	}
	public void setKeyxml(String keyxml) {
		this.keyxml = keyxml;
	}
	public String getImageid() {
		return imageid;
	}
	public void setImageid(String imageid) {
		this.imageid = imageid;
	}
}
