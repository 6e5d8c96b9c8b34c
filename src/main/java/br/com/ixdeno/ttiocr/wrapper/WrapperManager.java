package br.com.ixdeno.ttiocr.wrapper;

import java.util.Hashtable;

/**
 * Lookups for XML and PDF by chaveacesso, and all emits.
 */
public interface WrapperManager {
	public String findXML(String chaveacesso, Hashtable<String, String> params)
			throws Exception;

	public Hashtable<String, String> getAllEmits() throws Exception;

	public byte[] findPDF(String chaveacesso) throws Exception;
}
