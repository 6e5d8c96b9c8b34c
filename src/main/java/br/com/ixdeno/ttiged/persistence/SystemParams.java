/*
 * JPA entity for one key and value setting; only the value can be changed through code, because
 * the id has no setter.
 */
package br.com.ixdeno.ttiged.persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class SystemParams implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
