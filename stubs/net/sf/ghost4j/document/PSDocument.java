/*
 * Stand-in: the old net.sf.ghost4j package is served by no registry; this class hands on to
 * org.ghost4j, its successor, which loads PostScript files the same way.
 */
package net.sf.ghost4j.document;

public class PSDocument extends org.ghost4j.document.PSDocument {

	private static final long serialVersionUID = 1L;
}
