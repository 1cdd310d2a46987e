package valtator.server.util;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Map;

public final class Utils {

	private Utils() {
	}

	/**
	 * Splits "name=value&name=value" at each '&' and at the first '=' of each pair into the map.
	 * With decode set, names and values are URL-decoded with the encoding; otherwise they are kept
	 * as written.
	 */
	public static void divideParams(String params, String encoding, Map<String,String> into, boolean decode) {
		if (params == null) return;
		// An unknown encoding throws before any pair is added, even when decode is false.
		Charset charset = Charset.forName(encoding);
		for (String pair : params.split("&")) {
			// Skips the empty pieces left by "&&" or by a trailing '&'.
			if (pair.length() == 0) continue;
			int pos = pair.indexOf('=');
			// "a=b=c" gives name "a" and value "b=c". "flag" gives value "".
			String name = (pos == -1)? pair : pair.substring(0, pos);
			String value = (pos == -1)? "" : pair.substring(pos + 1);
			if (decode) {
				name = URLDecoder.decode(name, charset);
				value = URLDecoder.decode(value, charset);
			}
			// A repeated name keeps its last value.
			into.put(name, value);
		}
	}
}
