package br.com.ixdeno.sefaz.remote.events;

import java.io.Serializable;

/**
 * Base of every event; events travel to remote listeners over RMI.
 */
public class TTIEvent implements Serializable {

	private static final long serialVersionUID = 1L;
}
