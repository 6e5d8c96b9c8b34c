package br.com.ixdeno.sefaz.log;

import java.util.logging.Logger;

/**
 * The one logger that both programs write to.
 */
public class MyLogger {

	private static final Logger LOG = Logger.getLogger("br.com.ixdeno");

	public static Logger getLog() {
		return LOG;
	}
}
