/*
 * Declares an empty listener class, with no fields or methods.
 */
package br.com.ixdeno.ttiocr.wrapper.ttireclistener;

public class TTIRecListener {
}
