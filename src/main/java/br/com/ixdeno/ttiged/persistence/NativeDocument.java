/*
 * JPA entity pairing a caller-set string id with the raw bytes of an image, stored as a large
 * object.
 */
package br.com.ixdeno.ttiged.persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * A scanned image as it was received.
 */
@Entity
public class NativeDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;

	@Lob
	private byte[] sourcestream;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getSourcestream() {
		return sourcestream;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setSourcestream(byte[] sourcestream) {
		this.sourcestream = sourcestream;
	}
}
