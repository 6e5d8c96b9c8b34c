/*
 * Maps one named counter row, keyed by SEQNAME and holding SEQCOUNT; there is no increment logic
 * here, so callers must read, update and persist the count themselves.
 */
package br.com.ixdeno.ttiged.persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class TTISequence implements Serializable{

	private static final long serialVersionUID = 1L;

	@Id
	private String SEQNAME;
	
	private long SEQCOUNT;

	public String getSEQNAME() {
		return SEQNAME;
	}

	public void setSEQNAME(String sEQNAME) {
		SEQNAME = sEQNAME;
	}

	public long getSEQCOUNT() {
		return SEQCOUNT;
	}

	public void setSEQCOUNT(long sEQCOUNT) {
		SEQCOUNT = sEQCOUNT;
	}
	
	
}
