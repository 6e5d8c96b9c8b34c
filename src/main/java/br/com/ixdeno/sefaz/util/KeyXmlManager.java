package br.com.ixdeno.sefaz.util;

import java.security.SecureRandom;

public class KeyXmlManager {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A random string of the given number of decimal digits, as the numeric parts of a key.
	 */
	public static String generateString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}
}
