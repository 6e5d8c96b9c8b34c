package br.com.ixdeno.ttiocr.printer;

/**
 * Values printed on one canhoto. fillCanhoto writes each field inside PostScript parentheses. A
 * null field prints as the text "null", and no escaping is applied.
 */
public class CanhotoInfo {

	private String cnpj;

	private String razon;

	private String numero;

	private String serie;

	private String xmlkey;

	/**
	 * Set by createSet from the set number, so every canhoto in one set carries the same value.
	 */
	private String numerolote;

	/**
	 * Getter for cnpj property
	 * 
	 * @return the cnpj
	 */
	public String getCnpj() {
		return cnpj;
	}

	/**
	 * Setter for cnpj property
	 * 
	 * @param cnpj
	 *            the cnpj to set
	 */
	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	/**
	 * Getter for razon property
	 * 
	 * @return the razon
	 */
	public String getRazon() {
		return razon;
	}

	/**
	 * Setter for razon property
	 * 
	 * @param razon
	 *            the razon to set
	 */
	public void setRazon(String razon) {
		this.razon = razon;
	}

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
	 * Getter for serie property
	 * 
	 * @return the serie
	 */
	public String getSerie() {
		return serie;
	}

	/**
	 * Setter for serie property
	 * 
	 * @param serie
	 *            the serie to set
	 */
	public void setSerie(String serie) {
		this.serie = serie;
	}

	/**
	 * Getter for xmlkey property
	 * 
	 * @return the xmlkey
	 */
	public String getXmlkey() {
		return xmlkey;
	}

	/**
	 * Setter for xmlkey property
	 * 
	 * @param xmlkey
	 *            the xmlkey to set
	 */
	public void setXmlkey(String xmlkey) {
		this.xmlkey = xmlkey;
	}

	/**
	 * Getter for numerolote property
	 * 
	 * @return the numerolote
	 */
	public String getNumerolote() {
		return numerolote;
	}

	/**
	 * Setter for numerolote property
	 * 
	 * @param numerolote
	 *            the numerolote to set
	 */
	public void setNumerolote(String numerolote) {
		this.numerolote = numerolote;
	}

}
