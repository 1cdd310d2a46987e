/*
 * Drives the JSON jobs through JSONService.handleJob and its main, registers a meta through
 * UDSManager, and reads rows from JSONSetHandler, all on files written into a temporary directory.
 * The expected texts fix the XML written by the scheme and data jobs, which records survive
 * required fields and sub-record arrays, and the parser's number and error rules.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valtator.data.json.JSONArray;
import valtator.data.json.JSONException;
import valtator.data.json.JSONObject;
import valtator.data.report.UDSManager;
import valtator.data.uds.JSONSetHandler;

/** JSONService jobs, the JSON meta registry and the record rules of JSONSetHandler. */
class JsonJobsTest {
	@TempDir
	Path dir;

	/**
	 * Four records: the first has two items and so gives two rows, the second lacks the required
	 * id, the third has an id too large for a long and an item without a name, the fourth has no
	 * items.
	 */
	static final String DATA = "{\"meta\":{\"n\":1},\"rows\":["
			+ "{\"id\":1.50,\"addr\":{\"city\":\"Seoul\"},\"tags\":[\"t1\",\"t2\"],\"items\":[{\"name\":\"a\"},{\"name\":\"b\"}]},"
			+ "{\"addr\":{\"city\":\"Busan\"},\"items\":[{\"name\":\"c\"}]},"
			+ "{\"id\":1234567890123456789,\"items\":[{\"x\":1}]},"
			+ "{\"id\":3}]}";

	/**
	 * recordSelector steps into the root object, its array and each object in it; items[] is the
	 * sub-record array, so the expected rows repeat the record's own fields once per item.
	 */
	static String meta(String source, String url) {
		return "{\"documentSource\":\"" + source + "\",\"request\":{\"url\":\"" + url + "\"},"
				+ "\"recordSelector\":[\"{}\",\"[]\",\"{}\"],"
				+ "\"recordMetaData\":{\"subRecordsArraySelector\":[\"items[]\"],\"fields\":["
				+ "{\"name\":\"id\",\"selector\":[\"id\"],\"required\":true},"
				+ "{\"name\":\"city\",\"selector\":[\"addr{}\",\"city\"]},"
				+ "{\"name\":\"tag\",\"selector\":[\"tags[]\",\"0\"]},"
				+ "{\"name\":\"item\",\"selector\":[\"items[]\",\"{}\",\"name\"],\"subField\":true,\"required\":true}]}}";
	}

