package br.com.ixdeno.ttiocr.persistence;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Persisted record of one generated set: the keys it holds, its state, its timestamps and extra
 * properties such as the output file name.
 */
@Entity
public class XMLSetInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The set number is the primary key, so it is also the only field that equals and hashCode
	 * use.
	 */
	@Id
	private String numero;

	/**
	 * The setter keeps the given array, so later changes the caller makes to it show up here.
	 */
	private String[] keyxml;

	@Temporal(TemporalType.TIMESTAMP)
	private Date datagerado;

	private XMLImageInfo.ESTADO_CANHOTO estado;

	@Temporal(TemporalType.TIMESTAMP)
	private Date datarecebido;

	@Temporal(TemporalType.TIMESTAMP)
	private Date dataprocessado;

	/**
	 * createSet stores the generated PDF path here under the key "filename".
	 */
	private Hashtable<String, String> props;

	/**
	 * Getter for numero property
	 * 
	 * @return the numero
	 */
	public String getNumero() {
		return numero;
	}

	/**
	 * Setter for numero property
	 * 
	 * @param numero
	 *            the numero to set
	 */
	public void setNumero(String numero) {
		this.numero = numero;
	}

	/**
	 * Getter for keyxml property
	 * 
	 * @return the keyxml
	 */
	public String[] getKeyxml() {
		return keyxml;
	}

	/**
	 * Setter for keyxml property
	 * 
	 * @param keyxml
	 *            the keyxml to set
	 */
	public void setKeyxml(String[] keyxml) {
		this.keyxml = keyxml;
	}

	/**
	 * Getter for datagerado property
	 * 
	 * @return the datagerado
	 */
	public Date getDatagerado() {
		return datagerado;
	}

	/**
	 * Setter for datagerado property
	 * 
	 * @param datagerado
	 *            the datagerado to set
	 */
	public void setDatagerado(Date datagerado) {
		this.datagerado = datagerado;
	}

	/**
	 * Getter for estado property
	 * 
	 * @return the estado
	 */
	public XMLImageInfo.ESTADO_CANHOTO getEstado() {
		return estado;
	}

	/**
	 * Setter for estado property
	 * 
	 * @param estado
	 *            the estado to set
	 */
	public void setEstado(XMLImageInfo.ESTADO_CANHOTO estado) {
		this.estado = estado;
	}

	/**
	 * Getter for datarecebido property
	 * 
	 * @return the datarecebido
	 */
	public Date getDatarecebido() {
		return datarecebido;
	}

	/**
	 * Setter for datarecebido property
	 * 
	 * @param datarecebido
	 *            the datarecebido to set
	 */
	public void setDatarecebido(Date datarecebido) {
		this.datarecebido = datarecebido;
	}

	/**
	 * Getter for dataprocessado property
	 * 
	 * @return the dataprocessado
	 */
	public Date getDataprocessado() {
		return dataprocessado;
	}

	/**
	 * Setter for dataprocessado property
	 * 
	 * @param dataprocessado
	 *            the dataprocessado to set
	 */
	public void setDataprocessado(Date dataprocessado) {
		this.dataprocessado = dataprocessado;
	}

	/**
	 * Getter for props property
	 * 
	 * @return the props
	 */
	public Hashtable<String, String> getProps() {
		return props;
	}

	/**
	 * Setter for props property
	 * 
	 * @param props
	 *            the props to set
	 */
	public void setProps(Hashtable<String, String> props) {
		this.props = props;
	}

	/**
	 * Only numero feeds the hash, so two instances with the same number hash alike whatever their
	 * other fields are.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((numero == null) ? 0 : numero.hashCode());
		return result;
	}

	/**
	 * Equal only when the classes match exactly and numero matches, with two null numbers counting
	 * as equal. This agrees with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XMLSetInfo other = (XMLSetInfo) obj;
		if (numero == null) {
			if (other.numero != null)
				return false;
		} else if (!numero.equals(other.numero))
			return false;
		return true;
	}

}
