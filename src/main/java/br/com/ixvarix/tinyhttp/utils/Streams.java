/*
 * Reads a whole stream into a String, decoding with the platform default charset.
 */
package br.com.ixvarix.tinyhttp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Streams {

	private Streams() {
	}

	/**
	 * Null input gives null; closing the reader also closes the stream.
	 */
	public static String asString(InputStream in) throws IOException {
		if (in == null)
			return null;

		try (InputStreamReader reader = new InputStreamReader(in);) {
			StringBuilder content = new StringBuilder();
			char[] buff = new char[1024];
			int lidos = -1;

			lidos = reader.read(buff);
			while (lidos > -1) {
				// Only the lidos chars just read are valid.
				content.append(buff, 0, lidos);
				lidos = reader.read(buff);
			}
			return content.toString();
		}
	}
}
