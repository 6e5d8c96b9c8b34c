/*
 * Server-side manager behind the remote interface, which also notifies registered listeners of
 * events. Constructing it starts a directory monitor on the configured folder and hands the
 * monitor this instance. The date queries run native SQL on one shared EntityManager, created
 * lazily and guarded by synchronized methods, while lookups by key and updates go through one DAO
 * per entity type. Downloads of XML, PDFs and emitter lists go to a wrapper chosen by the TTINFE
 * or TTIREC key in props. Storing a recognized image ends by notifying listeners with an
 * ImageReadedTTIEvent.
 */
package br.com.ixdeno.ttiocr.manager;

import br.com.ixdeno.sefaz.listeners.TTIEventListener;
import br.com.ixdeno.sefaz.listeners.TTIEventNotifier;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.persistence.dao.MyEntityManagerFactory;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiocr.engine.ImageXMLLinker;
import br.com.ixdeno.ttiocr.engine.OCRBarcodeEngine;
import br.com.ixdeno.ttiocr.engine.OCRProcessImage;
import br.com.ixdeno.ttiocr.engine.OCRTxtEngine;
import br.com.ixdeno.ttiocr.listener.ImageReadedTTIEvent;
import br.com.ixdeno.ttiocr.monitor.DirectoryMonitorThread;
import br.com.ixdeno.ttiocr.persistence.XMLImageInfo;
import br.com.ixdeno.ttiocr.persistence.XMLSetInfo;
import br.com.ixdeno.ttiocr.printer.XMLSetManager;
import br.com.ixdeno.ttiocr.util.ImageUtil;
import br.com.ixdeno.ttiocr.wrapper.TTINFeWrapperManager;
import br.com.ixdeno.ttiocr.wrapper.TTIRecWrapperManager;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class TTIOCRManagerImpl implements TTIOCRManager, TTIEventNotifier{

	
	/**
	 * There is one DAO per entity type, and findEntity picks among these three by class.
	 */
	private DAO<XMLImageInfo> dao = DaoFactory.createDAO(XMLImageInfo.class);
	private DAO<XMLSetInfo> daoset = DaoFactory.createDAO(XMLSetInfo.class);
	private DAO<User> daouser = DaoFactory.createDAO(User.class);
	private ImageUtil util = new ImageUtil();
	
	/**
	 * Listeners kept in the order they registered; being a Vector, each add from a different RMI
	 * thread is synchronized.
	 */
	private Vector<TTIEventListener> listeners = new Vector<TTIEventListener>();
	
	private ImageXMLLinker ocrengine = new ImageXMLLinker();
	/**
	 * Receives this instance, and generateCanhoto delegates to it.
	 */
	private XMLSetManager setmanager = new XMLSetManager(this);
	
	/**
	 * Shared by findXMLSetInfo and findXMLImageInfo, both synchronized, so only one query uses it
	 * at a time; it is created on first use and again whenever it is found closed.
	 */
	private EntityManager entitymanager;
	
	
	/**
	 * Monitoring starts as soon as the manager exists, so MainParameters must already be parsed
	 * when this runs.
	 */
	public TTIOCRManagerImpl()
	{
		DirectoryMonitorThread.start(this, new File(MainParameters.getOutros()));
	}
	
	/**
	 * Builds a filter fragment in which each condition starts with " and ": the emitter if given,
	 * then the single destination, or else an OR group over the CNPJS array in props. Example: no
	 * emitter, no destination and CNPJS {"1","2"} give " and ( CNPJDESTINATARIO = '1' or
	 * CNPJDESTINATARIO = '2' ) ".
	 */
	private String createQuery(String cnpjemit,String cnpjdest,Hashtable<String, Object> props)
	{
		String sql = "";
		if(cnpjemit != null)
			sql += " and CNPJEMITENTE = '" + cnpjemit + "' ";
		
		if(cnpjdest != null)
			sql += " and CNPJDESTINATARIO = '" + cnpjdest + "' ";
		else
		{
			// props must be non-null on this path, and CNPJS, when present, must be a String array
			// or the cast throws ClassCastException.
			String[] cnpjs = (String[]) props.get("CNPJS");
			if(cnpjs != null)
			{
				String orcnpjs = "";
				for(String cnpj : cnpjs)
				{
					orcnpjs += " CNPJDESTINATARIO = '" + cnpj + "' or";
				}
				
				// strip the trailing "or"
				orcnpjs = orcnpjs + "@";
				// Only the last "or" is removed, because only it is followed by the "@" marker.
				orcnpjs = orcnpjs.replace("or@", "");
				
				sql += " and (" + orcnpjs + ") ";
			}
		}
		
		return sql;
	}
	
	/**
	 * Rereads the XML configuration named in the arguments each time it is called, then opens a
	 * new EntityManager with that database configuration.
	 */
	private EntityManager createEntityManager()
	{
		XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
		config.make();
		DBConfig dbConfig = config.getDbConfig();
		return MyEntityManagerFactory.createEntityManager(dbConfig);
	}
	
	/**
	 * Returns the set records generated from d1 00:00:01 to d2 23:59:59, newest first. When d2 is
	 * given, d1 must be non-null or formatting it throws. Without d2, every record from a fixed
	 * start date is returned.
	 */
	@Override
	public synchronized Vector<XMLSetInfo> findXMLSetInfo(String cnpjEmt,String cnpjDest, Date d1, Date d2,Hashtable<String, Object> props) throws RemoteException {
		
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		
		String sql = null;
		if(d2 != null)
			sql = "SELECT * FROM XMLSetInfo where datagerado >= '" + sf.format(d1).toUpperCase() + " 00:00:01' and datagerado <= '" + sf.format(d2).toUpperCase() + " 23:59:59' "
			+ " order by datagerado DESC";
		else
		{
			try {
				// Overrides any d1 the caller passed; parsing this fixed literal does not fail.
				d1 = sf.parse("2010-01-01");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			sql = "SELECT * FROM XMLSetInfo where datagerado >= '" + sf.format(d1).toUpperCase() + " 00:00:01'"
			+ " order by datagerado DESC";
		}
		
		
		MyLogger.getLog().info("Query: " + sql);
		
		if(entitymanager == null || !entitymanager.isOpen())
			entitymanager = createEntityManager();
		
		// Detaches the entities cached by earlier calls, so this query loads the rows afresh from
		// the database.
		entitymanager.clear();
		
		// Native query whose rows are mapped onto XMLSetInfo, so the selected columns must match
		// that entity's mapping.
		Query q = entitymanager.createNativeQuery(sql, XMLSetInfo.class);
		List<XMLSetInfo> results = q.getResultList();
		return (Vector) results;
	}
	
	/**
	 * Works like findXMLSetInfo, but over XMLImageInfo and its DATARECEBIDA column.
	 */
	@Override
	public synchronized Vector<XMLImageInfo> findXMLImageInfo(String cnpjEmt,String cnpjDest, Date d1, Date d2,Hashtable<String, Object> props) throws RemoteException
	{
		
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		
		String sql = null;
		if(d2 != null)
			sql = "SELECT * FROM XMLImageInfo where DATARECEBIDA >= '" + sf.format(d1).toUpperCase() + " 00:00:01' and DATARECEBIDA <= '" + sf.format(d2).toUpperCase() + " 23:59:59' "
			+ " order by DATARECEBIDA DESC";
		else
		{
			try {
				d1 = sf.parse("2010-01-01");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			sql = "SELECT * FROM XMLImageInfo where DATARECEBIDA >= '" + sf.format(d1).toUpperCase() + " 00:00:01'"
			+ " order by DATARECEBIDA DESC";
		}
		
		
		MyLogger.getLog().info("Query: " + sql);
		
		if(entitymanager == null || !entitymanager.isOpen())
			entitymanager = createEntityManager();
		
		entitymanager.clear();
		
		Query q = entitymanager.createNativeQuery(sql, XMLImageInfo.class);
		List<XMLImageInfo> results = q.getResultList();
		
		return (Vector) results;
		
	}

	/**
	 * Finds the records whose keyxml equals idimage and uses the first. It decodes the stored
	 * bytes, converts the image to mono, scales it with scaleImageQuarter and re-encodes it. It
	 * returns null when nothing matches or any step throws.
	 */
	@Override
	public byte[] downloadImage(String idimage,Hashtable<String, String> props) throws RemoteException {
		
		MyLogger.getLog().info("find img:" + idimage);
		try
		{
			Query q = dao.createQuery("SELECT a FROM XMLImageInfo as a WHERE a.keyxml = :keyxml");
			q.setParameter("keyxml", idimage);
			List<XMLImageInfo> result = q.getResultList();
			if(result.size() < 1 )
			{
				return null;
			}
			XMLImageInfo info = result.get(0);
			byte[] buffer = info.getImage();
			
			BufferedImage img = util.loadImage(buffer);
			
			img = util.convertToMono(img);
			img = util.scaleImageQuarter(img);
			
			return util.writeImage(img);
		}catch(Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			return null;
		}
		
		
	}

	/**
	 * Uses TTINFeWrapperManager when props has TTINFE, which wins if both keys are present, and
	 * otherwise TTIRecWrapperManager when props has TTIREC. With neither key the result is null. A
	 * null props makes the else-if throw, which the catch turns into null as well.
	 */
	@Override
	public String downloadXML(String id,Hashtable<String, String> props) throws RemoteException {
		
		try
		{
			
			if(props != null && props.containsKey("TTINFE"))
			{
				TTINFeWrapperManager wrap = new TTINFeWrapperManager();
				return wrap.findXML(id, props);	
			}
			else if(props.containsKey("TTIREC"))
			{
				TTIRecWrapperManager wrap = new TTIRecWrapperManager();
				return wrap.findXML(id, props);
			}
		}catch(Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			return null;
		}
		
		return null;
		
	}
	
	
	/**
	 * Passes this manager and the file to a new OCRProcessImage and runs it, logging any failure
	 * before rethrowing it.
	 */
	@Override
	public void processImageFile(File file) throws RemoteException {
		try
		{
			OCRProcessImage process = new OCRProcessImage(this, file);
			process.process();
		}catch(Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			// thrown on, so that the monitor keeps the file
			throw new RemoteException(e.getLocalizedMessage(), e);
		}
		
	}

	/**
	 * Duplicates are not checked, so a listener added twice is notified twice.
	 */
	public void addListener(TTIEventListener listener) throws RemoteException {
		listeners.add(listener);
		
	}

	/**
	 * Each listener gets the event in registration order. An exception from one listener is
	 * logged, and the remaining listeners are still notified.
	 */
	@Override
	public void notifyEvent(TTIEvent event) throws RemoteException {
		// a copy, so that a listener may be added while the others are notified
		for (TTIEventListener listener : new Vector<TTIEventListener>(listeners)) {
			
			try
			{
				listener.processEvent(event);
			}catch(Exception e)
			{
				MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			}
			
		}
		
	}

	/**
	 * Returns whatever file the set manager creates for the given XML keys.
	 */
	@Override
	public File generateCanhoto(Vector<String> xmlkeys,Hashtable<String, String> props) throws RemoteException {
		return setmanager.createSet(xmlkeys, props);
		
	}

	/**
	 * Canonical paths resolve "..", so C:\x\..\set.pdf passes the check while C:\x\set.pdf does
	 * not. An accepted file is read into a buffer of its full length and returned; failures log
	 * and return null.
	 */
	@Override
	public byte[] downloadPDF(File pdffile,Hashtable<String, String> props) throws RemoteException {
		try
		{
			// only the set PDFs that generateCanhoto writes into C:\ are served
			if(!new File("C:\\").getCanonicalFile().equals(pdffile.getCanonicalFile().getParentFile()))
			{
				MyLogger.getLog().info("Invalid file:" + pdffile);
				return null;
			}
			byte[] buffer = new byte[(int) pdffile.length()];
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(pdffile));
			input.read(buffer, 0, buffer.length);
			input.close();
			return(buffer);
		}catch(Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			return null;
		}
		
	}

	/**
	 * Same TTINFE-then-TTIREC dispatch as downloadXML, returning the chosen wrapper's PDF bytes
	 * for the id.
	 */
	@Override
	public byte[] downloadPDFXML(String id, Hashtable<String, String> props) throws RemoteException {
		
		try
		{
		
			if(props != null && props.containsKey("TTINFE"))
			{
				TTINFeWrapperManager wrap = new TTINFeWrapperManager();
				return wrap.findPDF(id);	
			}
			else if(props.containsKey("TTIREC"))
			{
				TTIRecWrapperManager wrap = new TTIRecWrapperManager();
				return wrap.findPDF(id);
			}
		
		}catch(Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			return null;
		}
		
		return null;
	}

	
	/**
	 * Same dispatch, returning the wrapper's emitter table. After a logged exception it falls
	 * through to the final null.
	 */
	@Override
	public Hashtable<String, String> getAllEmits(Hashtable<String, String> props) throws RemoteException {
		
		try
		{
			
			if(props != null && props.containsKey("TTINFE"))
			{
				TTINFeWrapperManager wrap = new TTINFeWrapperManager();
				return wrap.getAllEmits();	
			}
			else if(props.containsKey("TTIREC"))
			{
				TTIRecWrapperManager wrap = new TTIRecWrapperManager();
				return wrap.getAllEmits();
			}
		}catch(Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
		
		return null;
	}

	/**
	 * Checks keys in a fixed order and acts on the first present. persist updates the given
	 * XMLSetInfo; email does nothing; smtpinfo returns a table with an empty smtpinfo entry;
	 * ocrfile returns barcode and text results. Any other table replaces the image of the
	 * XMLImageInfo named by id. A null params returns null, and so does every branch except
	 * smtpinfo and ocrfile.
	 */
	@Override
	public synchronized Hashtable<String, Object> genericRemoteCall(Hashtable<String,Object> params) throws RemoteException {
		if(params != null)
		{
			MyLogger.getLog().info(params.toString());
			if(params.containsKey("persist"))
			{
				daoset.updateEntity((XMLSetInfo) params.get("persist"));
			}
			
			else if(params.containsKey("email"))
			{
				// e-mail requests are accepted but not handled
			}
			else if(params.containsKey("smtpinfo"))
			{
				
				Hashtable<String, Object> retparam = new Hashtable<String, Object>();
				retparam.put("smtpinfo", "");
				return retparam;
			}
			else if(params.containsKey("ocrfile"))
			{
				// ocrfile must hold a File. Each engine runs in its own try, so a failure in one
				// still leaves the other's entry in the result.
				File f = (File) params.get("ocrfile");
				try
				{
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					String result = null;
					try
					{
						OCRBarcodeEngine ocrengine = new OCRBarcodeEngine();
						result = ocrengine.getDecodeText(f);
						MyLogger.getLog().info("result ocrtext:" + result);
						// A null result is stored as an empty string, since a Hashtable rejects
						// null values.
						if(result == null)
							props.put("barcode", "");
						else
							props.put("barcode", result);
					}catch(Exception e)
					{
						MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
						props.put("barcode", "");
					}
					
					String text = null;
					
					try
					{
						OCRTxtEngine txtocrengine = new OCRTxtEngine();
						text = txtocrengine.extracText(f);
						MyLogger.getLog().info("result ocrtext:" + text);
						if(text == null)
							props.put("text", "");
						else
							props.put("text", text);
					}catch(Exception e)
					{
						MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
						props.put("text", ""); 
					}
					
					return props;
					
				}catch(Exception e)
				{
					MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
				}
			}
			
			else
			{
				// Reached by any table that has none of the earlier keys, so it must carry a
				// String id and a byte[] image.
				String id = (String)params.get("id");
				XMLImageInfo info = dao.findEntity(id);
				byte[] image = (byte[]) params.get("image");
				info.setImage(image);
				dao.updateEntity(info);
			}
		}
		
		return null;
	}

	/**
	 * Picks the DAO by exact class equality, so any other class, subclasses included, gets null.
	 */
	@Override
	public Object findEntity(Object id,Class classs) throws RemoteException {
		if(classs.equals(XMLSetInfo.class))
			return daoset.findEntity(id);
		else if(classs.equals(XMLImageInfo.class))
			return dao.findEntity(id);
		else if(classs.equals(User.class))
			return daouser.findEntity(id);
		else
			return null;
	}

	/**
	 * Adds the "NFe" prefix when missing, so "123" becomes "NFe123", and encodes the image. An
	 * existing record gets the bytes, the IMAGEM_RECEBIDA state and the current time as received
	 * date. Otherwise a new record is saved as NAO_PROCESSADO, with both dates set to now.
	 * Failures are only logged.
	 */
	@Override
	public void updateRecognizedImage(String keyxml, BufferedImage image,Hashtable<String, Object> prop) throws RemoteException {
		
		try
		{
			if(!keyxml.startsWith("NFe"))
				keyxml = "NFe" + keyxml;
			
			
			byte[] imagebytes = util.writeImage(image);
			
			XMLImageInfo info = dao.findEntity(keyxml);
			if(info != null)
			{
				info.setImage(imagebytes);
				info.setEstado(XMLImageInfo.ESTADO_IMAGE.IMAGEM_RECEBIDA);
				info.setDataRecebida(Calendar.getInstance().getTime());
				dao.updateEntity(info);
				dao.flush();
			}else
			{
				XMLImageInfo infonew = new XMLImageInfo();
				infonew.setKeyxml(keyxml);
				infonew.setImage(imagebytes);
				infonew.setEstado(XMLImageInfo.ESTADO_IMAGE.NAO_PROCESSADO);
				infonew.setDataRecebida(Calendar.getInstance().getTime());
				infonew.setDataGerada(Calendar.getInstance().getTime());
				dao.saveEntity(infonew);
				dao.flush();
			}
			
			// Sent only after the save and flush succeed, so an exception before this point also
			// skips the notification.
			ImageReadedTTIEvent event = new ImageReadedTTIEvent();
			event.setImageid(keyxml);
			event.setKeyxml(keyxml);
			notifyEvent(event);
		}catch(Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
		
	}

	/**
	 * Sends an ImageReadedTTIEvent whose key is "close all" and whose image id is left unset.
	 */
	@Override
	public void closeDialogs() throws RemoteException {
		try
		{
			ImageReadedTTIEvent event = new ImageReadedTTIEvent();
			event.setKeyxml("close all");
			notifyEvent(event);
		}catch(Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
		
	}

}
