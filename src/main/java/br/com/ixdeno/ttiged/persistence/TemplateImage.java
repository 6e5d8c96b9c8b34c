/*
 * Entity holding only a caller-assigned string id, with no accessors.
 */
package br.com.ixdeno.ttiged.persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class TemplateImage implements Serializable{

	@Id
	private String id;
	
	
}
