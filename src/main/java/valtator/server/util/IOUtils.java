package valtator.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * Reads the whole file as text in the given encoding.
	 */
	public static String readTextFile(File file, String encoding) throws IOException {
		// Holds the whole file in memory. An unknown encoding name throws
		// UnsupportedEncodingException.
		return new String(Files.readAllBytes(file.toPath()), encoding);
	}
}
