/*
 * Declares an empty public test class with no fields or methods.
 */
package br.com.ixdeno.ttiocr.test;

public class TestCias {
}
