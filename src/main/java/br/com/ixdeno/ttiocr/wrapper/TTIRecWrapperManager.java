package br.com.ixdeno.ttiocr.wrapper;

import java.util.Hashtable;

/**
 * Every lookup here returns null, so callers must handle null results.
 */
public class TTIRecWrapperManager implements WrapperManager {

	@Override
	public String findXML(String id, Hashtable<String, String> params)
			throws Exception {
		return null;
	}

	@Override
	public Hashtable<String, String> getAllEmits() throws Exception {
		return null;
	}

	@Override
	public byte[] findPDF(String id) throws Exception {
		return null;
	}

}
