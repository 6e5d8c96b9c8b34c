/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package br.com.ixdeno.ttiged.client.virtualscanner.states;

public interface AbstractStateDelegator {

}
