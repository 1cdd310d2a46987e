/*
 * Checks how QueryManager fills ^name^ placeholders, both as completed SQL text and as prepared
 * statements run on an in-memory H2 database. It covers how missing parameters and the
 * adaptNullParam setting change that, and which values are refused. ReportQueryDataSet is run in
 * statement, prepared and procedure forms through a ReportImpl whose AIServer holds a
 * DriverDataSource named "db". GenericDataSet is fed by AIDataSet providers that give a result set
 * or a record list. createTables runs once and the shared table is read by every test.
 */
package valtator;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import valtator.data.AIDataSet;
import valtator.data.DataSet;
import valtator.data.impl.DriverDataSource;
import valtator.data.impl.GenericDataSet;
import valtator.data.report.QueryManager;
import valtator.data.report.ReportQueryDataSet;
import valtator.report.ReportManager;
import valtator.report.impl.ReportImpl;
import valtator.report.impl.ReportInitializer;
import valtator.server.AIServer;

/** Report queries over an H2 database reached through a DriverDataSource. */
public class QueryTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while the JVM runs, so
	 * connections opened later by DriverDataSource see the same table.
	 */
	static final String URL = "jdbc:h2:mem:reports;DB_CLOSE_DELAY=-1";
	/**
	 * Covers three placeholder forms: a bare number, a value inside quotes, and a list inside IN.
	 */
	static final String SQL = "SELECT name FROM person WHERE age >= ^minAge^ AND city <> '^city^' AND id IN (^ids^) ORDER BY id";
	static Connection conn;

	/**
	 * H2 calls this through the PEOPLE alias, which is why it is public and static.
	 */
	public static ResultSet people(Connection c) throws SQLException {
		return c.createStatement().executeQuery("SELECT name, age FROM person ORDER BY id");
	}

	@BeforeAll
	static void createTables() throws Exception {
		conn = DriverManager.getConnection(URL, "sa", "");
		// IF NOT EXISTS plus the DELETE make the script repeatable, always leaving the same three
		// rows.
		conn.createStatement().execute("CREATE TABLE IF NOT EXISTS person(id INT, name VARCHAR(20), age INT, city VARCHAR(20));"
				+ "DELETE FROM person; INSERT INTO person VALUES (1,'Kim',42,'Seoul'),(2,'Lee',37,'Busan'),(3,'Park',19,'Seoul');"
				+ "CREATE ALIAS IF NOT EXISTS PEOPLE FOR 'valtator.QueryTest.people'");
	}

	static String rows(DataSet set) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (set.next()) sb.append(set.getString(1)).append(';');
		return sb.toString();
	}

	/**
	 * Prepares the shared SQL under the name "q"; each test gets its own manager.
	 */
	static QueryManager queries() {
		QueryManager qm = new QueryManager(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		qm.prepareQuery("q", SQL);
		return qm;
	}

	@Test
	void preparedAndInlineQueries() throws Exception {
		QueryManager qm = queries();
		// "<>" separates list items, so ids becomes 1,2,3, and the apostrophe in city must end up
		// doubled.
		Map<String, String> p = new HashMap<>(Map.of("minAge", "20", "city", "O'Neil", "ids", "1<>2<>3"));
		// minAge 20 drops Park at 19, and no city equals O'Neil, so Kim and Lee remain.
		ResultSet rs = qm.configPreparedStatement("q", p, conn, null, false).executeQuery();
		List<String> names = new ArrayList<>();
		while (rs.next()) names.add(rs.getString(1));
		assertEquals(List.of("Kim", "Lee"), names);
		assertEquals("SELECT name FROM person WHERE age >= 20 AND city <> 'O''Neil' AND id IN (1,2,3) ORDER BY id",
				qm.completeQuery("q", p, null, false));
		// With a null name the inline SQL is used; each list item inside quotes is quoted on its
		// own: 'a','b''c'.
		assertEquals("SELECT 1 FROM t WHERE c IN ('a','b''c')", qm.completeQuery(null, Map.of("l", "a<>b'c"), "SELECT 1 FROM t WHERE c IN ('^l^')", true));
		// AI{P} and AI{F} are expected to come out as a literal ^ and @.
		assertEquals("SELECT 1 FROM t WHERE x = ^ AND y = @", qm.completeQuery(null, null, "SELECT 1 FROM t WHERE x = AI{P} AND y = AI{F}", true));
	}

	@Test
	void emptyParameters() throws Exception {
		QueryManager qm = queries();
		Map<String, String> p = Map.of("ids", "1");
		// With the flag false, a missing parameter becomes a bare null, and even the surrounding
		// quotes vanish.
		assertEquals("SELECT name FROM person WHERE age >= null AND city <> null AND id IN (1) ORDER BY id", qm.completeQuery("q", p, null, false));
		// With the flag true, a missing number becomes 0 and a missing quoted value becomes ''.
		assertEquals("SELECT name FROM person WHERE age >= 0 AND city <> '' AND id IN (1) ORDER BY id", qm.completeQuery("q", p, null, true));
		// Comparing with NULL is never true in SQL, so no row matches; with the flag set, age >= 0
		// and city <> '' match Kim.
		assertFalse(qm.configPreparedStatement("q", p, conn, null, false).executeQuery().next());
		assertTrue(qm.configPreparedStatement("q", p, conn, null, true).executeQuery().next());
	}

	@Test
	void refusedParameters() throws Exception {
		QueryManager qm = queries();
		// A city holding a backslash before a quote is refused in both text and prepared form.
		Map<String, String> p = Map.of("minAge", "1", "city", "a\\' OR 1=1 --", "ids", "1");
		assertThrows(IllegalArgumentException.class, () -> qm.completeQuery("q", p, null, false));
		assertThrows(IllegalArgumentException.class, () -> qm.configPreparedStatement("q", p, conn, null, false));
		// A non-numeric value for a number placeholder fails while it is parsed.
		assertThrows(NumberFormatException.class, () -> qm.completeQuery("q", Map.of("minAge", "1 OR 1=1", "ids", "1"), null, false));
		assertThrows(IllegalArgumentException.class, () -> qm.completeQuery(null, null, "SELECT ^x FROM t", false));
		assertThrows(IllegalStateException.class, () -> qm.completeQuery("none", null, null, false));
	}

	@Test
	void procedureResultSet() throws Exception {
		CallableStatement call = conn.prepareCall("CALL PEOPLE()");
		ResultSet rs = queries().acquireResultSet(call, -1);
		assertTrue(rs.next());
		assertEquals("Kim", rs.getString(1));
	}

	/**
	 * Builds a server whose config sets query.adaptNullParam and whose "db" source points at the
	 * H2 URL; the report reads parameters from the given request.
	 */
	static ReportImpl report(String adaptNull, MockHttpServletRequest request) {
		Properties config = new Properties();
		config.setProperty("query.adaptNullParam", adaptNull);
		AIServer server = new AIServer(config);
		server.dataSources.put("db", new DriverDataSource("org.h2.Driver", URL, "sa", "") {});
		return new ReportImpl(new ReportManager(server, request), new ReportInitializer(queries()));
	}

	@Test
	void reportDataSets() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameters(Map.of("minAge", "20", "city", "Busan", "ids", "1<>2<>3"));
		ReportImpl impl = report("false", request);
		List<String> logged = new ArrayList<>();
		// The logger is global, so the handler is removed in finally to keep later tests from
		// feeding the list.
		Logger logger = Logger.getLogger("valtator.server");
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		impl.tracing = true;
		try {
			// With minAge 20, Lee is excluded as the Busan resident and Park as too young, leaving
			// Kim.
			assertEquals("Kim;", rows(new ReportQueryDataSet("db", 0, "q", ReportQueryDataSet.TYPE_STMT, -1, impl) {}));
			// With no name, the prepared form takes its SQL from configSelectStatement; city Busan
			// selects Lee, aged 37, and 37 * 1.5 gives 55.5.
			ReportQueryDataSet pstmt = new ReportQueryDataSet("db", 0, null, ReportQueryDataSet.TYPE_PSTMT, -1, impl) {
				protected String configSelectStatement(ReportImpl r) {
					return "SELECT age, age * 1.5 FROM person WHERE city = '^city^'";
				}
			};
			assertTrue(pstmt.next());
			assertEquals(37, pstmt.getLong(1));
			assertEquals(55.5, pstmt.getDouble(2));
			// With tracing on, the logged text is expected to hold the SQL before substitution.
			assertTrue(logged.stream().anyMatch(m -> m.contains("WHERE city = '^city^'")), logged.toString());
		} finally {
			logger.removeHandler(handler);
		}
		// The procedure form runs whatever CallableStatement initCallableStatement returns, here
		// the PEOPLE alias over all three rows.
		ReportQueryDataSet proc = new ReportQueryDataSet("db", 0, null, ReportQueryDataSet.TYPE_PROC, -1, impl) {
			protected CallableStatement initCallableStatement(ReportImpl r) throws Exception {
				return r.getDBMSConnection("db", 0).prepareCall("CALL PEOPLE()");
			}
		};
		assertEquals("Kim;Lee;Park;", rows(proc));
		// Connections are kept per source name and index: the same pair gives the same object, and
		// another index gives a new one.
		assertSame(impl.getDBMSConnection("db", 0), impl.getDBMSConnection("db", 0));
		assertNotSame(impl.getDBMSConnection("db", 0), impl.getDBMSConnection("db", 1));
		assertThrows(IllegalArgumentException.class, () -> impl.getDBMSConnection("other", 0));
	}

	@Test
	void adaptNullParam() throws Exception {
		// The request has no parameters. With adapting on, the SQL becomes age > 0 and city <> '',
		// counting all 3 rows; with it off, the NULL comparisons count 0.
		for (String adapt : new String[] {"true", "false"}) {
			ReportImpl impl = report(adapt, new MockHttpServletRequest());
			ReportQueryDataSet set = new ReportQueryDataSet("db", 0, null, ReportQueryDataSet.TYPE_PSTMT, -1, impl) {
				protected String configSelectStatement(ReportImpl r) {
					return "SELECT COUNT(*) FROM person WHERE age > ^minAge^ AND city <> '^city^'";
				}
			};
			set.next();
			assertEquals(adapt.equals("true") ? 3 : 0, set.getLong(1));
		}
	}

	@Test
	void driverDataSource() throws Exception {
		// An unloadable driver class is expected to surface as an SQLException with the message
		// "No suitable driver".
		DriverDataSource none = new DriverDataSource("no.such.Driver", "jdbc:none:x", null, null) {};
		SQLException e = assertThrows(SQLException.class, () -> none.getConnection(null, null));
		assertEquals("No suitable driver", e.getMessage());
		assertFalse(new DriverDataSource("org.h2.Driver", URL, "sa", "") {}.getConnection(null, null).isClosed());
	}

	/**
	 * init must come before create, and both run in the anonymous subclass's initializer.
	 */
	static GenericDataSet generic(AIDataSet provider, int type) {
		return new GenericDataSet() {
			{
				init(provider, type);
				create();
			}
		};
	}

	@Test
	void externalProviders() throws Exception {
		assertEquals("Kim;Lee;Park;", rows(generic(new AIDataSet() {
			public ResultSet createDataAsResultSet() throws Exception {
				return people(conn);
			}
		}, GenericDataSet.T_ResultSet)));
		GenericDataSet list = generic(new AIDataSet() {
			public List<String[]> createDataAsRecordList() {
				return List.of(new String[] {"a", "1"}, new String[] {"b", "2"});
			}
		}, GenericDataSet.T_RecordList);
		assertEquals("a;b;", rows(list));
		// A record list allows random access, and getLong parses the text "2".
		assertTrue(list.absolute(2));
		assertEquals(2, list.getLong(2));
		// A provider that overrides nothing is expected to give an empty set for the result-set
		// type.
		assertEquals("", rows(generic(new AIDataSet() {}, GenericDataSet.T_ResultSet)));
	}
}
