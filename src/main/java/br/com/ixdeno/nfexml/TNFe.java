/*
 * JAXB binding for the NF-e parts the program reads. The unmarshaller fills the protected fields
 * straight from the XML, because field access is set on each class, and the getters only read them
 * back. The nested static classes follow the element nesting: infNFe, then ide, emit and dest.
 * There are no setters, so values come only from unmarshalling.
 */
package br.com.ixdeno.nfexml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The NF-e, with only the parts that are read: infNFe's Id, ide, emit and dest. It is also a root
 * element, as the NFe cut out of an nfeProc.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TNFe", propOrder = { "infNFe" })
@XmlRootElement(name = "NFe")
public class TNFe {

    // The required flag only shapes a generated schema; an unmarshaller with no schema set leaves
    // this field null when infNFe is missing.
    @XmlElement(required = true)
    protected TNFe.InfNFe infNFe;

    public TNFe.InfNFe getInfNFe() {
        return infNFe;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "ide", "emit", "dest" })
    public static class InfNFe {

        @XmlElement(required = true)
        protected TNFe.InfNFe.Ide ide;
        @XmlElement(required = true)
        protected TNFe.InfNFe.Emit emit;
        // dest has no required flag and stays null when the XML has no dest.
        protected TNFe.InfNFe.Dest dest;
        // Bound to the attribute spelled Id, with a capital I.
        @XmlAttribute(name = "Id", required = true)
        protected String id;

        public TNFe.InfNFe.Ide getIde() {
            return ide;
        }

        public TNFe.InfNFe.Emit getEmit() {
            return emit;
        }

        public TNFe.InfNFe.Dest getDest() {
            return dest;
        }

        public String getId() {
            return id;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "serie", "nnf", "dEmi" })
        public static class Ide {

            @XmlElement(required = true)
            protected String serie;
            @XmlElement(name = "nNF", required = true)
            protected String nnf;
            // Text is kept as written, so dEmi is not parsed into a date here.
            @XmlElement(name = "dEmi", required = true)
            protected String dEmi;

            public String getSerie() {
                return serie;
            }

            public String getNNF() {
                return nnf;
            }

            public String getDEmi() {
                return dEmi;
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "cnpj", "xNome" })
        public static class Emit {

            // Not required, so an emit without CNPJ gives null.
            @XmlElement(name = "CNPJ")
            protected String cnpj;
            @XmlElement(required = true)
            protected String xNome;

            public String getCNPJ() {
                return cnpj;
            }

            public String getXNome() {
                return xNome;
            }
        }

        // CNPJ and CPF are both optional, so either, both or neither may be null.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "cnpj", "cpf" })
        public static class Dest {

            @XmlElement(name = "CNPJ")
            protected String cnpj;
            @XmlElement(name = "CPF")
            protected String cpf;

            public String getCNPJ() {
                return cnpj;
            }

            public String getCPF() {
                return cpf;
            }
        }
    }
}
