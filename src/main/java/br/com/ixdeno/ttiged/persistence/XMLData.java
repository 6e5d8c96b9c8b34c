/*
 * JPA entity that stores one received XML document and its tracking data: the raw XML text, the
 * rendered PDF bytes, key parties and numbers, the folder id and dates for each stage. Status is
 * an enum value, and printed and canhotorec are separate flags; nothing in this class keeps the
 * flags, status and dates consistent with one another. Equality and hashing use only the id.
 */
package br.com.ixdeno.ttiged.persistence;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class XMLData implements Serializable{

	/**
	 * Caller-assigned key with the column limited to 50 characters, so longer ids do not fit.
	 */
	@Id	
	@Column(length=50)
	private String id;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date datarecebida;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date dataemissao;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date dataimpressa;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date datacanhotorec;	

	/**
	 * Large-object column, so the full XML text of any size fits here.
	 */
	@Lob
	private String xmlString;	
	
	private XML_STATUS status;	
	
	/**
	 * Separate from datarecebida; the two date fields are not kept in step with each other.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date datarec;
	
	/**
	 * The whole PDF is held as one byte array in a large-object column.
	 */
	@Lob
	private byte[] pdffile;
	
	private String cnpjemit;	
	private String cnpjdest;	
	private String cnpjrem;	
	/**
	 * Primitive longs, so a missing numero or serie reads back as 0.
	 */
	private long numero;	
	private long serie;
	
	/**
	 * Defaults to false on a new instance; setting it does not update status or dataimpressa.
	 */
	private boolean printed;	
	private boolean canhotorec;
	
	/**
	 * Plain string rather than a relation, so JPA does not check that the folder exists.
	 */
	private String folderid;
	
	
	
	
	public static enum XML_STATUS{ RECEBIDO, IMPRESSO, CANHOTO_RECEBIDO, CANHOTO_ASSOCIADO };
	
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Date getDatarecebida() {
		return datarecebida;
	}
	public void setDatarecebida(Date datarecebida) {
		this.datarecebida = datarecebida;
	}
	public Date getDataemissao() {
		return dataemissao;
	}
	public void setDataemissao(Date dataemissao) {
		this.dataemissao = dataemissao;
	}
	public Date getDataimpressa() {
		return dataimpressa;
	}
	public void setDataimpressa(Date dataimpressa) {
		this.dataimpressa = dataimpressa;
	}
	public Date getDatacanhotorec() {
		return datacanhotorec;
	}
	public void setDatacanhotorec(Date datacanhotorec) {
		this.datacanhotorec = datacanhotorec;
	}
	public String getXmlString() {
		return xmlString;
	}
	public void setXmlString(String xmlString) {
		this.xmlString = xmlString;
	}
	public XML_STATUS getStatus() {
		return status;
	}
	public void setStatus(XML_STATUS status) {
		this.status = status;
	}

	/**
	 * Returns the stored array itself, not a copy, so writes to it change the entity.
	 */
	public byte[] getPdffile() {
		return pdffile;
	}

	public void setPdffile(byte[] pdffile) {
		this.pdffile = pdffile;
	}

	public Date getDatarec() {
		return datarec;
	}

	public void setDatarec(Date datarec) {
		this.datarec = datarec;
	}

	public String getCnpjemit() {
		return cnpjemit;
	}

	public void setCnpjemit(String cnpjemit) {
		this.cnpjemit = cnpjemit;
	}

	public String getCnpjdest() {
		return cnpjdest;
	}

	public void setCnpjdest(String cnpjdest) {
		this.cnpjdest = cnpjdest;
	}

	public String getCnpjrem() {
		return cnpjrem;
	}

	public void setCnpjrem(String cnpjrem) {
		this.cnpjrem = cnpjrem;
	}

	public long getNumero() {
		return numero;
	}

	public void setNumero(long numero) {
		this.numero = numero;
	}

	public long getSerie() {
		return serie;
	}

	public void setSerie(long serie) {
		this.serie = serie;
	}

	public boolean isPrinted() {
		return printed;
	}

	public void setPrinted(boolean printed) {
		this.printed = printed;
	}

	public boolean isCanhotorec() {
		return canhotorec;
	}

	public void setCanhotorec(boolean canhotorec) {
		this.canhotorec = canhotorec;
	}
	
	public String getFolderid() {
		return folderid;
	}
	public void setFolderid(String folderid) {
		this.folderid = folderid;
	}
	
	
	
	/**
	 * Hashes only the id, consistent with equals; a null id hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Equal when the classes match exactly and the ids are equal, or when both ids are null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XMLData other = (XMLData) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	
}
