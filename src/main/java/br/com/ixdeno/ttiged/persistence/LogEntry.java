/*
 * JPA entity for one history record: an XML key, a timestamp and the XMLData status at that time.
 */
package br.com.ixdeno.ttiged.persistence;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class LogEntry implements Serializable{

	/**
	 * Assigned by the provider from a generator table when the entry is persisted, so new entries
	 * do not need setId.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE)
	private long id;
	
	private String keyxml;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date data;
	
	/**
	 * Reuses the XMLData status enum and is stored by ordinal, so reordering XML_STATUS also
	 * changes the meaning of log rows already stored.
	 */
	private XMLData.XML_STATUS status;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getKeyxml() {
		return keyxml;
	}

	public void setKeyxml(String keyxml) {
		this.keyxml = keyxml;
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public XMLData.XML_STATUS getStatus() {
		return status;
	}

	public void setStatus(XMLData.XML_STATUS status) {
		this.status = status;
	}
	
	
}
