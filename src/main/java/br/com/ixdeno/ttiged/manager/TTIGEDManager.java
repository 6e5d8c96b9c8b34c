/*
 * Persistence facade in which the entity class picks the storage used, combined with the peer
 * listener registration and notification inherited from TTIPeerNotifier; TTIGEDManagerImpl
 * implements it.
 */
package br.com.ixdeno.ttiged.manager;

import br.com.ixdeno.ttiged.listener.TTIPeerNotifier;

import java.util.Hashtable;
import java.util.List;

public interface TTIGEDManager extends TTIPeerNotifier{

	public void persistEntity(Object id, Object entity, Class classs) throws Exception;
	public Object findEntity(Object id, Class classs) throws Exception;
	/**
	 * parms maps each named query parameter to the value bound to it.
	 */
	public List findEntities(String strquery, Class classs, Hashtable<String, Object> parms) throws Exception;
	
}
