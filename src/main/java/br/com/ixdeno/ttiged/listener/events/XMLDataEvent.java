/*
 * Event that carries one XMLData entity together with a map of named properties, on top of the
 * inherited event and image ids.
 */
package br.com.ixdeno.ttiged.listener.events;

import br.com.ixdeno.ttiged.persistence.XMLData;

import java.util.Hashtable;

public class XMLDataEvent extends TTIGEDEvent {

	private static final long serialVersionUID = 1L;

	private XMLData xmldata;
	/**
	 * As a Hashtable, this map rejects null keys and values, so callers must leave out absent
	 * entries instead of storing null.
	 */
	private Hashtable<String, Object> props;
	
	public XMLData getXmldata() {
		return xmldata;
	}
	public void setXmldata(XMLData xmldata) {
		this.xmldata = xmldata;
	}
	public Hashtable<String, Object> getProps() {
		return props;
	}
	public void setProps(Hashtable<String, Object> props) {
		this.props = props;
	}
	
	

	
}
