/*
 * JPA entity keyed by the NF-e key string. It holds the canhoto image bytes, a processing state,
 * and the received, generated and authorized timestamps. It also holds the fields matched against
 * the OCR text: ie, cnpj, cnpjEmitente, socialrazon, serie and number.
 */
package br.com.ixdeno.ttiocr.persistence;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One NF-e key with the canhoto image received for it and the data matched against OCR.
 */
@Entity
public class XMLImageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum ESTADO_IMAGE {
		XML_RECEBIDO, IMAGEM_RECEBIDA, NAO_PROCESSADO, CANHOTO_GERADO
	}

	public static enum ESTADO_CANHOTO {
		GERADO, CANHOTO_GERADO
	}

	/**
	 * The key is the id, so persisting a second record with the same key fails, while merge
	 * overwrites the stored one.
	 */
	@Id
	private String keyxml;

	@Lob
	private byte[] image;

	private ESTADO_IMAGE estado;

	@Temporal(TemporalType.TIMESTAMP)
	private Date dataRecebida;

	@Temporal(TemporalType.TIMESTAMP)
	private Date dataGerada;

	@Temporal(TemporalType.TIMESTAMP)
	private Date dataAutorizada;

	private String ie;

	private String cnpj;

	private String cnpjEmitente;

	private String socialrazon;

	/**
	 * serie and number are Integer, so they stay null until set; unboxing a null into int throws
	 * NullPointerException.
	 */
	private Integer serie;

	private Integer number;

	public String getKeyxml() {
		return keyxml;
	}

	public void setKeyxml(String keyxml) {
		this.keyxml = keyxml;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public ESTADO_IMAGE getEstado() {
		return estado;
	}

	public void setEstado(ESTADO_IMAGE estado) {
		this.estado = estado;
	}

	public void setDataRecebida(Date dataRecebida) {
		this.dataRecebida = dataRecebida;
	}

	public void setDataGerada(Date dataGerada) {
		this.dataGerada = dataGerada;
	}

	public void setDataAutorizada(Date dataAutorizada) {
		this.dataAutorizada = dataAutorizada;
	}

	public String getIe() {
		return ie;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public Integer getSerie() {
		return serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}
}
