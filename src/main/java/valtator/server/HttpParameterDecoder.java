package valtator.server;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a report request, by name; a report may replace a value.
 */
public class HttpParameterDecoder {
	/**
	 * Keeps the order in which the request lists its names.
	 */
	private final Map<String,String> params = new LinkedHashMap<String,String>();

	public HttpParameterDecoder(HttpServletRequest request) {
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); ) {
			String name = names.nextElement();
			// For a repeated name, getParameter gives only the first value.
			params.put(name, request.getParameter(name));
		}
	}

	/**
	 * Refuses a text value holding a backslash or a NUL character: MariaDB and MySQL read a
	 * backslash inside a quoted literal as an escape, which would undo the doubling of quotes.
	 */
	public static void verifyParameter(String value) {
		// A null value throws NullPointerException.
		if (value.indexOf('\\') != -1 || value.indexOf('\0') != -1) {
			throw new IllegalArgumentException("Illegal character in parameter value");
		}
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	/**
	 * @return The value, or "" when there is none.
	 */
	public String getParameterB(String name) {
		String value = params.get(name);
		return (value == null)? "" : value;
	}

	public Map<String,String> getParameterMap() {
		// The live map: changes made through it change what getParameter returns.
		return params;
	}

	/**
	 * @param by The object that replaces the value.
	 */
	public void putParameter(String name, String value, Object by) {
		// by is not read here. The value replaces any old one, and a new name goes last.
		params.put(name, value);
	}
}
