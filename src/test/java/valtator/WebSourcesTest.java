/*
 * Runs an HttpServer on a loopback port that echoes each request's method, decoded parameters and
 * Cookie header back as CSV, XML or JSON. CSVSetHandler, XMLSetHandler and JSONSetHandler are
 * checked against it and against files and inline text. Handlers given a ReportManager fill ^user^
 * from the request and forward the session cookie. Handlers given only the request fetch each
 * source once per request, which the shared hits counter checks. The server and counter live for
 * the whole class, while setUp builds a fresh request and manager for each test.
 */
package valtator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

import com.sun.net.httpserver.HttpServer;

import valtator.data.DataSet;
import valtator.data.report.UDSManager;
import valtator.data.uds.CSVSetHandler;
import valtator.data.uds.JSONSetHandler;
import valtator.data.uds.XMLSetHandler;
import valtator.report.ReportManager;
import valtator.server.AIServer;

/** CSV, XML and JSON data sets over web and file sources, with and without the server's resource manager. */
class WebSourcesTest {
	static HttpServer http;
	static String base;
	static final AtomicInteger hits = new AtomicInteger();

	@TempDir
	Path dir;
	MockHttpServletRequest request;
	ReportManager manager;

	/** Answers /x.csv, /x.xml and /x.json with one record holding the method, the decoded parameters and the cookie. */
	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			hits.incrementAndGet();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(body);
			// A POST's parameters come from the body and a GET's from the raw query; both are
			// decoded so expected rows show plain text.
			String raw = "POST".equals(ex.getRequestMethod()) ? body.toString("US-ASCII") : ex.getRequestURI().getRawQuery();
			String m = ex.getRequestMethod(), p = raw == null ? "" : URLDecoder.decode(raw, StandardCharsets.UTF_8);
			// With no Cookie header this is the text "null", which is why rows built without a
			// manager end in null.
			String c = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
			String path = ex.getRequestURI().getPath(), text;
			if (path.endsWith(".csv")) text = "head\n" + m + "," + p + "," + c + "\n";
			else if (path.endsWith(".xml")) text = "<rows><row m='" + m + "'><p>" + p + "</p><c>" + c + "</c></row></rows>";
			else if (path.endsWith(".json")) text = "{\"rows\":[{\"m\":\"" + m + "\",\"p\":\"" + p + "\",\"c\":\"" + c + "\"}]}";
			else text = "";
			byte[] out = text.getBytes(StandardCharsets.UTF_8);
			// Any other path, such as /fail, gets an empty body with status 500; a length of -1
			// tells HttpServer there is no body.
			ex.sendResponseHeaders(text.isEmpty() ? 500 : 200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stop() {
		http.stop(0);
	}

	@BeforeEach
	void setUp() {
		request = new MockHttpServletRequest();
		// The parameter holds non-ASCII text and a space, and must come back decoded in the echoed
		// rows.
		request.addParameter("user", "김 K");
		request.setCookies(new Cookie("JSESSIONID", "s1"));
		manager = new ReportManager(new AIServer(new Properties()), request);
	}

	static String rows(DataSet set, int from, int to) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (set.next()) {
			for (int i = from; i <= to; i++) sb.append(set.getString(i)).append(i < to ? "|" : ";");
		}
		return sb.toString();
	}

	static CSVSetHandler csv(CSVSetHandler h) {
		h.init("<m><p><c>", "COMMA", "UTF-8", 2);
		h.makeDataSet();
		return h;
	}

	@Test
	void csvFromWeb() throws Exception {
		// The manager replaces ^user^ with the request's value and passes the session cookie
		// along.
		assertEquals("GET|user=김 K&k=v|JSESSIONID=s1;",
				rows(csv(new CSVSetHandler(2, base + "a.csv", "user=^user^&k=v", "GET", "UTF-8", manager)), 1, 3));
		// Without a request or manager, nothing is substituted and no cookie is sent.
		assertEquals("POST|k=a b|null;", rows(csv(new CSVSetHandler(2, base + "a.csv", "k=a b", "POST")), 1, 3));
	}

	@Test
	void csvSourceFetchedOncePerRequest() throws Exception {
		int before = hits.get();
		for (int i = 0; i < 2; i++) {
			assertEquals("GET|k=v|null;", rows(csv(new CSVSetHandler(2, base + "b.csv", "k=v", "GET", request)), 1, 3));
		}
		for (int i = 0; i < 2; i++) {
			assertEquals("GET|k=v|null;", xml(new XMLSetHandler(2, base + "b.xml", "k=v", "GET", "UTF-8", request)));
		}
		// Two CSV and two XML handlers share the request, yet only two fetches reach the server.
		assertEquals(before + 2, hits.get());

		Path file = Files.writeString(dir.resolve("f.csv"), "h\nx,y,z\n");
		assertEquals("x|y|z;", rows(csv(new CSVSetHandler(1, file.toString(), null, null, request)), 1, 3));
		Files.delete(file);
		// The file is gone, yet the second handler still yields the record fetched earlier under
		// the same request.
		assertEquals("x|y|z;", rows(csv(new CSVSetHandler(1, file.toString(), null, null, request)), 1, 3));
	}

