/*
 * Matches an OCR'd document against stored image records through the database. matchToken stores
 * the digits of serie and number tokens and appends each token's letters to a growing socialrazon
 * pattern. getXmlresults then runs processQuery, which builds LIKE patterns from these fields and
 * runs three queries in turn. Each query replaces xmlresults, so the returned list is the keys
 * found by the last, key-only query.
 */
package br.com.ixdeno.ttiocr.engine.matcher;

import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.ttiocr.persistence.XMLImageInfo;

import java.util.Vector;

import javax.persistence.Query;

/**
 * Strategy de match da image com base na pesquisa do banco de dados.
 *
 */
public class DataBaseMatcher extends AbstractMatcherStrategy
{
	// Empty until a token sets it, so the LIKE patterns below match anything in its place.
	private String serie = "";
	
	private String cnpj = "";
	
	private String ie = "";
	
	private String number = "";
	
	private String socialrazon = "";
	
	/**
	 * Each instance gets its own DAO from the factory; processQuery uses it to create the JPQL
	 * queries.
	 */
	private DAO<XMLImageInfo> daoimage = DaoFactory.createDAO(XMLImageInfo.class);
	
	@Override
	public Vector<String> getXmlresults()
	{
		processQuery();
		return xmlresults;
	}
	
	@Override
	public void matchToken(String token)
	{
		
		if(isSerie(token))
		{
			serie = onlyDigits(token);
		}
		
		if(isNumber(token))
		{
			number = onlyDigits(token);
		}
		
		String str = onlyChars(token);
		
		socialrazon +="%"+str+"%";
	}
	
	/**
	 * With cnpj empty, serie "1" and number "123", the key pattern is "NFe%%1%123%", so the parts
	 * must appear in that order.
	 */
	private void processQuery()
	{
		//Consulta com todos os campos
		String expectedkey ="NFe%"+cnpj+"%"+serie+"%"+number+"%";
		
		String sql = "SELECT i FROM XMLImageInfo AS i WHERE i.keyxml like :key AND i.ie like :ie AND i.cnpjEmitente like :cnpj AND i.socialrazon like :socialrazon";
		
		Query q = daoimage.createQuery(sql);
		q.setParameter("key", expectedkey);
		q.setParameter("ie", "%"+ie+"%");
		q.setParameter("cnpj", "%"+cnpj+"%");
		// The accumulated pattern is wrapped again; repeated percent signs match the same as one.
		q.setParameter("socialrazon", "%"+socialrazon+"%");
		
		xmlresults = new Vector<String>();
		
		// Each getResultList call executes the query again.
		if(q.getResultList()!=null && !q.getResultList().isEmpty())
		{
			for (Object info : q.getResultList())
			{
				XMLImageInfo xml = (XMLImageInfo) info;
				xmlresults.add(xml.getKeyxml());
			}
		}
		
		sql = "SELECT i FROM XMLImageInfo AS i WHERE (i.keyxml like :key AND i.ie like :ie AND i.cnpjEmitente like :cnpj) OR i.socialrazon like :socialrazon";
		
		q = daoimage.createQuery(sql);
		q.setParameter("key", expectedkey);
		q.setParameter("ie", "%"+ie+"%");
		q.setParameter("cnpj", "%"+cnpj+"%");
		q.setParameter("socialrazon", "%"+socialrazon+"%");
		
		// A new list is started here, so after this block xmlresults holds only this query's rows.
		xmlresults = new Vector<String>();
		
		if(q.getResultList()!=null && !q.getResultList().isEmpty())
		{
			for (Object info : q.getResultList())
			{
				XMLImageInfo xml = (XMLImageInfo) info;
				xmlresults.add(xml.getKeyxml());
			}
		}
		
		//Apenas chave
		sql = "SELECT i FROM XMLImageInfo AS i WHERE (i.keyxml like :key)";
		
		// Only the key pattern filters here, and its rows become the final xmlresults.
		q = daoimage.createQuery(sql);
		q.setParameter("key", expectedkey);
		
		xmlresults = new Vector<String>();
		
		if(q.getResultList()!=null && !q.getResultList().isEmpty())
		{
			for (Object info : q.getResultList())
			{
				XMLImageInfo xml = (XMLImageInfo) info;
				xmlresults.add(xml.getKeyxml());
			}
		}
	}
}
