/*
 * Publishes a SOAP web service on local port 9191 that accepts file uploads. start wraps the given
 * manager in an instance and publishes it, and main calls it with no manager. Each upload is
 * logged and written to disk.
 */
package br.com.ixdeno.ttiocr.ws;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiocr.manager.TTIOCRManager;

import java.io.FileOutputStream;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService
public class TTIOCRWSEntryPoint {
	private TTIOCRManager manager;

	public static void start(TTIOCRManager ttiocrManager) {
		try {
			TTIOCRWSEntryPoint entrypoint = new TTIOCRWSEntryPoint(
					ttiocrManager);
			// If publishing fails, the exception is only printed, so start still returns normally.
			Endpoint.publish(
					"http://localhost:9191/ttiocrentrypoint", entrypoint);
			MyLogger.getLog().info("TTIOCR Web Service iniciado!!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public TTIOCRWSEntryPoint(TTIOCRManager manager) {
		this.manager = manager;
	}

	public String uploadFile(byte[] pdf, String typestring, String properties)
			throws Exception {
		MyLogger.getLog().info(
				"Call web service" + typestring + " " + properties);

		// Each call overwrites the same file, and try-with-resources closes it even if the write
		// fails.
		try (FileOutputStream fos = new FileOutputStream("/home/ocruser/cc.txt")) {
			fos.write(pdf);
		}

		return null;

	}

	public static void main(String[] args) {
		System.out.println("started");
		start(null);
	}
}
