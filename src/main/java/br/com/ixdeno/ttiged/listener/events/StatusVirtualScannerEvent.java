package br.com.ixdeno.ttiged.listener.events;

import java.util.Date;
import java.util.Hashtable;

/**
 * Sent each time the virtual scanner enters a state: the state class name, when, the folder id as
 * message, and props (class, documentid, lastnativedocumentid).
 */
public class StatusVirtualScannerEvent extends TTIGEDEvent {

	private String currentStatus;
	private Date time;
	private String message;
	private Hashtable<String, Object> props;

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Hashtable<String, Object> getProps() {
		return props;
	}

	public void setProps(Hashtable<String, Object> props) {
		this.props = props;
	}
}
