package br.com.ixdeno.ttiocr.engine.matcher;

import java.util.Vector;

/**
 * Matches the OCR text of an image, token by token, to XML keys. As on the canhoto, a series has
 * one to three digits and a number more than three.
 */
public abstract class AbstractMatcherStrategy {

	protected Vector<String> xmlresults;

	private String maxStringSequence = "";

	public abstract void matchToken(String token);

	public Vector<String> getXmlresults() {
		return xmlresults;
	}

	protected boolean isSerie(String token) {
		int digits = onlyDigits(token).length();
		return digits >= 1 && digits <= 3;
	}

	protected boolean isNumber(String token) {
		int digits = onlyDigits(token).length();
		return digits > 3 && digits <= 9;
	}

	/**
	 * True when the token's letters are the longest run seen so far by this matcher.
	 */
	protected boolean isMaxStringSequence(String token) {
		String chars = onlyChars(token);
		if (chars.length() > maxStringSequence.length()) {
			maxStringSequence = chars;
			return true;
		}
		return false;
	}

	protected String onlyDigits(String token) {
		StringBuilder sb = new StringBuilder();
		if (token != null) {
			for (char ch : token.toCharArray()) {
				if (Character.isDigit(ch)) {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}

	protected String onlyChars(String token) {
		StringBuilder sb = new StringBuilder();
		if (token != null) {
			for (char ch : token.toCharArray()) {
				if (Character.isLetter(ch)) {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}
}
