/*
 * Checks that AIReportNexacro writes data sets as Dataset XML under saveBaseDir, one subdirectory
 * per alias, tied to the session. It refuses names with "..", a request without a session, and a
 * missing base directory, and it deletes files at session cleanup or once stale.
 * NexacroDataSetHandler is checked reading a data set either from XML in a request parameter or
 * from files saved under one handle. saveBaseDir is a static field, so setUp must set it before
 * any save and tearDown must clear it.
 */
package valtator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import com.nexacro.xapi.data.DataSet;

import valtator.data.uds.AIReportNexacro;
import valtator.data.uds.NexacroDataSetHandler;
import valtator.report.ReportManager;
import valtator.server.AIServer;

/** Saved Nexacro data files and the Nexacro data sets that read them. */
class NexacroTest {
	@TempDir
	Path dir;
	/**
	 * JUnit creates a new test instance per method, so each test gets a fresh session and request.
	 */
	MockHttpSession session = new MockHttpSession();
	MockHttpServletRequest request = new MockHttpServletRequest();

	@BeforeEach
	void setUp() {
		AIReportNexacro.saveBaseDir = dir.toFile();
		request.setSession(session);
	}

	@AfterEach
	void tearDown() {
		AIReportNexacro.saveBaseDir = null;
	}

	static DataSet set(String alias, String... values) {
		DataSet set = new DataSet(alias, "A", "B");
		set.addRow(values);
		return set;
	}

	@Test
	void savedFilesLiveAsLongAsTheSession() throws Exception {
		// The returned id names the file inside the alias's subdirectory. The expected content
		// shows <, & and > escaped.
		String id = AIReportNexacro.saveDataSet(set("ds", "1", "<&>"), request);
		assertEquals("<Dataset id=\"ds\"><ColumnInfo><Column id=\"A\"/><Column id=\"B\"/></ColumnInfo><Rows><Row>"
				+ "<Col id=\"A\">1</Col><Col id=\"B\">&lt;&amp;&gt;</Col></Row></Rows></Dataset>",
				Files.readString(dir.resolve("ds").resolve(id)));
		AIReportNexacro.addDataSet(set("ds", "2", "x"), "rep", request);
		AIReportNexacro.addDataSet(set("ds", "3", "y"), "rep", request);
		File[] files = AIReportNexacro.getSavedDataSetFiles("rep", request);
		assertArrayEquals(new File[] {dir.resolve("ds/rep").toFile(), dir.resolve("ds/rep2").toFile()}, files);
		assertTrue(files[1].exists());

		// Removes every file saved in this session, the id-named file as well as both handle
		// files.
		AIReportNexacro.cleanupUserDataFiles(session);
		assertFalse(files[0].exists() || files[1].exists() || dir.resolve("ds").resolve(id).toFile().exists());
	}

	@Test
	void refusedSaves() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> AIReportNexacro.saveDataSet(set("../up", "1", "2"), request));
		assertThrows(IllegalArgumentException.class, () -> AIReportNexacro.addDataSet(set("ds", "1", "2"), "../h", request));
		assertFalse(dir.getParent().resolve("up").toFile().exists());
		assertThrows(IllegalStateException.class, () -> AIReportNexacro.saveDataSet(set("ds", "1", "2"), new MockHttpServletRequest()));
		assertThrows(IllegalStateException.class, () -> AIReportNexacro.getSavedDataSetFiles("none", request));
		AIReportNexacro.saveBaseDir = null;
		Exception e = assertThrows(IllegalStateException.class, () -> AIReportNexacro.saveDataSet(set("ds", "1", "2"), request));
		assertEquals("Working-dir not configed", e.getMessage());
	}

	static String rows(NexacroDataSetHandler h) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (h.next()) sb.append(h.getString(1)).append('|').append(h.getString(2)).append('|').append(h.getString(3)).append(';');
		return sb.toString();
	}

	static NexacroDataSetHandler handler(MockHttpServletRequest request) {
		// The third column is expected to read X in every record, even where the XML gives C the
		// value c.
		NexacroDataSetHandler h = new NexacroDataSetHandler("ds1", "<A><B><C:X>", false) {};
		h.makeDataSet(request);
		return h;
	}

	@Test
	void dataSetFromParameterThenFromSavedFile() throws Exception {
		// The default namespace and the Dataset id "in" differ from the handler's name ds1, and
		// the expected rows still come back. The delete-typed row is expected to be skipped and a
		// missing B column to read as empty.
		String xml = "<Root xmlns=\"urn:ds\"><Dataset id=\"in\"><Rows>"
				+ "<Row><Col id=\"A\">1</Col><Col id=\"B\">b1</Col></Row><Row type=\"delete\"><Col id=\"A\">2</Col></Row>"
				+ "<Row><Col id=\"A\">3</Col><Col id=\"C\">c</Col></Row></Rows></Dataset></Root>";
		request.setParameter("reportMode", "HTML");
		request.setParameter("ds1", xml);
		ReportManager manager = new ReportManager(new AIServer(new Properties()), request);
		assertEquals("1|b1|X;3||X;", rows(handler(request)));
		// After the HTML-mode read, ds1 holds a saved-file id, and the XML is stored under the
		// data set's own id "in".
		String id = manager.parameterDecoder.getParameter("ds1");
		assertEquals(xml, Files.readString(dir.resolve("in").resolve(id)));

		// Switching to PDF makes the handler read the same records back from the saved file rather
		// than from XML text.
		manager.parameterDecoder.putParameter("reportMode", "PDF", null);
		assertEquals("1|b1|X;3||X;", rows(handler(request)));
	}

	@Test
	void dataSetFromFilesSavedUnderOneHandle() throws Exception {
		AIReportNexacro.addDataSet(set("ds", "1", "x"), "rep", request);
		AIReportNexacro.addDataSet(set("ds", "2", "y"), "rep", request);
		request.setParameter("reportMode", "PDF");
		request.setParameter("ds1", "rep");
		new ReportManager(new AIServer(new Properties()), request);
		// Both files saved under rep are read in order, one record each.
		assertEquals("1|x|X;2|y|X;", rows(handler(request)));
		request.setParameter("ds1", "unknown");
		// A new manager is built after each parameter change before the handler reads.
		new ReportManager(new AIServer(new Properties()), request);
		assertEquals("", rows(handler(request)));
	}

	@Test
	void staleFilesDeleted() throws Exception {
		Path sub = Files.createDirectories(dir.resolve("ds"));
		File old = Files.writeString(sub.resolve("old"), "x").toFile();
		File fresh = Files.writeString(sub.resolve("fresh"), "x").toFile();
		// The old file is about 9.1 million ms old and the fresh one 8.9 million, so the stale
		// cutoff must lie between them.
		old.setLastModified(System.currentTimeMillis() - 9_100_000L);
		fresh.setLastModified(System.currentTimeMillis() - 8_900_000L);
		AIReportNexacro.cleanupStaleDataFiles();
		// Polls for up to 5 seconds, since the deletion is not assumed to be finished when the
		// call returns.
		for (int i = 0; i < 100 && old.exists(); i++) Thread.sleep(50);
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}
}
