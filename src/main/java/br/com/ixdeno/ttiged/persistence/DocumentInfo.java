/*
 * JPA entity that records one scanned document: its caller-assigned id, dates, processing status,
 * image properties, recognized OCR keys, owning user and folder. The nested enums define the
 * allowed values for color, document type, processing status and check status. Equality and
 * hashing use only the id, so instances from different loads of the same row compare equal.
 */
package br.com.ixdeno.ttiged.persistence;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class DocumentInfo implements Serializable{

	/**
	 * The id is set by the caller: with no generator annotation, it must be assigned before the
	 * entity is persisted.
	 */
	@Id
	private String id;
	
	private String conhecimentoid;
	
	private String idnativedocument;
	
	/**
	 * Primitive field, so a row with no value set reads back as 0.
	 */
	private long number;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date createddate;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date processdate;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedate;
	
	private DOC_STATUS status;
	
	private COLOR_TYPE color;
	
	private DOC_TYPE doctype;
	
	private int resolution;
	
	private int width;
	
	private int height;
	
	private int version;
	
	/**
	 * Not annotated and Serializable, so JPA maps it as a basic value; the whole table is stored
	 * as one serialized column rather than as separate rows.
	 */
	private Hashtable<String, Object>  ocrkeys;

	private String cnpj;
	
	private String other;
	
	
	/**
	 * A many-to-one relation loads eagerly by default in JPA, so the user is read together with
	 * the document.
	 */
	@ManyToOne
	private User user;
	
	/**
	 * Cascade ALL carries persist, merge, remove and refresh from the document to its folder, and
	 * EAGER loads the folder with every document.
	 */
	@ManyToOne(cascade=CascadeType.ALL ,fetch=FetchType.EAGER)
	private FolderInfo folder;
	
	public static enum COLOR_TYPE{
		MONO, COLOR
	}
	
	public static enum DOC_TYPE{
		CONHECIMENTO, CANHOTO, OUTRO
	}
	
	public static enum DOC_STATUS{
		GERADO, RECEBIDO, PROCESSADO, ATUALIZADO, ASSOCIADO,NAO_PROCESSADO, SEM_PASTA, RECOGNIZED
	}
	
    public static enum CHECK_STATUS {IN_LIST, NO_LIST, CHECK_LATER, NO_CHECK};

	private CHECK_STATUS checkstatus;

	
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	public String getIdnativedocument() {
		return idnativedocument;
	}

	public void setIdnativedocument(String idnativedocument) {
		this.idnativedocument = idnativedocument;
	}

	public Date getCreateddate() {
		return createddate;
	}

	public void setCreateddate(Date createddate) {
		this.createddate = createddate;
	}

	public Date getProcessdate() {
		return processdate;
	}

	public void setProcessdate(Date processdate) {
		this.processdate = processdate;
	}

	public Date getUpdatedate() {
		return updatedate;
	}

	public void setUpdatedate(Date updatedate) {
		this.updatedate = updatedate;
	}

	public DOC_STATUS getStatus() {
		return status;
	}

	public void setStatus(DOC_STATUS status) {
		this.status = status;
	}

	public COLOR_TYPE getColor() {
		return color;
	}

	public void setColor(COLOR_TYPE color) {
		this.color = color;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public FolderInfo getFolder() {
		return folder;
	}

	public void setFolder(FolderInfo folder) {
		this.folder = folder;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getConhecimentoid() {
		return conhecimentoid;
	}

	public void setConhecimentoid(String conhecimentoid) {
		this.conhecimentoid = conhecimentoid;
	}

	public DOC_TYPE getDoctype() {
		return doctype;
	}

	public void setDoctype(DOC_TYPE doctype) {
		this.doctype = doctype;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Hashtable<String, Object> getOcrkeys() {
		return ocrkeys;
	}

	public void setOcrkeys(Hashtable<String, Object> ocrkeys) {
		this.ocrkeys = ocrkeys;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public CHECK_STATUS getCheckstatus() {
		return checkstatus;
	}

	public void setCheckstatus(CHECK_STATUS checkstatus) {
		this.checkstatus = checkstatus;
	}

	/**
	 * Hashes only the id, so it matches equals; with a null id, the result is 31*1+0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Two documents are equal when their ids are equal, and also when both ids are null. Changing
	 * the id of a document already stored in a hash set or map breaks lookups.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance is never equal to a DocumentInfo.
		if (getClass() != obj.getClass())
			return false;
		DocumentInfo other = (DocumentInfo) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	
	
	
	
	
	
	
	
}