	static String rows(JSONSetHandler h) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (h.next()) {
			// Fields are joined with '|' and each row ends with ';', so an empty field shows as
			// nothing between bars.
			for (int i = 1; i <= h.getFieldCount(); i++) sb.append(h.getString(i)).append(i < h.getFieldCount() ? "|" : ";");
		}
		return sb.toString();
	}

	Path write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text);
	}

	String job(String params) {
		return JSONService.handleJob(params);
	}

	@Test
	void schemeOfObjectAndArrayFiles() throws Exception {
		Path obj = write("obj.json", "{\"s\":\"a<b\",\"i\":42,\"f\":1.5,\"b\":true,\"n\":null,"
				+ "\"o\":{\"k\":\"v\"},\"a\":[\"x\",7,2.5,false,null,{\"z\":1},[1]]}");
		String out = job("job=json.scheme&jsonDataFile=" + obj + "&outDir=" + dir);
		assertEquals(dir.resolve("json_scheme.xml").toString(), out);
		// A member whose value is null is left out, a null inside an array gives <Null/>, and the
		// nested array [1] is written as an empty <Arr/>.
		assertEquals("<?xml version='1.0' encoding='UTF-8'?>\n<Object>\n"
				+ "<Str name='s'>a&lt;b</Str><Int name='i'>42</Int><Float name='f'>1.5</Float><Bool name='b'>true</Bool>"
				+ "<Obj name='o'><Str name='k'>v</Str></Obj><Arr name='a'><Str>x</Str><Int>7</Int><Float>2.5</Float>"
				+ "<Bool>false</Bool><Null/><Obj><Int name='z'>1</Int></Obj><Arr/></Arr>\n</Object>", Files.readString(Path.of(out)));

		Path arr = write("arr.json", "[{\"id\":1},3,{\"v\":\"w\"}]");
		out = job("job=json.scheme&jsonDataFile=" + arr + "&outDir=" + dir);
		// For a top-level array only the object elements appear; the number 3 is not written.
		assertEquals("<?xml version='1.0' encoding='UTF-8'?>\n<Array>\n<Obj>\n<Int name='id'>1</Int>\n</Obj>\n"
				+ "<Obj>\n<Str name='v'>w</Str>\n</Obj>\n</Array>", Files.readString(Path.of(out)));
	}

	@Test
	void dataJobAfterARefusedSchemeJob() throws Exception {
		// The bad file ends right after the colon, so the job answers with a message instead of a
		// path, and the data job that follows still works.
		assertEquals("msg:Not a supported JSON format",
				job("job=json.scheme&jsonDataFile=" + write("bad.json", "{\"a\":") + "&outDir=" + dir));
		Path data = write("data.json", DATA);
		Path meta = write("meta.json", meta("FILE", data.toString()));
		String out = job("job=json.data&jsonMetaFile=" + meta + "&outDir=" + dir);
		assertEquals(dir.resolve("json_data.xml").toString(), out);
		// The expected text puts this separator after every field, the last one included, and ends
		// each row with a line break.
		String d = "\u007f";
		// 1.50 stays as written because numbers are kept as text by default; the record without id
		// gives no row, and the two records without a named item still give one row each, with
		// empty city, tag and item.
		assertEquals("<?xml version='1.0' encoding='UTF-8'?>\n<JSON>\n  <Data><![CDATA["
				+ "1.50" + d + "Seoul" + d + "t1" + d + "a" + d + "\n"
				+ "1.50" + d + "Seoul" + d + "t1" + d + "b" + d + "\n"
				+ "1234567890123456789" + d + d + d + d + "\n"
				+ "3" + d + d + d + d + "\n]]></Data>\n</JSON>", Files.readString(Path.of(out)));
	}

	@Test
	void jobErrors() throws Exception {
		assertTrue(job("job=json.scheme&jsonDataFile=" + dir.resolve("none.json") + "&outDir=" + dir)
				.startsWith("msg:Failed to read file; "));
		assertEquals("msg:Unknown job: nothing", job("job=nothing"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main writes its answer to System.out, so it is captured here, and the old stream is
		// restored in finally even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			JSONService.main(new String[] {"job=nothing"});
		} finally {
			System.setOut(out);
		}
		assertEquals("msg:Unknown job: nothing", printed.toString("UTF-8").trim());
	}

	@Test
	void registeredMetaYieldsRows() throws Exception {
		UDSManager uds = new UDSManager();
		uds.prepareJSONDataSet("t", meta("FILE", write("data.json", DATA).toString()));
		JSONSetHandler h = new JSONSetHandler(uds.getJSONMetaData("t"));
		h.makeDataSet(null);
		assertEquals("1.50|Seoul|t1|a;1.50|Seoul|t1|b;1234567890123456789|||;3|||;", rows(h));
	}

	@Test
	void recordsWithoutSubRecordArray() throws Exception {
		Path data = write("d.json", "[{\"id\":\"1\",\"v\":\"x\"},{\"v\":\"y\"},7,{\"id\":\"2\"}]");
		String m = "{\"documentSource\":\"FILE\",\"request\":{\"url\":\"" + data + "\"},\"recordSelector\":[\"[]\",\"{}\"],"
				+ "\"recordMetaData\":{\"fields\":[{\"name\":\"id\",\"selector\":[\"id\"],\"required\":true},{\"name\":\"v\",\"selector\":[\"v\"]}]}}";
		JSONSetHandler h = new JSONSetHandler(JSONSetHandler.configJSONMetaDa(m));
		h.makeDataSet(null);
		// The record without id and the plain number 7 give no row; a missing v gives an empty
		// field.
		assertEquals("1|x;2|;", rows(h));

		// A candidate without an object child holding a required value is passed over.
		data = write("e.json", "{\"empty\":[],\"codes\":[\"x\"],\"list\":[{\"id\":\"r1\"},{\"id\":\"r2\"}]}");
		h = new JSONSetHandler(JSONSetHandler.configJSONMetaDa("{\"documentSource\":\"FILE\",\"request\":{\"url\":\"" + data
				+ "\"},\"recordSelector\":[\"{}\",\"[]\",\"{}\"],\"recordMetaData\":{\"fields\":[{\"name\":\"id\",\"selector\":[\"id\"],\"required\":true}]}}"));
		h.makeDataSet(null);
		assertEquals("r1;r2;", rows(h));
	}

	@Test
	void parserRules() {
		assertEquals("1.50", new JSONObject("{\"a\":1.50}").optString("a"));
		assertEquals("é\n\"", new JSONArray("[\"\\u00e9\\n\\\"\"]").getString(0));
		assertEquals("[b, a]", new JSONObject("{\"b\":1,\"a\":2}").entrySet().stream().map(e -> e.getKey()).toList().toString());
		// Each fails: unfinished array, missing value, unclosed string, text after the value,
		// missing colon, junk after a number, a minus with no digit, a partial literal, and empty
		// text.
		for (String bad : new String[] {"[1,", "{\"a\":}", "\"x", "[1] 2", "{\"a\" 1}", "[01x]", "[-]", "nul", ""}) {
			assertThrows(JSONException.class, () -> new JSONArray(bad), bad);
		}
		assertThrows(JSONException.class, () -> new JSONArray("{}"));
		assertThrows(JSONException.class, () -> new JSONObject("[]"));
		JSONObject o = new JSONObject("{\"n\":null,\"o\":{}}");
		// A key bound to null reads as the default, just like a missing key.
		assertEquals("d", o.optString("n", "d"));
		assertThrows(JSONException.class, () -> o.getString("o"));
		assertThrows(JSONException.class, () -> o.getJSONArray("missing"));
	}
}
