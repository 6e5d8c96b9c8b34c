/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.ixdeno.ttiocr.engine;

public class WordProcessor
{

}
