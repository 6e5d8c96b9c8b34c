/*
 * Parses the settings file with DOM when make() runs, and turns the first url, driver, user and
 * password elements into a DBConfig. getDbConfig returns null until make has succeeded.
 */
package br.com.ixdeno.sefaz.systemconfig;

import br.com.ixdeno.sefaz.remote.DBConfig;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads the settings file that -xml names:
 * &lt;config&gt;&lt;database&gt;&lt;url/&gt;&lt;driver/&gt;&lt;user/&gt;&lt;password/&gt;&lt;/database&gt;&lt;/config&gt;.
 */
public class XMLConfigSystem {

	private String path;
	private DBConfig dbConfig;

	public XMLConfigSystem(String path) {
		this.path = path;
	}

	public void make() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
			dbConfig = new DBConfig();
			dbConfig.setUrl(text(doc, "url"));
			dbConfig.setDriver(text(doc, "driver"));
			dbConfig.setUser(text(doc, "user"));
			dbConfig.setPassword(text(doc, "password"));
		} catch (Exception e) {
			// Any parse or I/O failure becomes an unchecked IllegalStateException, and dbConfig
			// keeps its earlier value.
			throw new IllegalStateException("cannot read settings file " + path, e);
		}
	}

	private static String text(Document doc, String tag) {
		// Tags match anywhere in the document, not only under database; a missing tag gives null
		// and a present one its trimmed text.
		return doc.getElementsByTagName(tag).getLength() == 0 ? null
				: doc.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	public DBConfig getDbConfig() {
		return dbConfig;
	}
}
