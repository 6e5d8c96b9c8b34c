/*
 * Event that wraps one XMLImageInfo record, reachable through both the public field and the getter
 * and setter.
 */
package br.com.ixdeno.ttiocr.listener;

import br.com.ixdeno.sefaz.remote.events.TTIEvent;
import br.com.ixdeno.ttiocr.persistence.XMLImageInfo;

public class XMLImageInfoTTIEvent extends TTIEvent {
	public XMLImageInfo info;

	public XMLImageInfo getInfo() {
		return info;
	}

	public void setInfo(XMLImageInfo info) {
		this.info = info;
	}

}
