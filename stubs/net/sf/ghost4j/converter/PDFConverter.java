/*
 * Stand-in: the old net.sf.ghost4j package is served by no registry; this class hands on to
 * org.ghost4j, whose converter runs Ghostscript (libgs) in the process.
 */
package net.sf.ghost4j.converter;

public class PDFConverter extends org.ghost4j.converter.PDFConverter {
}
