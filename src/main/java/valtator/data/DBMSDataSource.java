package valtator.data;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A source of database connections for reports.
 */
public interface DBMSDataSource {
	/**
	 * ReportImpl calls this at most once per database and port of a report and reuses the
	 * connection.
	 */
	Connection getConnection(ServletContext ctx, HttpServletRequest req) throws Exception;
}
