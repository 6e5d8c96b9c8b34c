package br.com.ixdeno.ttiocr.wrapper;

import java.util.Hashtable;

/**
 * Lookups for XML by customer, all emits, and PDF by chaveacesso.
 */
public interface WrapperManager {
	public String findXML(String customer, Hashtable<String, String> params)
			throws Exception;

	public Hashtable<String, String> getAllEmits() throws Exception;

	public byte[] findPDF(String chaveacesso) throws Exception;
}
