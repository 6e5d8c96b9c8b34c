/*
 * Remote side where listeners register and events are sent; every call can fail with
 * RemoteException.
 */
package br.com.ixdeno.sefaz.listeners;

import br.com.ixdeno.sefaz.remote.events.TTIEvent;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface TTIEventNotifier extends Remote {

	void addListener(TTIEventListener listener) throws RemoteException;

	void notifyEvent(TTIEvent event) throws RemoteException;
}
