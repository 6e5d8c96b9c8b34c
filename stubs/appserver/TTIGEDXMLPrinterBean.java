/*
 * Stand-in for the DANFE printer bean, a renderer on another server that is not rebuilt: it
 * writes one PostScript page that shows its arguments (the key, the type and each option, such
 * as PROTOCOLO, DATAEMISSAO and DUPLEX) and returns the file's path.
 */
package appserver;

import br.com.ixdeno.ttiged.ejbs.client.TTIGEDXMLPrinter;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.TreeMap;

public class TTIGEDXMLPrinterBean implements TTIGEDXMLPrinter {

	@Override
	public String printXML(String key, String xml, String type, Hashtable<String, String> options) throws Exception {
		File ps = File.createTempFile("danfe", ".ps");
		try (PrintStream out = new PrintStream(ps, "ISO-8859-1")) {
			out.println("%!PS-Adobe-3.0");
			out.println("/Helvetica-Bold findfont 16 scalefont setfont 50 780 moveto (DANFE) show");
			out.println("/Helvetica findfont 10 scalefont setfont");
			int y = 750;
			out.println("50 " + y + " moveto (CHAVE DE ACESSO: " + escape(key) + ") show");
			out.println("50 " + (y -= 15) + " moveto (TIPO: " + escape(type) + ") show");
			for (java.util.Map.Entry<String, String> option : new TreeMap<String, String>(options).entrySet()) {
				out.println("50 " + (y -= 15) + " moveto (" + escape(option.getKey() + ": " + option.getValue()) + ") show");
			}
			out.println("showpage");
		}
		return ps.getAbsolutePath();
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}
}
