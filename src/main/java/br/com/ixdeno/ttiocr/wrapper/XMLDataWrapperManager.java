package br.com.ixdeno.ttiocr.wrapper;

import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.persistence.dao.MyEntityManagerFactory;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.ttiged.persistence.XMLData;

import java.util.Hashtable;
import java.util.List;

/**
 * Answers from the NF-e documents stored as XMLData (filled by TTIGED's XML collector) in the
 * database that -xml names. Each instance reads through an EntityManager of its own, so it sees
 * what was stored since. Unknown keys answer null.
 */
public class XMLDataWrapperManager implements WrapperManager {

	private DAO<XMLData> dao;

	public XMLDataWrapperManager() {
		XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
		config.make();
		dao = DaoFactory.createDAO(XMLData.class, MyEntityManagerFactory.createEntityManager(config.getDbConfig()));
	}

	@Override
	public String findXML(String id, Hashtable<String, String> params) throws Exception {
		XMLData xmldata = dao.findEntity(id);
		return xmldata == null ? null : xmldata.getXmlString();
	}

	@Override
	public Hashtable<String, String> getAllEmits() throws Exception {
		Hashtable<String, String> emits = new Hashtable<String, String>();
		List<?> cnpjs = dao.createQuery("SELECT DISTINCT x.cnpjemit FROM XMLData AS x WHERE x.cnpjemit IS NOT NULL").getResultList();
		for (Object cnpj : cnpjs) {
			emits.put(cnpj.toString(), cnpj.toString());
		}
		return emits;
	}

	@Override
	public byte[] findPDF(String id) throws Exception {
		XMLData xmldata = dao.findEntity(id);
		return xmldata == null ? null : xmldata.getPdffile();
	}
}
