package br.com.ixdeno.sefaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.ixdeno.nfexml.TNfeProc;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.util.ReadFile;
import br.com.ixdeno.sefaz.xml.XMLGenerator;
import br.com.ixdeno.ttiged.persistence.NativeDocument;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

import org.junit.Test;

public class SefazLibraryTest {

	@Test
	public void daoStoresWithAndWithoutCallerTransaction() {
		EntityManager em = Persistence.createEntityManagerFactory("TTIPUMySQL").createEntityManager();
		DAO<NativeDocument> dao = DaoFactory.createDAO(NativeDocument.class, em);
		NativeDocument own = new NativeDocument();
		own.setId(UUID.randomUUID().toString());
		own.setSourcestream(new byte[] { 1, 2, 3 });
		dao.saveEntity(own);

		NativeDocument joined = new NativeDocument();
		joined.setId(UUID.randomUUID().toString());
		em.getTransaction().begin();
		dao.saveEntity(joined);
		joined.setSourcestream(new byte[] { 9 });
		dao.updateEntity(joined);
		em.getTransaction().commit();

		EntityManager other = Persistence.createEntityManagerFactory("TTIPUMySQL").createEntityManager();
		DAO<NativeDocument> reader = DaoFactory.createDAO(NativeDocument.class, other);
		assertEquals(3, reader.findEntity(own.getId()).getSourcestream().length);
		assertEquals(9, reader.findEntity(joined.getId()).getSourcestream()[0]);

		dao.removeEntity(own);
		reader.clean();
		assertNull(reader.findEntity(own.getId()));
	}

	@Test
	public void nfeProcUnmarshalsIntoTNfeProc() throws Exception {
		String xml = ReadFile.readFile(System.getProperty("project.dir") + "/src/test/resources/nfeProc.xml");
		TNfeProc proc = (TNfeProc) new XMLGenerator("br.com.ixdeno.nfexml").toObject(xml);
		assertEquals("NFe35110903435626000119550100012339131000000016", proc.getNFe().getInfNFe().getId());
		assertEquals("2011-09-14", proc.getNFe().getInfNFe().getIde().getDEmi());
		assertEquals("1233913", proc.getNFe().getInfNFe().getIde().getNNF());
		assertEquals("10", proc.getNFe().getInfNFe().getIde().getSerie());
		assertEquals("03435626000119", proc.getNFe().getInfNFe().getEmit().getCNPJ());
		assertEquals("12345678909", proc.getNFe().getInfNFe().getDest().getCPF());
		assertEquals("135110123456789", proc.getProtNFe().getInfProt().getNProt());
		assertEquals("2011-09-14T10:15:30", proc.getProtNFe().getInfProt().getDhRecbto());
	}
}
