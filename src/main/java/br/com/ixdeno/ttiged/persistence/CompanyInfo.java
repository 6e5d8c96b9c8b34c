/*
 * JPA entity with only a string id, which must be set before persisting because nothing generates
 * it.
 */
package br.com.ixdeno.ttiged.persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class CompanyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
