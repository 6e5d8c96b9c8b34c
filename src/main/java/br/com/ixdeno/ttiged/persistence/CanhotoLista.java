package br.com.ixdeno.ttiged.persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One canhoto number expected for a CNPJ; CheckCanhotoJob checks documents against these rows.
 */
@Entity
public class CanhotoLista implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String cnpj;

	private int numero;
}
