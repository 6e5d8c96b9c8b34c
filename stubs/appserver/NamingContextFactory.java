/*
 * Stand-in for the application server's naming (JNDI), which is not rebuilt. new InitialContext()
 * gets it through jndi.properties. lookup resolves TTIGEDXMLPrinterBean/remote to the DANFE printer
 * stand-in and any other name, such as TTIGEDClientManagerServiceBean/remote, in the RMI registry
 * on localhost, where the TTIGED start binds the manager. Other Context methods are not supported.
 */
package appserver;

import java.lang.reflect.Proxy;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class NamingContextFactory implements InitialContextFactory {

	public static final String PRINTER = "TTIGEDXMLPrinterBean/remote";

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					if (method.getName().equals("lookup") && args[0] instanceof String) {
						return lookup((String) args[0]);
					}
					if (method.getName().equals("close")) {
						return null;
					}
					throw new OperationNotSupportedException(method.getName());
				});
	}

	private static Object lookup(String name) throws NamingException {
		if (PRINTER.equals(name)) {
			return new TTIGEDXMLPrinterBean();
		}
		try {
			return LocateRegistry.getRegistry("localhost").lookup(name);
		} catch (Exception e) {
			NamingException ne = new NameNotFoundException(name);
			ne.setRootCause(e);
			throw ne;
		}
	}
}
