package br.com.ixdeno.nfexml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets JAXBContext.newInstance load this package by name.
 */
@XmlRegistry
public class ObjectFactory {

    public TNfeProc createTNfeProc() {
        return new TNfeProc();
    }
}
