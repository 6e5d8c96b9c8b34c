/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.ixdeno.ttiocr.printer.email;

public class EmailSender {
}
