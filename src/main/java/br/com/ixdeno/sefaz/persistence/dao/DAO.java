package br.com.ixdeno.sefaz.persistence.dao;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

/**
 * Stores and reads one entity class through an EntityManager. A write joins the transaction the
 * caller began; with none active it runs in a transaction of its own and commits at once.
 */
public class DAO<T> {

	private Class<T> entityClass;
	private EntityManager em;

	public DAO(Class<T> entityClass, EntityManager em) {
		this.entityClass = entityClass;
		this.em = em;
	}

	public T findEntity(Object id) {
		synchronized (em) {
			return em.find(entityClass, id);
		}
	}

	public void saveEntity(T entity) {
		write(() -> em.persist(entity));
	}

	public void updateEntity(T entity) {
		write(() -> em.merge(entity));
	}

	public void removeEntity(T entity) {
		write(() -> em.remove(em.contains(entity) ? entity : em.merge(entity)));
	}

	public void flush() {
		synchronized (em) {
			if (em.getTransaction().isActive()) {
				em.flush();
			}
		}
	}

	public void clean() {
		synchronized (em) {
			em.clear();
		}
	}

	public Query createQuery(String jpql) {
		synchronized (em) {
			return em.createQuery(jpql);
		}
	}

	public void reLoadEntity(T entity) {
		synchronized (em) {
			if (em.contains(entity)) {
				em.refresh(entity);
			}
		}
	}

	private void write(Runnable operation) {
		synchronized (em) {
			EntityTransaction t = em.getTransaction();
			if (t.isActive()) {
				operation.run();
				return;
			}
			t.begin();
			try {
				operation.run();
				t.commit();
			} finally {
				if (t.isActive()) {
					t.rollback();
				}
			}
		}
	}
}