	@Test
	void csvFileThroughResourceManager() throws Exception {
		Path file = Files.writeString(dir.resolve("f.csv"), "h\nx,y,z\n");
		assertEquals("x|y|z;", rows(csv(new CSVSetHandler(1, file.toString(), null, null, "UTF-8", manager)), 1, 3));
		// Through the manager, a missing file gives an empty set rather than an exception.
		assertEquals("", rows(csv(new CSVSetHandler(1, dir + "/none.csv", null, null, "UTF-8", manager)), 1, 3));
	}

	@Test
	void failingWebSourceGivesEmptySet() throws Exception {
		CSVSetHandler h = new CSVSetHandler(2, base + "fail", null, "GET");
		h.init("<a>", "COMMA", "UTF-8", 1);
		// A 500 reply makes makeDataSet report false and leaves the set empty rather than
		// throwing.
		assertFalse(h.makeDataSet());
		assertFalse(h.next());
		XMLSetHandler x = new XMLSetHandler(2, base + "fail", null, "GET", "UTF-8");
		// For XML the failure already shows in init.
		assertFalse(x.init("rows", "row", "<p>"));
		assertFalse(x.makeDataSet());
		assertFalse(x.next());
	}

	static String xml(XMLSetHandler h) throws Exception {
		assertTrue(h.init("rows", "row", "<@m><p><c>"));
		assertTrue(h.makeDataSet());
		return rows(h, 1, 3);
	}

	@Test
	void xmlFromWebStringAndFile() throws Exception {
		assertEquals("GET|k=a b|null;", xml(new XMLSetHandler(2, base + "a.xml", "k=a b", "GET", "UTF-8")));
		assertEquals("POST|user=김 K|JSESSIONID=s1;",
				xml(new XMLSetHandler(2, base + "a.xml", "user=^user^", "POST", "UTF-8", "UTF-8", manager)));
		String doc = "<rows><row m='1'><p>2</p><c>3</c></row></rows>";
		Path file = Files.writeString(dir.resolve("f.xml"), doc);
		// The same document is read as text (type 0), as a file (type 1), and as a file through
		// the manager.
		assertEquals("1|2|3;", xml(new XMLSetHandler(0, doc, null, null)));
		assertEquals("1|2|3;", xml(new XMLSetHandler(1, file.toString(), null, null, "UTF-8")));
		assertEquals("1|2|3;", xml(new XMLSetHandler(1, file.toString(), null, null, "UTF-8", "UTF-8", manager)));
	}

	/**
	 * The same record selector, describing an object holding an array of objects, is expected to
	 * read both the server's "rows" array and the files' "r" array.
	 */
	static String jsonMeta(String source, String url) {
		return "{\"documentSource\":\"" + source + "\",\"request\":{\"url\":\"" + url + "\",\"parameters\":{\"st\":\"a b\",\"dy\":\"^user^\"}},"
				+ "\"recordSelector\":[\"{}\",\"[]\",\"{}\"],\"recordMetaData\":{\"fields\":["
				+ "{\"name\":\"m\",\"selector\":[\"m\"]},{\"name\":\"p\",\"selector\":[\"p\"]},{\"name\":\"c\",\"selector\":[\"c\"]}]}}";
	}

	static String json(JSONSetHandler h, MockHttpServletRequest request) throws Exception {
		h.makeDataSet(request);
		return rows(h, 1, 3);
	}

	@Test
	void jsonFromHttpFileAndParam() throws Exception {
		UDSManager uds = new UDSManager();
		uds.prepareJSONDataSet("http", jsonMeta("HTTP", base + "a.json"));
		// With parameters and no method given, the HTTP source is expected to POST. dy is filled
		// from the request's user even without a manager, and the cookie arrives in both cases.
		String expected = "POST|st=a b&dy=김 K|JSESSIONID=s1;";
		assertEquals(expected, json(new JSONSetHandler(uds.getJSONMetaData("http")), request));
		assertEquals(expected, json(new JSONSetHandler(uds.getJSONMetaData("http"), manager), request));

		Path file = Files.writeString(dir.resolve("d.json"), "{\"r\":[{\"m\":\"1\",\"p\":\"2\",\"c\":\"3\"}]}");
		uds.prepareJSONDataSet("file", jsonMeta("FILE", file.toString()));
		assertEquals("1|2|3;", json(new JSONSetHandler(uds.getJSONMetaData("file"), manager), request));
		uds.prepareJSONDataSet("none", jsonMeta("FILE", dir + "/none.json"));
		// A missing file gives an empty set.
		assertEquals("", json(new JSONSetHandler(uds.getJSONMetaData("none"), manager), request));

		request.addParameter("doc", "{\"r\":[{\"m\":\"4\",\"p\":\"5\",\"c\":\"6\"}]}");
		// For PARAM the url field names the request parameter holding the document. A new
		// ReportManager is built after that parameter is added.
		uds.prepareJSONDataSet("param", jsonMeta("PARAM", "doc"));
		assertEquals("4|5|6;", json(new JSONSetHandler(uds.getJSONMetaData("param"),
				new ReportManager(manager.server, request)), request));
	}
}
