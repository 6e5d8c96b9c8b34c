/*
 * Dispatches events to a CallbackHandler by event id. registerHandler maps an id to one handler
 * and replaces any earlier one; execute looks the handler up and calls it with the event's
 * parameters.
 */
package br.com.ixdeno.ttiged.listener;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.listener.callbacks.CallbackHandler;

import java.util.Hashtable;
import java.util.logging.Level;

public class EventCallBackManager {
    private Hashtable<String, CallbackHandler> callbackshandlers = new Hashtable<>();
    
    public void execute(String eventid, Hashtable<String, Object> params) throws Exception {
        CallbackHandler handler = callbackshandlers.get(eventid);
        if (handler == null) {
            MyLogger.getLog().info("&&&&&&&&&&&&&&&&&&&&&  not handler callback handler found:" + eventid);
            return;
        }
        // Handler exceptions are logged and swallowed, so a failing handler never reaches the
        // caller; an unknown id is only logged.
        try {
            handler.handler(params);
        } catch (Exception e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
        }
    }
    
    public void registerHandler(String eventid, CallbackHandler handler) {
        callbackshandlers.put(eventid, handler);
    }
}
