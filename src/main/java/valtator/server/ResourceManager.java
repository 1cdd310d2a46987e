package valtator.server;

import valtator.server.util.HttpClient;
import valtator.server.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Fetches the documents that data sets read: web sources in the user's session, and files.
 */
public class ResourceManager {

	/**
	 * @param p "params" (name=value&... with plain values), "paramEncoding" for URL-encoding the
	 * values, and "reqMethod".
	 * @return The response body.
	 */
	public byte[] getWebSourceData(String url, Properties p, HttpServletRequest req) throws IOException {
		// A null reqMethod means GET.
		HttpClient client = new HttpClient(url, p.getProperty("reqMethod"));
		String params = p.getProperty("params");
		if (params != null) {
			// Values are encoded in paramEncoding, which defaults to UTF-8.
			String encoding = p.getProperty("paramEncoding", "UTF-8");
			Map<String,String> map = new LinkedHashMap<String,String>();
			// decode is false, so names and values arrive as written. Only values are encoded
			// below, and names go out unchanged.
			Utils.divideParams(params, encoding, map, false);
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String,String> en : map.entrySet()) {
				if (sb.length() > 0) sb.append('&');
				// For example, "q=a b" is sent as "q=a+b".
				sb.append(en.getKey()).append('=').append(URLEncoder.encode(en.getValue(), encoding));
			}
			client.setRequestParameters(sb.toString());
		}
		// The fetch runs in the caller's session by forwarding its cookies.
		client.emulateUserSession(req);
		// ISO-8859-1 maps each byte to one char and back, so the body comes back unchanged.
		return client.getResponseText("ISO-8859-1").getBytes("ISO-8859-1");
	}

	/**
	 * @param flag false at every call; no other value is given a meaning here.
	 * @return The file's bytes, or null when there is no such file.
	 */
	public byte[] getFileSourceData(String path, boolean flag) throws IOException {
		File file = new File(path);
		// A directory or a missing path gives null instead of an exception.
		if (!file.isFile()) return null;
		return Files.readAllBytes(file.toPath());
	}
}
