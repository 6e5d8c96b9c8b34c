/*
 * Contract for registering a TTIPeerListener under a peer id and for sending events to that peer.
 */
package br.com.ixdeno.ttiged.listener;

import br.com.ixdeno.sefaz.remote.events.TTIEvent;

public interface TTIPeerNotifier
{
  public void addPeerListener(String peerid, TTIPeerListener listener)
    throws Exception;
  
  public void notifyEvent(String peerid, TTIEvent event)
    throws Exception;
}
