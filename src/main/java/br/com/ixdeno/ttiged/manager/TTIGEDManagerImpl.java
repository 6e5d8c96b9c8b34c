/*
 * Implements the manager over a single EntityManager. Each entity class gets a DAO that is built
 * on first use, cached, and reused by the persist, find and query methods. Peer listeners are kept
 * in a map keyed by peer id, and notifyEvent sends each event to the one listener registered for
 * the given peer. The shared instance comes from create.
 */
package br.com.ixdeno.ttiged.manager;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;
import br.com.ixdeno.ttiged.listener.TTIPeerListener;

import java.util.Hashtable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class TTIGEDManagerImpl implements TTIGEDManager{
	
	/**
	 * Shared instance built by the first call to create; later calls return it and ignore the
	 * EntityManager they pass.
	 */
	private static TTIGEDManager INSTANCE = null;
	public static TTIGEDManager create(EntityManager em){
		if(INSTANCE == null){
			INSTANCE = new TTIGEDManagerImpl(em);
		}
		return INSTANCE;
	}
	
	/**
	 * One DAO per entity class, all built over the same EntityManager, so every DAO works in the
	 * same persistence context.
	 */
	private Hashtable<Class, DAO> daos = null;
	private Hashtable<String, TTIPeerListener> listeners;
	private EntityManager em = null;
	public TTIGEDManagerImpl(EntityManager em){
		this.em = em;
		this.daos = new Hashtable<Class, DAO>();
		listeners = new Hashtable<String, TTIPeerListener>();
	}
	
	/**
	 * Looks up the cached DAO for the class; on a miss it asks DaoFactory for a new one and stores
	 * it, so later calls with the same class reuse it.
	 */
	private DAO getDAO(Class classs){
		DAO dao = this.daos.get(classs);
		if(dao == null){
			dao = DaoFactory.createDAO(classs, this.em);
			this.daos.put(classs, dao);
		}
		return dao;
	}
	
	public void persistEntity(Object id, Object entity, Class classs) throws Exception{
		DAO dao = this.getDAO(classs);
		dao.saveEntity(entity);
	}
	public Object findEntity(Object id, Class classs) throws Exception{
		DAO dao = this.getDAO(classs);
		return dao.findEntity(id);
	}
	/**
	 * Builds the query through the class's DAO, binds each map entry by name as a named parameter
	 * and returns the full result list; a null map runs the query with no parameters bound.
	 */
	public List findEntities(String query, Class classs, Hashtable<String, Object> props) throws Exception{
		
		DAO dao = this.getDAO(classs);
		Query q = dao.createQuery(query);
		if(props!=null){
			for(String paramname:props.keySet()){
				if(props.get(paramname)!=null)
					q.setParameter(paramname,props.get(paramname));
			}
		}
		return q.getResultList();
	}
	@Override
	public void addPeerListener(String peerid, TTIPeerListener listener) throws Exception {
		MyLogger.getLog().info("addPeerListener: " + peerid + " " + listener.toString());
		this.listeners.put(peerid, listener);
	}
	@Override
	public void notifyEvent(String peerid, TTIEvent event) throws Exception {
		MyLogger.getLog().info("notifyEvent: " + event.toString());
		TTIPeerListener listener = listeners.get(peerid);
		if(listener != null){
			listener.process(peerid, event);
		}
		
	}

	
}
