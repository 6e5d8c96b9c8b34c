/*
 * Loads an image file fully into a byte array, from a File or from a path string turned into one.
 */
package br.com.ixdeno.ttiocr.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ReaderFile {

	public static byte[] readImageFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] readImageFile(String path) throws IOException {
		return readImageFile(new File(path));
	}
}
