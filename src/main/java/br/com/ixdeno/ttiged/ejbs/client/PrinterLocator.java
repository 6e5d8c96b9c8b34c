/*
 * Looks up the remote TTIGEDXMLPrinter bean by its JNDI name, building a new InitialContext on
 * each call.
 */
package br.com.ixdeno.ttiged.ejbs.client;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class PrinterLocator
{
  public static TTIGEDXMLPrinter findPrinter() throws NamingException
  {
    InitialContext init = new InitialContext();
    return (TTIGEDXMLPrinter)init.lookup("TTIGEDXMLPrinterBean/remote");
  }
}
