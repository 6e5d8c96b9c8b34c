package br.com.ixdeno.ttiocr.monitor;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiocr.manager.TTIOCRManager;

import java.io.File;
import java.io.FileFilter;

/**
 * Polls the input directory forever on its own thread, passing each JPEG file to the manager and
 * then deleting it.
 */
public class DirectoryMonitorThread implements Runnable {

	private TTIOCRManager manager;

	private File inputdir;

	public static void start(TTIOCRManager manager, File inputdir) {
		DirectoryMonitorThread dir = new DirectoryMonitorThread(manager,
				inputdir);
		Thread t = new Thread(dir);
		t.start();
	}

	public DirectoryMonitorThread(TTIOCRManager manager, File inputdir) {
		this.inputdir = inputdir;
		this.manager = manager;
	}

	public void run() {
		while (true) {

			try {
				// The extension match ignores case and has no dot, so "photo.JPG" and a file named
				// "xjpeg" both pass.
				File[] listimags = inputdir.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						if (pathname.isFile()
								&& (pathname.getAbsolutePath().toLowerCase()
										.endsWith("jpeg") || pathname
										.getAbsolutePath().toLowerCase()
										.endsWith("jpg"))) {
							return true;
						} else {
							return false;
						}
					}
				});
				// null while the folder is missing or can't be read
				for (File file : listimags == null ? new File[0] : listimags) {
					MyLogger.getLog().info(
							"Processing file:" + file.getAbsolutePath());
					try {
						manager.processImageFile(file);
						// A file is deleted only after processImageFile returns; if it throws, the
						// file stays and is retried on the next pass, after the other files.
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Any other exception is printed and the loop keeps going; the two-second pause is
				// skipped when an exception is thrown before it.
				Thread.sleep(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
