package br.com.ixdeno.ttiocr.engine;

/**
 * A value the OCR text may match: a type with a value ("ie", "cnpj") or with a range
 * ("inumero", "iserie").
 */
public class MatchCriteria {

	private String type;
	private String value;
	private int start;
	private int end;

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
