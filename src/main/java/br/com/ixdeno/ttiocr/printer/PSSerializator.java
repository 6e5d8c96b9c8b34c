/*
 * Writes a PostScript file of canhoto forms and converts it to PDF by running an external command.
 * The constructor opens C:\last.ps. startDocument writes the prologue from bundled resources,
 * createPages opens a page, fillCanhoto writes one form's fields, and endDocument adds the
 * epilogue and closes the stream. Calls must follow that order, and each instance can write only
 * one document because endDocument closes its stream. generatePDF then runs the command prefix
 * from MainParameters.getPfx on the finished file.
 */
package br.com.ixdeno.ttiocr.printer;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class PSSerializator {

	/**
	 * Six forms fit on a page; process starts a new page once this many have been placed.
	 */
	private static int NUMERO_PER_PAGE = 6;

	private PrintStream psstream;

	private Hashtable<String, String> docdata;

	private Vector<CanhotoInfo> canhotos;

	private File file;

	public PSSerializator(Vector<CanhotoInfo> canhotos,
			Hashtable<String, String> docdata) {
		this.canhotos = canhotos;
		this.docdata = docdata;
		try {
			// Every instance writes to the same fixed path, so a new serializer overwrites the
			// previous output; if opening fails, the stream stays null.
			file = new File("C:\\last.ps");
			psstream = new PrintStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The name resolves relative to this class's package, under resources/, and the lines are
	 * returned in order; a read error is printed and the lines read so far are returned.
	 */
	private ArrayList<String> readLocalResource(String arquivo) {
		String linha = null;
		ArrayList<String> lista = new ArrayList<String>();
		InputStream is = PSSerializator.class
				.getResourceAsStream("resources/" + arquivo);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try {
			while ((linha = reader.readLine()) != null) {
				lista.add(linha);
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			is.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return lista;
	}

	private void toStream(PrintStream fo, ArrayList<String> lista) {
		for (String linha : lista) {
			fo.println(linha);
		}
	}

	/**
	 * The canhotos form is defined as a form dictionary with an 842 by 842 bounding box, and its
	 * paint procedure is the content of canhotos.eps; it is written before the prop resource and
	 * the end of the prolog.
	 */
	private void startDocument() {
		toStream(psstream, readLocalResource("prologo.ps"));
		psstream.println("/canhotos");
		psstream.println("<< /FormType 1");
		psstream.println("/BBox [ 0 0 842 842 ]");
		psstream.println("/Matrix [ 1 0 0 1 0 0 ]");
		psstream.println("/PaintProc");
		psstream.println("{ pop");
		toStream(psstream, readLocalResource("canhotos.eps"));
		psstream.println("} bind");
		psstream.println(">> def");
		toStream(psstream, readLocalResource("canhotos.prop"));
		psstream.println("%%EndProlog");

	}

	private void createPages(int number) {
		psstream.println("%%Page: 1 " + number);
		psstream.println("orientacao_canhotos_inicial");
		psstream.println("canhoto_R_inicial_formulario");
	}

	/**
	 * Each line pushes a vertical position offset from initpos and a parenthesized string, then
	 * names a procedure; a null field prints as the text null.
	 */
	private void fillCanhoto(float initpos, CanhotoInfo info) {
		psstream.println(initpos + "(" + info.getXmlkey() + ") "
				+ "canhoto_barras");
		psstream.println((initpos + 12) + "(" + info.getCnpj() + ") "
				+ "canhoto_cnpj");
		psstream.println((initpos + 50) + " (" + info.getSerie()
				+ ") canhoto_serie_nf");
		psstream.println((initpos + 70) + " (" + info.getNumero()
				+ ") canhoto_numero_nf");
		psstream.println((initpos + 78) + "(" + info.getRazon()
				+ ") canhoto_razao_social");
		psstream.println((initpos + 12) + "(" + info.getNumerolote()
				+ ") canhoto_numero_lote");
	}

	private void endDocument() {
		toStream(psstream, readLocalResource("epilogo.ps"));
		psstream.close();
	}

	/**
	 * Writes a single form at the top position and converts it to C:\saida.pdf.
	 */
	public void read(CanhotoInfo info) {
		startDocument();
		createPages(1);
		float initialline = 748;
		fillCanhoto(initialline, info);
		endDocument();
		generatePDF();
	}

	public void process() {
		startDocument();
		float initialline = 748;
		int page_counter = 1;
		int counter = 0;
		createPages(page_counter);
		for (CanhotoInfo info : canhotos) {
			if (counter == NUMERO_PER_PAGE) {
				page_counter++;
				counter = 0;
				initialline = 748;
				createPages(page_counter);
			}
			counter++;
			fillCanhoto(initialline, info);
			// The six forms sit at 748, 606, 464, 322, 180 and 38; the seventh resets to 748 on
			// page 2.
			initialline -= 142;
		}
		endDocument();
	}

	/**
	 * Splits the prefix at whitespace and appends the input and output paths; for example, the
	 * prefix "conv -a" gives four arguments: conv, -a, the PostScript path and the output path.
	 */
	private String[] buildCommand(File fileout) {
		StringTokenizer st = new StringTokenizer(MainParameters.getPfx());
		String[] command = new String[st.countTokens() + 2];
		int i = 0;
		while (st.hasMoreTokens()) {
			command[i++] = st.nextToken();
		}
		command[i++] = file.getAbsolutePath();
		command[i] = fileout.getAbsolutePath();
		return command;
	}

	public File generatePDF(String name) {
		try {
			File basedir = new File("C:\\");
			File fileout = new File(basedir, name + ".pdf");
			// The canonical parent must be C:\ itself, so a name such as ..\x or sub\x returns
			// null.
			File parent = fileout.getCanonicalFile().getParentFile();
			if (parent == null
					|| !parent.equals(basedir.getCanonicalFile())) {
				MyLogger.getLog().info("Invalid output name:" + name);
				return null;
			}
			Runtime r = Runtime.getRuntime();
			// This string is only logged; exec gets the token array, so paths containing spaces
			// stay single arguments.
			String command = MainParameters.getPfx() + " "
					+ file.getAbsolutePath() + " " + fileout.getAbsolutePath();
			MyLogger.getLog().info("DOS Command:" + command);
			// waitFor blocks until the converter exits, so the file is returned only after
			// conversion ends; the exit status is ignored.
			r.exec(buildCommand(fileout)).waitFor();
			return fileout;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public File generatePDF() {
		try {
			File fileout = new File("C:\\" + "saida" + ".pdf");
			Runtime r = Runtime.getRuntime();
			String command = MainParameters.getPfx() + " "
					+ file.getAbsolutePath() + " " + fileout.getAbsolutePath();
			MyLogger.getLog().info("DOS Command:" + command);
			r.exec(buildCommand(fileout)).waitFor();
			return fileout;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Renders one sample form; canhotos is null, and read never touches it.
	 */
	public static void main(String[] args) {
		MainParameters.processArguments(args);
		PSSerializator ps = new PSSerializator(null, null);
		CanhotoInfo info = new CanhotoInfo();
		info.setRazon("Tessss");
		info.setCnpj("12345");
		info.setNumero("23");
		info.setSerie("1");
		info.setXmlkey("23142341235123412341241243124");
		ps.read(info);
	}

}
