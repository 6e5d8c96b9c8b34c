package br.com.ixdeno.sefaz.xml;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Turns XML text into the JAXB objects of one package. The context is made on the first
 * toObject, so naming a package builds nothing.
 */
public class XMLGenerator {

	private String packageName;
	private JAXBContext context;

	public XMLGenerator(String packageName) {
		this.packageName = packageName;
	}

	public Object toObject(String xml) throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(packageName);
		}
		return context.createUnmarshaller().unmarshal(new StringReader(xml));
	}
}
