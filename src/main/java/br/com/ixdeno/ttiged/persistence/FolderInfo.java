/*
 * JPA entity for a folder, holding a caller-set string id, dates, CNPJ, number, a status borrowed
 * from DocumentInfo, and the documents that point back to it. Persisting or merging a folder also
 * persists or merges its documents.
 */
package br.com.ixdeno.ttiged.persistence;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A folder of one conhecimento and its canhotos.
 */
@Entity
public class FolderInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createddate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedate;

	private String cnpj;

	private long number;

	private DocumentInfo.DOC_STATUS status;

	private boolean hasConhecimento;

	/**
	 * The folder field of DocumentInfo owns the link, so adding a document here without setting
	 * that field stores no foreign key; the set loads eagerly with the folder.
	 */
	@OneToMany(mappedBy = "folder", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.EAGER)
	private Set<DocumentInfo> documents = new HashSet<DocumentInfo>();

	/**
	 * Only adds to the in-memory set; whether duplicates collapse depends on DocumentInfo's equals
	 * and hashCode.
	 */
	public void addDocument(DocumentInfo document) {
		documents.add(document);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCreateddate(Date createddate) {
		this.createddate = createddate;
	}

	public void setUpdatedate(Date updatedate) {
		this.updatedate = updatedate;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public DocumentInfo.DOC_STATUS getStatus() {
		return status;
	}

	public void setStatus(DocumentInfo.DOC_STATUS status) {
		this.status = status;
	}

	public void setHasConhecimento(boolean hasConhecimento) {
		this.hasConhecimento = hasConhecimento;
	}

	public Set<DocumentInfo> getDocuments() {
		return documents;
	}
}
