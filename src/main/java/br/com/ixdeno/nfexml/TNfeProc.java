/*
 * Maps the nfeProc root element for JAXB, pairing an NFe element and a protNFe element in that
 * order with a required versao attribute; JAXB reads and writes the fields directly, so the
 * getters and setters play no part in binding.
 */
package br.com.ixdeno.nfexml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nfeProc", propOrder = { "nFe", "protNFe" })
@XmlRootElement(name = "nfeProc")
public class TNfeProc {

    // The name NFe is given explicitly because with field access JAXB would otherwise name the
    // element after the field, nFe.
    @XmlElement(name = "NFe", required = true)
    protected TNFe nFe;
    @XmlElement(required = true)
    protected TProtNFe protNFe;
    @XmlAttribute(required = true)
    protected String versao;

    public TNFe getNFe() {
        return nFe;
    }

    public void setNFe(TNFe value) {
        this.nFe = value;
    }

    public TProtNFe getProtNFe() {
        return protNFe;
    }

    public void setProtNFe(TProtNFe value) {
        this.protNFe = value;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String value) {
        this.versao = value;
    }

}
