package br.com.ixdeno.ttiged.ejbs.client;

import java.util.Hashtable;

public abstract interface TTIGEDXMLPrinter
{
  /**
   * Remote contract. Any failure reaches the caller as a plain Exception.
   */
  public abstract String printXML(String first, String second, String third, Hashtable<String, String> options)
    throws Exception;
}
