/*
 * Remote RMI callback that receives a TTIEvent for a given peer id.
 */
package br.com.ixdeno.ttiged.listener;

import br.com.ixdeno.sefaz.remote.events.TTIEvent;

import java.rmi.Remote;

public interface TTIPeerListener
  extends Remote
{
  public void process(String peerid, TTIEvent event)
    throws Exception;
}
