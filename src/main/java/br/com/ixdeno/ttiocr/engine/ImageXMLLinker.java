/*
 * Links a scanned image file to XML keys by reading every stored XMLImageInfo record in the
 * XML_RECEBIDO state, turning their values into match criteria and passing those with the file to
 * an ImageProcessor. The criteria are rebuilt from the database on each link call. Records saved
 * by addToCacheWithoutImage are stored in that same state, so they take part in every later match.
 */
package br.com.ixdeno.ttiocr.engine;

import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.ttiocr.persistence.XMLImageInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.persistence.Query;

public class ImageXMLLinker {
	
	/**
	 * Created once per linker and used both to query pending records and to save new ones.
	 */
	private DAO<XMLImageInfo> daoinfo;
	
	
	public ImageXMLLinker() {
		super();
		this.daoinfo = DaoFactory.createDAO(XMLImageInfo.class);
	}
	
	
	/**
	 * Yields one ie and one cnpj criterion per distinct value, then one inumero and one iserie
	 * range running from the smallest to the largest value seen.
	 */
	@SuppressWarnings("unchecked")
	private Vector<MatchCriteria> generateCriterias(){
		Hashtable<Object, String> table = new Hashtable<Object, String>();
		Vector<MatchCriteria> criterias = new Vector<MatchCriteria>();
		Query query = this.daoinfo.createQuery("SELECT i FROM XMLImageInfo as i WHERE i.estado = :e ORDER BY i.number DESC");
		query.setParameter("e", XMLImageInfo.ESTADO_IMAGE.XML_RECEBIDO);
		List<XMLImageInfo> xmlinfos = query.getResultList();
		// Sentinels: with no records, both ranges stay at start 1000000000 and end -1.
		int maxn = -1;
		int minn = 1000000000;
		
		int maxs = -1;
		int mins = 1000000000;
		for (XMLImageInfo info:xmlinfos){
			table.put(info.getIe(), "ie");
			table.put(info.getCnpj(), "cnpj");
			table.put(info.getSerie(), "serie");
			table.put(info.getNumber(), "numero");
		}
		// The Hashtable keys are the values themselves, so a value repeated across records is
		// handled once.
		for (Object value:table.keySet()){
			String type = table.get(value);
			if (type.equals("ie")){
				MatchCriteria c = new MatchCriteria();
				c.setType("ie");
				c.setValue(value.toString());
				criterias.add(c);
			}
			if (type.equals("cnpj")){
				MatchCriteria c = new MatchCriteria();
				c.setType("cnpj");
				c.setValue(value.toString());
				criterias.add(c);
			}
			// Example: numbers 12, 5 and 9 give minn 5 and maxn 12, so the inumero range is 5 to
			// 12.
			if (type.equals("numero")){
				Integer n = (Integer)value;
				if (n<=minn){
					minn = n;
				}
				if (n>=maxn){
					maxn = n;
				}
			} 
			if (type.equals("serie")){
				Integer n = (Integer)value;
				if (n<=mins){
					mins = n;
				}
				if (n>=maxs){
					maxs = n;
				}
			}			
		}
		// one range each for the numbers and the series, once all values are seen
		MatchCriteria numberrange = new MatchCriteria();
		numberrange.setType("inumero");
		numberrange.setStart(minn);
		numberrange.setEnd(maxn);
		criterias.add(numberrange);
		MatchCriteria serierange = new MatchCriteria();
		serierange.setType("iserie");
		serierange.setStart(mins);
		serierange.setEnd(maxs);
		criterias.add(serierange);
		
		
		return criterias;
	}
	
	
	public Vector<String> linkImageToXMLKey(File file){
		Vector<MatchCriteria> criterias = this.generateCriterias();
		ImageProcessor process = new ImageProcessor(file);
		Vector<String> results = process.process(criterias);
		if (results == null || results.isEmpty()){
			
		}
		return results;
	}
	
	
	public String matchImageToXMLKey(BufferedImage buff){
		
		return null;
	}
	
	private void tryAssociate(File file){
		
	}
	
	
    public void addToCacheWithoutImage(String keyxml, Date datagerada, Date dataauto, Date datarecebida, Hashtable<String, Object> props){
    	XMLImageInfo info = new XMLImageInfo();
    	info.setKeyxml(keyxml);
    	info.setDataAutorizada(Calendar.getInstance().getTime());
    	info.setEstado(XMLImageInfo.ESTADO_IMAGE.XML_RECEBIDO);
    	this.daoinfo.saveEntity(info);
    }
    
    public void addToCacheWithoutXML(String imageid, Date datalida, Date dataprocessada){
    	
    }
	
	

}
