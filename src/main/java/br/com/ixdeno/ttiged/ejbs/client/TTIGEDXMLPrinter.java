/*
 * Contract of the remote bean found by PrinterLocator, whose printXML returns a String.
 */
package br.com.ixdeno.ttiged.ejbs.client;

import java.util.Hashtable;

public interface TTIGEDXMLPrinter
{
  public String printXML(String key, String xml, String type, Hashtable<String, String> options)
    throws Exception;
}
