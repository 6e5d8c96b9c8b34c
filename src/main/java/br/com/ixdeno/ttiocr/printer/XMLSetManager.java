package br.com.ixdeno.ttiocr.printer;

import br.com.ixdeno.nfexml.TNFe;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.xml.XMLGenerator;
import br.com.ixdeno.ttiocr.manager.TTIOCRManager;
import br.com.ixdeno.ttiocr.persistence.XMLImageInfo;
import br.com.ixdeno.ttiocr.persistence.XMLSetInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Clase encargada de administrar los set
 * 
 * @see XMLSetInfo
 * 
 */
public class XMLSetManager {

	private DAO<XMLSetInfo> daoset;

	private DAO<XMLImageInfo> daoimage;

	private XMLGenerator gen;

	private TTIOCRManager manager;

	private SimpleDateFormat sdf;

	private int sequencenumber;

	public XMLSetManager(TTIOCRManager manager) {
		super();
		this.manager = manager;
		// The quoted 11 is literal text. At 14:05 on 3 March this gives "1103031405".
		sdf = new SimpleDateFormat("'11'MMddHHmm");
		daoset = DaoFactory.createDAO(XMLSetInfo.class);
		daoimage = DaoFactory.createDAO(XMLImageInfo.class);
		gen = new XMLGenerator("br.com.ixdeno.nfexml");
	}

	/**
	 * Returns the text from the first "<NFe" through the end of "</NFe>" (6 characters), or null
	 * if either marker is missing.
	 */
	private String extractXML(String xml) {
		int pos1 = xml.indexOf("<NFe");
		int pos2 = xml.indexOf("</NFe>");
		if (pos1 != -1 && pos2 != -1) {
			return xml.substring(pos1, pos2 + 6);
		} else {
			return null;
		}
	}

	private CanhotoInfo extractInfo(String key) {
		try {
			Hashtable<String, String> props = new Hashtable<String, String>();
			// The TTIREC property is sent with each download request.
			props.put("TTIREC", "TTIREC");
			String xml = manager.downloadXML(key, props);
			xml = extractXML(xml);
			System.out.println(xml);
			TNFe.InfNFe nfe = ((TNFe) gen.toObject(xml)).getInfNFe();
			CanhotoInfo info = new CanhotoInfo();
			info.setXmlkey(nfe.getId());
			info.setCnpj(nfe.getEmit().getCNPJ());
			info.setRazon(nfe.getEmit().getXNome());
			info.setSerie(nfe.getIde().getSerie());
			info.setNumero(nfe.getIde().getNNF());
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String generateSetNumber() {
		String number = sdf.format(Calendar.getInstance().getTime());
		// The counter is kept only in memory and restarts at zero with each new instance, so a
		// number already stored (by an earlier start in the same minute, or in another year) is
		// skipped. With counter 7 the example above becomes "11030314057".
		while (daoset.findEntity(number + sequencenumber) != null) {
			sequencenumber++;
		}
		return number + (sequencenumber++);
	}

	/**
	 * The set is saved as GERADO before the PDF is built. Afterwards each known image is marked
	 * CANHOTO_GERADO, and the set is updated with the file name. Any exception returns null, and
	 * saves already made are not undone here. One set at a time: every set is written to the same
	 * PostScript file, C:\last.ps, and converted from it.
	 */
	public synchronized File createSet(Vector<String> keyxmls,
			Hashtable<String, String> propparam) {
		try {
			String[] keyxmlss = new String[keyxmls.size()];
			keyxmls.toArray(keyxmlss);
			XMLSetInfo setinfo = new XMLSetInfo();
			setinfo.setDatagerado(Calendar.getInstance().getTime());
			setinfo.setKeyxml(keyxmlss);
			setinfo.setEstado(XMLImageInfo.ESTADO_CANHOTO.GERADO);
			// A caller-supplied "setnumber" updates the set under that number; otherwise a new
			// number is generated and a new set is saved.
			if (propparam != null && propparam.containsKey("setnumber")) {
				setinfo.setNumero(propparam.get("setnumber"));
				daoset.updateEntity(setinfo);
			} else {
				setinfo.setNumero(generateSetNumber());
				daoset.saveEntity(setinfo);
			}
			Vector<CanhotoInfo> infos = new Vector<CanhotoInfo>();
			for (String key : keyxmls) {
				CanhotoInfo info = extractInfo(key);
				info.setNumerolote(setinfo.getNumero());
				infos.add(info);
			}
			PSSerializator psser = new PSSerializator(infos, null);
			psser.process();
			File result = psser.generatePDF(setinfo.getNumero());
			for (String key : keyxmls) {
				XMLImageInfo imageinfo = daoimage.findEntity(key);
				// Keys that have no stored image are skipped without any error.
				if (imageinfo != null) {
					MyLogger.getLog().info(
							"updating:" + imageinfo.getKeyxml());
					imageinfo.setEstado(XMLImageInfo.ESTADO_IMAGE.CANHOTO_GERADO);
					imageinfo.setDataGerada(Calendar.getInstance().getTime());
					daoimage.updateEntity(imageinfo);
					daoimage.flush();
				}
			}
			Hashtable<String, String> props = new Hashtable<String, String>();
			props.put("filename", result.getAbsolutePath());
			setinfo.setProps(props);
			setinfo.setEstado(XMLImageInfo.ESTADO_CANHOTO.CANHOTO_GERADO);
			daoset.updateEntity(setinfo);
			daoset.flush();
			return result;
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			return null;
		}
	}
}
