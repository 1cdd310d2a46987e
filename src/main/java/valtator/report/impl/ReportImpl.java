package valtator.report.impl;

import valtator.data.DBMSDataSource;
import valtator.report.ReportManager;
import valtator.server.AIServer;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * One report run: its manager, its queries, and the connections its data sets share.
 */
public class ReportImpl {
	public final ReportManager manager;
	public final ReportInitializer initializer;
	public boolean tracing;

	/**
	 * Keyed by "database:port". A connection lives as long as this report and is shared by all its
	 * data sets.
	 */
	private final Map<String, Connection> connections = new HashMap<String, Connection>();

	public ReportImpl(ReportManager manager, ReportInitializer initializer) {
		this.manager = manager;
		this.initializer = initializer;
	}

	public void log(String where, int code, String msg) {
		// Logged at FINE, so these lines are hidden unless that level is enabled.
		AIServer.serverLogger().debug(where, code, msg);
	}

	/**
	 * Takes a connection from the server's data source named database, once for each database and
	 * port of this report.
	 */
	public Connection getDBMSConnection(String database, int port) throws Exception {
		// For example, database "db" with port 3 gives "db:3", so another port gets its own
		// connection from the same source.
		String key = database + ":" + port;
		Connection conn = connections.get(key);
		if (conn == null) {
			DBMSDataSource source = manager.server.dataSources.get(database);
			if (source == null) {
				// Thrown before anything is cached, so a later call with a registered name still
				// works.
				throw new IllegalArgumentException("Unknown data source: " + database);
			}
			// If this throws, nothing is cached and the next call tries again.
			conn = source.getConnection(manager.request.getServletContext(), manager.request);
			connections.put(key, conn);
		}
		return conn;
	}
}
