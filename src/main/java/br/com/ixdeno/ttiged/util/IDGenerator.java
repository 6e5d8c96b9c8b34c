package br.com.ixdeno.ttiged.util;

import java.util.UUID;

public class IDGenerator {

	/**
	 * A new unique id for a folder, a document or an event.
	 */
	public static String createID() {
		return UUID.randomUUID().toString();
	}
}
