/*
 * Declares a public class with no fields or methods.
 */
package br.com.ixdeno.ttiocr.tools;

public class ConvertXMLToTxt {
}
