/*
 * Sets up the program's global parameters once, when the class is first loaded. The static block
 * prints every system property, then hands MainParameters a fixed list of flags, each followed by
 * a path. The paths are scripts under ttiged.home/bin plus conf/nfe.conf. Script names end in .bat
 * when os.name contains "windows" in any case, and in .sh otherwise.
 */
package br.com.ixdeno.ttiged.util;

import br.com.ixdeno.sefaz.util.MainParameters;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

public class Configurator {

	public static void showEnv() {
		Properties props = System.getProperties();
		Iterator it = props.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			System.out.println("[envinfo] " + key + "="
					+ props.getProperty(key.toString()));
		}
	}

	public static void configure() {
		String osname = System.getProperty("os.name");
		String ttigedhome = System.getProperties().getProperty("ttiged.home");
		String separator = System.getProperties().getProperty("file.separator");

		String[] params = null;
		if (osname.toLowerCase().contains("windows")) {
			params = new String[] {"-cfg", ttigedhome + separator + "bin" + separator + "ttiocr.bat", "-o",
					ttigedhome + separator + "bin" + separator + "tticonvert.bat", "-k",
					ttigedhome + separator + "bin" + separator + "ttitransform.bat", "-pfx",
					ttigedhome + separator + "conf" + separator + "nfe.conf","-t",
					ttigedhome + separator + "bin" + separator + "ttips2pdf.bat" };
		} else {
			params = new String[] {"-cfg", ttigedhome + separator + "bin" + separator + "ttiocr.sh", "-o",
					ttigedhome + separator + "bin" + separator + "tticonvert.sh", "-k",
					ttigedhome + separator + "bin" + separator + "ttitransform.sh", "-pfx",
					ttigedhome + separator + "conf" + separator + "nfe.conf","-t",
					ttigedhome + separator + "bin" + separator + "ttips2pdf.sh" };
		}

		for (String file : params) {
			// Only the five paths begin with the home directory, so the flags are skipped here. A
			// missing file is reported but still passed on.
			if (file.startsWith(ttigedhome)) {
				File ff = new File(file);
				System.out.println("************* script ttiged: "
						+ ff.getAbsolutePath() + " existe: " + ff.exists());
			}
		}

		MainParameters.processArguments(params);

	}

	public static void main(String[] args) {
		// Calling main first loads the class, so the static block has already printed the
		// properties and configured the parameters; this prints them a second time.
		Configurator.showEnv();
	}

	static {

		showEnv();
		configure();

	}

}
