package br.com.ixdeno.sefaz.util;

/**
 * Command line settings shared by both programs, read as flag/value pairs:
 * -cfg OCR command, -o inbox folder (TTIOCR) or convert script (TTIGED), -k transform script,
 * -pfx PostScript-to-PDF command, -t ps2pdf script, -xml database settings file.
 */
public class MainParameters {

	private static String config;
	private static String outros;
	private static String keyStore;
	private static String pfx;
	private static String trustStore;
	private static String xml;

	public static void processArguments(String[] args) {
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "-cfg": config = value; break;
			case "-o": outros = value; break;
			case "-k": keyStore = value; break;
			case "-pfx": pfx = value; break;
			case "-t": trustStore = value; break;
			case "-xml": xml = value; break;
			}
		}
	}

	public static String getConfig() {
		return config;
	}

	public static String getOutros() {
		return outros;
	}

	public static String getKeyStore() {
		return keyStore;
	}

	public static String getPfx() {
		return pfx;
	}

	public static String getTrustStore() {
		return trustStore;
	}

	public static String getXml() {
		return xml;
	}
}
