/*
 * Single-method callback that EventCallBackManager runs with an event's parameter table.
 */
package br.com.ixdeno.ttiged.listener.callbacks;

import java.util.Hashtable;

public interface CallbackHandler
{
  public void handler(Hashtable<String, Object> params)
    throws Exception;
}
