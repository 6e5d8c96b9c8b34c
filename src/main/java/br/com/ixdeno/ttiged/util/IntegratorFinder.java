/*
 * Looks up an external id for a document in a JDBC database configured through ttiged.* system
 * properties. The constructor loads the driver class and opens a connection, throwing if either
 * step fails. findID reopens the connection when closed, turns the query template into a prepared
 * statement with toParameterizedQuery, and returns the columnid value of the first row. It returns
 * null when there is no row or any step fails.
 */
package br.com.ixdeno.ttiged.util;

import br.com.ixdeno.sefaz.log.MyLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;

public class IntegratorFinder {
	
	
	private ResourceBundle rb;

	/**
	 * Read from system properties when the object is built, before the constructor body runs, so
	 * later property changes do not affect this instance.
	 */
	private String url = System.getProperty("ttiged.url");
	private String driver = System.getProperty("ttiged.driver");
	private String user = System.getProperty("ttiged.user");
	private String password = System.getProperty("ttiged.password");
	private String query = System.getProperty("ttiged.query");
	private String columnid = System.getProperty("ttiged.columnid");

	private Connection cx;

	public IntegratorFinder() throws Exception {

		Class.forName(driver);

		cx = DriverManager.getConnection(url, user, password);
	}

	public String findID(final Hashtable<String, Object> params) {

		try {
			// A failed reconnect is only logged; the statement below then fails and findID returns
			// null.
			if (cx == null || cx.isClosed()) {
				cx = DriverManager.getConnection(url, user, password);
			}
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);					
		}

		MyLogger.getLog().info("params:" + params);

		// each parameter name in the query template is bound as a statement parameter
		List<Object> values = new ArrayList<Object>();
		String sql = toParameterizedQuery(query, params, values);

		MyLogger.getLog().info("SQL:" + sql);

		String id = null;

		try (PreparedStatement stat = cx.prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				stat.setObject(i + 1, values.get(i));
			}

			// Closing the statement also closes its result set, on errors too.
			ResultSet res = stat.executeQuery();
			if (res.next()) {
				id = res.getString(columnid);
			}

			res.close();

		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

		MyLogger.getLog().info("SQL result:" + id);

		return id;
	}

	/**
	 * Replaces each occurrence of a parameter name in the template with ?, adding its value to
	 * values in order of appearance. A name in single quotes is bound as its string form, a bare
	 * name as the object itself, and a name is matched even inside a longer word. Example: with
	 * NUMERO=7 and CNPJ="123", "WHERE N = NUMERO AND C = 'CNPJ'" becomes "WHERE N = ? AND C = ?"
	 * with values [7, "123"].
	 */
	private static String toParameterizedQuery(final String template, final Hashtable<String, Object> params,
			final List<Object> values) {
		StringBuilder sql = new StringBuilder();
		int pos = 0;
		while (pos < template.length()) {
			int length = 0;
			Object value = null;
			for (String key : params.keySet()) {
				String quoted = "'" + key + "'";
				if (template.startsWith(quoted, pos)) {
					length = quoted.length();
					value = params.get(key).toString();
					break;
				}
				// A bare match is kept but the loop goes on, so a quoted match for a later key at
				// the same position still takes precedence.
				if (length == 0 && key.length() > 0 && template.startsWith(key, pos)) {
					length = key.length();
					value = params.get(key);
				}
			}
			if (length > 0) {
				sql.append('?');
				values.add(value);
				pos += length;
			} else {
				sql.append(template.charAt(pos));
				pos++;
			}
		}
		return sql.toString();
	}

}
