/*
 * Hands out increasing numbers from two named counters, stored as TTISequence entities through a
 * TTIClientManager. getInstance lazily builds one shared controller bound to the first manager it
 * is given. Both public methods delegate to nextNumberSequence, and they return 0 after printing
 * any failure.
 */
package br.com.ixdeno.ttiocr.tools;

import br.com.ixdeno.ttiged.client.TTIClientManager;
import br.com.ixdeno.ttiged.persistence.TTISequence;

public class NumerationController {
	public static NumerationController instance = null;
	public static String FOLDER_SEQ = "FOLDER_SEQ";
	public static String IMAGE_SEQ = "IMAGE_SEQ";
	private TTIClientManager manager;
	
	/**
	 * Later calls ignore their manager argument and return the controller that already exists.
	 */
	public static NumerationController getInstance(TTIClientManager manager){
		if (instance == null){
			instance = new NumerationController(manager);
		}
		return instance;
	}
		
	private NumerationController(TTIClientManager manager ){
		this.manager = manager;
	}
	
	
	/**
	 * Creates and saves the counter at 0 on first use, then saves count+1 and returns it, so a new
	 * sequence yields 1, then 2.
	 */
	private synchronized long nextNumberSequence(String nameseq) throws Exception{
		TTISequence regseq = (TTISequence)manager.findEntity(nameseq, TTISequence.class);
		if (regseq == null){
			regseq = new TTISequence();
			regseq.setSEQNAME(nameseq);
			regseq.setSEQCOUNT(0L);
			manager.persistEntity(regseq.getSEQNAME(), regseq);
		}
		long count = regseq.getSEQCOUNT();
		count++;
		regseq.setSEQCOUNT(count);
		manager.persistEntity(regseq.getSEQNAME(), regseq);
		return count;
	}

	public synchronized long nextFolderSequence(){
		try {
			return nextNumberSequence(FOLDER_SEQ);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public synchronized long nextImageSequence(){
		try {
			return nextNumberSequence(IMAGE_SEQ);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
		}
}
