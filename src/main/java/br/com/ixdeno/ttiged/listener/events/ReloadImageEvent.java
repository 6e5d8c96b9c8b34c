/*
 * Adds no fields, so only its type and the inherited event and image ids tell it apart.
 */
package br.com.ixdeno.ttiged.listener.events;

public class ReloadImageEvent extends TTIGEDEvent{

}
