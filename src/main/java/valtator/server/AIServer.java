package valtator.server;

import valtator.data.DBMSDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The report server as the data sets see it: its settings, its resource manager, its database
 * sources by name and its logger.
 */
public class AIServer {
	/**
	 * One logger for the whole JVM, shared by every server.
	 */
	private static final ServerLogger logger = new ServerLogger();

	public final Properties serverConfig;
	public final ResourceManager resourceManager;
	// Reports take their connections from these, by the database name they give.
	public final Map<String, DBMSDataSource> dataSources = new HashMap<String, DBMSDataSource>();

	/**
	 * Starts with no data sources. Callers must fill dataSources before a report asks for a
	 * connection.
	 */
	public AIServer(Properties serverConfig) {
		this.serverConfig = serverConfig;
		this.resourceManager = new ResourceManager();
	}

	public static ServerLogger serverLogger() {
		return logger;
	}
}
