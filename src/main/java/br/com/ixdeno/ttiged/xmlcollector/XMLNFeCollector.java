package br.com.ixdeno.ttiged.xmlcollector;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.persistence.SystemParams;
import br.com.ixdeno.ttiged.persistence.XMLData;

import java.io.File;
import java.io.FileFilter;
import java.util.TimerTask;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Polls one directory every 5 seconds, processing each XML file and deleting it once stored. If the
 * directory cannot be listed, listFiles returns null and the loop throws, which ends run().
 */
public class XMLNFeCollector extends TimerTask implements Runnable
{

	private DAO<SystemParams> daoparams;
	
	private DAO<XMLData> daoxmldata;
	
	private EntityManagerFactory emfact;
	
	private EntityManager em;

	private File xmlinputdir; 
	
	private TTIClientManager manager;
	
	
	public XMLNFeCollector(TTIClientManager manager, EntityManagerFactory emfact) 
	{
		this.manager = manager;
		this.emfact = emfact;
		this.em = this.emfact.createEntityManager();
		this.daoparams = DaoFactory.createDAO(SystemParams.class, this.em);
		this.daoxmldata = DaoFactory.createDAO(XMLData.class, this.em);
		// param is never loaded, so the input directory is always the user's home directory.
		SystemParams param = null;
		
		if (param != null && param.getValue() != null)
		{
			this.xmlinputdir = new File(param.getValue());
		}else
		{
			this.xmlinputdir = new File(System.getProperty("user.home"));
		}
		
		MyLogger.getLog().info("Reading from: "+this.xmlinputdir.getAbsolutePath());
		
	}
	
	@Override
	public void run() 
	{
		while (true)
		{
			File[] files = this.xmlinputdir.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname)
				{
					// The suffix check runs on the whole path, so a file named "fooxml" with no
					// dot also matches, but a mixed case like "Xml" does not.
					if (pathname.isFile()  && (pathname.getAbsolutePath().endsWith("xml") || pathname.getAbsolutePath().endsWith("XML"))) 
					{
						return true;
					}
					return false;
				}
			});
			
			for (File file:files)
			{
				
				MyLogger.getLog().info("Reading: "+file.getAbsolutePath());
				
				// All processors share this single EntityManager.
				XMLFileProcessor proc = new XMLFileProcessor(this.manager,this.em,file);
				try
				{
					proc.process();
					// Deleted once it is stored; a file that can't be read or stored stays and is
					// tried again on the next pass.
					file.delete();
				} catch (Exception e)
				{
					MyLogger.getLog().info("Not stored: "+file.getAbsolutePath());
				}
			}
		
			try
			{
				Thread.sleep(5000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				// an interrupt stops the polling
				Thread.currentThread().interrupt();
				return;
			}
		}
		
	}
	
	
}
