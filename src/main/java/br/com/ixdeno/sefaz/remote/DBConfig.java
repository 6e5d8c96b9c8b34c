/*
 * Serializable holder of database connection settings, filled by XMLConfigSystem and read by
 * MyEntityManagerFactory; setters do no checks, so any field may be null.
 */
package br.com.ixdeno.sefaz.remote;

import java.io.Serializable;

/**
 * Where a program's database is: JDBC url, driver class, user and password.
 */
public class DBConfig implements Serializable {

	/**
	 * A fixed version keeps serialized copies compatible while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String url;
	private String driver;
	private String user;
	private String password;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
