package br.com.ixdeno.ttiocr.wrapper;

/**
 * Lookups answered from the stored NF-e documents, see XMLDataWrapperManager.
 */
public class TTINFeWrapperManager extends XMLDataWrapperManager {

}
