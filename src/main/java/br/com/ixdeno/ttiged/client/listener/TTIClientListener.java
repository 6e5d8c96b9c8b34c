/*
 * Receives events pushed through the TTIEventListener interface and only logs each event's text at
 * info level; nothing else is done with them.
 */
package br.com.ixdeno.ttiged.client.listener;

import br.com.ixdeno.sefaz.listeners.TTIEventListener;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;

import java.rmi.RemoteException;

public class TTIClientListener implements TTIEventListener {

	@Override
	public void processEvent(TTIEvent event) throws RemoteException {
		MyLogger.getLog().info("processEvent:"+event.toString());
	}

}
