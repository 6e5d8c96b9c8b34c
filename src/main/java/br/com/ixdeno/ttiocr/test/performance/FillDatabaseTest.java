/*
 * Its single method calls KeyXmlManager.generateString with the argument 8, and nothing more.
 */
package br.com.ixdeno.ttiocr.test.performance;

import br.com.ixdeno.sefaz.util.KeyXmlManager;

public class FillDatabaseTest {
	
	public void fill(){
		KeyXmlManager.generateString(8);
	}
}
