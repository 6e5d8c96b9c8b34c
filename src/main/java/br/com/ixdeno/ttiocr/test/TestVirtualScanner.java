/*
 * Drives TTIClientManagerImpl through scripted sequences of process calls on one sample image,
 * using a JPA EntityManager from the TTIPUMySQL persistence unit. main registers a listener that
 * records the id of each ResultProcessEvent. It then runs two identical rounds: select
 * CreateFolderState and process with no data, then select AddCanhotoState, pass the props table,
 * process the image twice and finish with an all-null call. main2 runs another sequence in SYNC
 * mode with checkcanhotos on, interleaving image calls with calls that carry only a props table.
 */
package br.com.ixdeno.ttiocr.test;

import br.com.ixdeno.sefaz.listeners.TTIEventListener;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;
import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.client.TTIClientManagerImpl;
import br.com.ixdeno.ttiged.client.virtualscanner.states.AddCanhotoState;
import br.com.ixdeno.ttiged.client.virtualscanner.states.CreateFolderState;
import br.com.ixdeno.ttiged.client.virtualscanner.states.ProcessDocumentContext;
import br.com.ixdeno.ttiged.listener.events.ResultProcessEvent;
import br.com.ixdeno.ttiged.util.Configurator;
import br.com.ixdeno.ttiocr.util.ReaderFile;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class TestVirtualScanner {
	/**
	 * Holds the same EntityManager that main gives the client; main2 never sets it.
	 */
	public static EntityManager emm;

	public static void main(String[] args) {
		Configurator.configure();

		
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("TTIPUMySQL");
		EntityManager em = emf.createEntityManager();
		
		TTIClientManagerImpl client = new TTIClientManagerImpl(em, emf);
		emm = em;
		
		// Declared final so the anonymous listener can capture it; Vector's methods are
		// synchronized, which matters if events arrive on another thread.
		final Vector<String> resultseventsid = new Vector<>();
		try {
			client.addListener(new TTIEventListener() {
				
				@Override
				public void processEvent(TTIEvent event) throws RemoteException {
					
					if(event instanceof ResultProcessEvent){
						ResultProcessEvent result = (ResultProcessEvent)event;
						System.out.println("*********************"+result.getEventid());
						resultseventsid.add(result.getEventid());
					}
					
					
				}
			});
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		ResultProcessEvent event  = new ResultProcessEvent();

		try {

			String url = "/home/user/image/TTI_Teste_Cinza.jpg";
			byte[] imagebytes = ReaderFile.readImageFile(url);
			ProcessDocumentContext context = new ProcessDocumentContext();
			
			context.setMode(ProcessDocumentContext.MODE_SCANNER.ASYNC);
			client.setState(null, CreateFolderState.class);
			client.process(null, null, null, null);
			
			client.setState(null, AddCanhotoState.class);
			Hashtable<String, Object> params = new Hashtable<>();
			// In this table canhoto checking is off, autonumeration and onlycanhotos are on, and
			// the mode is asynchronous; the second round passes the same table again after
			// switching state.
			params.put("checkcanhotos", false);
			params.put("autonumeration", true);
			params.put("onlycanhotos", true);
			params.put("mode", ProcessDocumentContext.MODE_SCANNER.ASYNC);
			client.setProps(params);
			client.process(null, imagebytes, null, null);

			client.process(null, imagebytes, null, null);

			// The third call carries neither image nor props, the same shape as the
			// CreateFolderState calls.
			client.process(null, null, null, null);

			client.setState(null, CreateFolderState.class);
			client.process(null, null, null, null);
			
			client.setState(null, AddCanhotoState.class);
			client.setProps(params);
			client.process(null, imagebytes, null, null);

			client.process(null, imagebytes, null, null);

			client.process(null, null, null, null);
			
								
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public static void main2(String[] args) {
		Configurator.configure();

		
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("TTIPUMySQL");
		EntityManager em = emf.createEntityManager();
		
		TTIClientManager client = new TTIClientManagerImpl(em, emf);

		ResultProcessEvent event  = new ResultProcessEvent();

		try {

			String url = "/home/user/image/TTI_Teste_Cinza.jpg";
			byte[] imagebytes = ReaderFile.readImageFile(url);
			
			// No props have been set yet, so this first call runs with whatever state and props
			// the new client starts with.
			client.process(null, null, null, null);
			
			
			Hashtable<String, Object> params = new Hashtable<>();
			params.put("checkcanhotos", true);
			params.put("mode", ProcessDocumentContext.MODE_SCANNER.SYNC);
			client.setProps(params);
			
			
			client.process(null, imagebytes, null, null);
			// With time at zero, each sleep gives no real pause, so the printed markers only show
			// progress between calls.
			long time =0;
			System.out.println("pause1");
			Thread.sleep(time);
			Hashtable<String, Object> props = new Hashtable<>();
			// These props go in as the fourth argument of process rather than through setProps and
			// carry conhecimentoid and canhoto1; a later call passes canhotoid the same way.
			props.put("conhecimentoid", "abc");
			props.put("canhoto1", "1234");
			client.process(null, null, null, props);
			System.out.println("pause2");
			Thread.sleep(time);
			client.process(null, imagebytes, null, null);

			System.out.println("pause3");
			Thread.sleep(time);
			client.process(null, imagebytes, null, null);

			System.out.println("pause4");
			Thread.sleep(time);
			client.process(null, imagebytes, null, null);

			System.out.println("pause5");
			Thread.sleep(time);
			props = new Hashtable<>();
			props.put("canhotoid", "1234");
			client.process(null, null, null, props);
			client.process(null, null, null, null);
			
			
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
