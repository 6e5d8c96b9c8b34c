/*
 * JAXB binding for the protocol part of an authorized NF-e: infProt's dhRecbto and nProt, kept as
 * raw strings and read through getters only. Elements not mapped here are skipped on unmarshal.
 */
package br.com.ixdeno.nfexml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The authorization of an NF-e, with only its protocol number and receipt time.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TProtNFe", propOrder = { "infProt" })
public class TProtNFe {

    @XmlElement(required = true)
    protected TProtNFe.InfProt infProt;

    public TProtNFe.InfProt getInfProt() {
        return infProt;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "dhRecbto", "nProt" })
    public static class InfProt {

        @XmlElement(required = true)
        protected String dhRecbto;
        // nProt is not marked required, so it may come back null.
        @XmlElement(name = "nProt")
        protected String nProt;

        public String getDhRecbto() {
            return dhRecbto;
        }

        public String getNProt() {
            return nProt;
        }
    }
}
