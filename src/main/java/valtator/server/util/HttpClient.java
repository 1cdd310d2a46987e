package valtator.server.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Sends one GET or POST request and reads the response body.
 */
public class HttpClient {
	private final String url;
	private final String method;
	private String params;
	private String cookies;

	public HttpClient(String url, String method) {
		this.url = url;
		// A null method means GET, and "post" is taken as "POST".
		this.method = (method == null)? "GET" : method.toUpperCase();
	}

	/**
	 * @param params "name=value&..." with URL-encoded values; sent in the query string for GET and
	 * as a form body for POST.
	 */
	public void setRequestParameters(String params) {
		this.params = params;
	}

	/**
	 * Forwards the cookies of the incoming request, so the URL sees the same user session. A null
	 * request forwards nothing.
	 */
	public void emulateUserSession(HttpServletRequest request) {
		// A null request, or one without cookies, leaves cookies null, so no Cookie header is
		// sent.
		Cookie[] list = (request == null)? null : request.getCookies();
		if (list == null || list.length == 0) return;
		StringBuilder sb = new StringBuilder();
		for (Cookie c : list) {
			if (sb.length() > 0) sb.append("; ");
			// Names and values are copied as stored, with no quoting added.
			sb.append(c.getName()).append('=').append(c.getValue());
		}
		cookies = sb.toString();
	}

	public String getResponseText(String encoding) throws IOException {
		boolean post = "POST".equals(method);
		String target = url;
		// Appends with '?', or with '&' when the URL already has a query: "/p?a=1" plus "b=2"
		// gives "/p?a=1&b=2".
		if (!post && params != null && params.length() > 0) {
			target += (url.indexOf('?') == -1? "?" : "&") + params;
		}
		HttpURLConnection conn = (HttpURLConnection)new URL(target).openConnection();
		try {
			conn.setRequestMethod(method);
			if (cookies != null) conn.setRequestProperty("Cookie", cookies);
			// A POST with null params sends no body. An empty string sends an empty body.
			if (post && params != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				// US-ASCII is enough because the values are already URL-encoded.
				out.write(params.getBytes("US-ASCII"));
				out.close();
			}
			// HttpURLConnection throws IOException here for an error status, so no body is
			// returned in that case.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			in.close();
			return body.toString(encoding);
		} finally {
			// Runs after a failure too, so the connection is always released.
			conn.disconnect();
		}
	}
}
