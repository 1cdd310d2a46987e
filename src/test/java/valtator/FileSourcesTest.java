/*
 * Checks that CSV and XML handlers, fed a file or inline text, yield the expected records. Also
 * checks that Function.tokenizer splits on commas while honouring quotes, backslash escapes and
 * bracket nesting, and that UserClassDataSet turns whatever an AIDataSource subclass fetches into
 * records. Every check reads results through rows, so each expected string stands for a whole
 * result set.
 */
package valtator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valtator.data.DataSet;
import valtator.data.report.UserClassDataSet;
import valtator.data.uds.AIDataSource;
import valtator.data.uds.CSVSetHandler;
import valtator.data.uds.XMLSetHandler;
import valtator.report.util.Function;

/** CSV and XML data sets from files and text, the CSV tokenizer, and user data sources. */
class FileSourcesTest {
	/**
	 * JUnit gives each test its own empty directory, so files written here never leak between
	 * tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Consumes the set from its current position, joining columns 1..cols with "|" and ending each
	 * record with ";". Two records of two columns give "a|b;c|d;", and an already exhausted set
	 * gives "". A null column value is appended as the text null by StringBuilder.
	 */
	static String rows(DataSet set, int cols) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (set.next()) {
			for (int i = 1; i <= cols; i++) sb.append(set.getString(i)).append(i < cols ? "|" : ";");
		}
		return sb.toString();
	}

	@Test
	void csvFile() throws Exception {
		Path file = Files.writeString(dir.resolve("p.csv"), "name,age\nKim,42\n\"Lee, J\",37\nshort\n'O\\'Neil',5\n");
		CSVSetHandler h = new CSVSetHandler(1, file.toString(), null, null);
		h.init("<name:STR><age>", "COMMA", "UTF-8", 2);
		assertTrue(h.makeDataSet());
		assertEquals("Kim|42;Lee, J|37;O'Neil|5;", rows(h, 2));
		// After rows has run the set to its end, absolute moves back to the first record, so the
		// handler is not forward-only.
		h.absolute(1);
		assertEquals(42, h.getLong(2));

		// With the TAB separator a comma is ordinary text, so "b,c" stays one field.
		Path tab = Files.writeString(dir.resolve("p.tsv"), "a\tb,c\n");
		h = new CSVSetHandler(1, tab.toString(), null, null);
		h.init("<x><y>", "TAB", "UTF-8", 1);
		h.makeDataSet();
		assertEquals("a|b,c;", rows(h, 2));
	}

	/**
	 * Tokenizes the whole text on ",", with both quote characters, backslash as escape and the
	 * given open and close bracket characters.
	 */
	static List<String> tokens(String text, String open, String close, boolean strip) {
		List<String> list = new ArrayList<>();
		Function.tokenizer(text, 0, text.length(), list, ",", open, close, "\"'", "\\", strip);
		return list;
	}

	@Test
	void tokenizerRules() {
		// Empty fields are kept, including the one after the trailing comma, so four tokens come
		// back.
		assertEquals(Arrays.asList("a", "", "c", ""), tokens("a,,c,", "", "", true));
		// With strip set, the surrounding quotes are removed, an apostrophe inside double quotes
		// is literal, and an escaped comma stays in its token without the backslash.
		assertEquals(Arrays.asList("x,y", "it's", "a,b"), tokens("\"x,y\",\"it's\",a\\,b", "", "", true));
		// Without strip, quotes and the backslash are kept exactly as written.
		assertEquals(Arrays.asList("\"x,y\"", "a\\,b"), tokens("\"x,y\",a\\,b", "", "", false));
		// Matching bracket pairs, nested ones included, keep their commas from splitting the
		// token.
		assertEquals(Arrays.asList("f(a,[b,c])", "d"), tokens("f(a,[b,c]),d", "([", ")]", true));
	}

	/**
	 * Row 1 has nested and repeated children, row 2 lacks addr and items, row 3 lacks name, row 4
	 * sits outside list, and the p:rec records use a prefixed name.
	 */
	static final String DOC = "<doc xmlns:p='urn:p'><list><row id='1'><name>Kim</name><addr><city>Seoul</city></addr>"
			+ "<b64>SGVs\nbG8=</b64><items><item code='a'>x</item><item code='b'>y</item></items></row>"
			+ "<row id='2'><name>Lee</name><b64>SGk=</b64></row><row id='3'><b64>SGk=</b64></row></list>"
			+ "<other><row id='4'><name>Park</name></row></other><p:rec><v>P1</v></p:rec><p:rec><v>P2</v></p:rec></doc>";

	/**
	 * Type 0 makes the second argument the document text itself; each call parses DOC afresh.
	 */
	static String xml(String dataSetNode, String recordNode, String meta, int cols) throws Exception {
		XMLSetHandler h = new XMLSetHandler(0, DOC, null, null);
		assertTrue(h.init(dataSetNode, recordNode, meta));
		h.makeDataSet();
		return rows(h, cols);
	}

	@Test
	void xmlSelections() throws Exception {
		// @id reads an attribute, a path such as addr/city reads a nested element, and B64 columns
		// are decoded. Missing !-marked paths give empty columns. Row 3, lacking the unmarked name
		// element, is expected to be left out.
		assertEquals("1|Kim|Seoul||Hello;2|Lee|||Hi;",
				xml("list", "row", "<@id><name><!addr/city><!nick><b64:B64>", 5));
		// The second f has no data element, and because data is !-marked its record is still kept
		// with an empty column.
		XMLSetHandler h = new XMLSetHandler(0, "<files><f name='a'><data>7LKr7Ke4</data></f><f name='b'/></files>", null, null);
		assertTrue(h.init("files", "f", "<@name><!data:B64>"));
		assertTrue(h.makeDataSet());
		assertEquals("a|첫째;b|;", rows(h, 2));
		// @ALL finds row elements anywhere in the document, so row 4 under other joins in, while
		// row 3 still drops out for want of a name.
		assertEquals("1|Kim;2|Lee;4|Park;", xml("@ALL", "row", "<@id><name>", 2));
		// A record path with a child path gives one record per item, each repeating its row's
		// name; rows without items give none.
		assertEquals("Kim|a|x;Kim|b|y;", xml("list", "row items/item", "<name><items/item@code><items/item>", 3));
		assertEquals("P1;P2;", xml("doc", "p:rec", "<v>", 1));
		assertEquals("Park;", xml("other", "row", "<name>", 1));
		// An unknown data-set node gives an empty result rather than an error.
		assertEquals("", xml("nothing", "row", "<name>", 1));
	}

	/**
	 * Hands its constructor data to whichever inherited field matches the data's runtime type. A
	 * null fetch makes fetchData report false.
	 */
	static class Source extends AIDataSource {
		final Object data;

		Source(int type, String[] params, int cols, Object data) {
			super(type, params, cols);
			this.data = data;
		}

		public boolean init(String[] args) {
			return true;
		}

		public boolean fetchData() {
			// Anything that is not a String array, Vector or ArrayList is cast to String, so a
			// null falls through to userData.
			if (data instanceof String[][]) dataSet = (String[][]) data;
			else if (data instanceof Vector) userVector = (Vector) data;
			else if (data instanceof ArrayList) arrayList = (ArrayList) data;
			else userData = (String) data;
			return data != null;
		}
	}

	/**
	 * The instance initializer calls init inside an anonymous subclass with no arguments; rows
	 * then reads two columns.
	 */
	static String user(int type, String[] params, int cols, Object data) throws Exception {
		UserClassDataSet set = new UserClassDataSet() {
			{
				init(new Source(type, params, cols, data), new String[0]);
			}
		};
		return rows(set, 2);
	}

	@Test
	void userDataSources() throws Exception {
		assertEquals("a|b;c|d;", user(AIDataSource.DT_STR_ARR, null, 2, new String[][] {{"a", "b"}, {"c", "d"}}));
		// A flat list is cut into records of cols values each: four values and two columns give
		// two records.
		assertEquals("a|b;c|d;", user(AIDataSource.DT_VECTOR, null, 2, new Vector<>(List.of("a", "b", "c", "d"))));
		assertEquals("a|b;c|d;", user(AIDataSource.DT_ARR_LIST, null, 2, new ArrayList<>(List.of("a", "b", "c", "d"))));
		// Three values do not fill whole records of two, and the expected result is empty.
		assertEquals("", user(AIDataSource.DT_VECTOR, null, 2, new Vector<>(List.of("a", "b", "c"))));
		// A null fetch is expected to make building the set throw.
		assertThrows(Exception.class, () -> user(AIDataSource.DT_STR_ARR, null, 2, null));
		// The CSV parameters are meta, separator, charset and first line, so "2" skips the "h"
		// header line of the text.
		assertEquals("a|b;", user(AIDataSource.DT_CSV, new String[] {"<x><y>", "COMMA", "UTF-8", "2"}, 2, "h\na,b\n"));
		assertEquals("1|Kim;2|Lee;", user(AIDataSource.DT_XML, new String[] {"list", "row", "<@id><name>"}, 2, DOC));
	}
}
