/*
 * Opens JDBC connections by asking DriverManager for a driver that accepts a fixed URL, then
 * calling that driver with prepared properties. The constructor loads the driver class, looks up
 * the driver and fills the properties once. A failure there is stored instead of thrown and only
 * surfaces in getConnection, as an SQLException with state 08001 carrying the stored cause.
 */
package valtator.data.impl;

import valtator.data.DBMSDataSource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * jdbc의 DriverManager를 통해 데이터베이스 연결을 획득하는 과정을 제공합니다.
 *
 */
public class DriverDataSource implements DBMSDataSource {
	
	private final String driverClass;
	
	private final String jdbcURL;

	private final String user;
	
	private final String passwd;

	private Driver driver;

	private Throwable driverError;
	
	private Properties connProps;
	
	private final int connTimeoutSeconds;
	
	private final int netTimeoutSeconds;

	/**
	 * Timeouts are given in seconds, and configConnectionProperties converts them for each driver
	 * family. connProps is created only after the driver lookup succeeds, and getConnection checks
	 * driver before using it, so it is never used while null.
	 */
	protected DriverDataSource(String driverClass, String jdbcURL, String user, String passwd, int connTimeoutSeconds, int netTimeoutSeconds) {
		this.driverClass = driverClass;
		this.jdbcURL = jdbcURL;
		this.user = user;
		this.passwd = passwd;
		this.connTimeoutSeconds = connTimeoutSeconds;
		this.netTimeoutSeconds = netTimeoutSeconds;

		try {
			Class.forName(driverClass);
			driver = DriverManager.getDriver(jdbcURL);
			connProps = new Properties();
			configConnectionProperties();
		
		} catch (Throwable e) {
			driverError = e;
		}
	}

	/**
	 * Defaults to 60 seconds for connecting and 360 seconds for network reads.
	 */
	protected DriverDataSource(String driverClass, String jdbcURL, String user, String passwd) {
		this(driverClass, jdbcURL, user, passwd, 60, 360);
	}

	/**
	 * The servlet context and request are not used; every call connects with the same URL and
	 * properties.
	 */
	public Connection getConnection(ServletContext ctx, HttpServletRequest req) throws Exception {
		if (driver == null) {
			throw new SQLException("No suitable driver", "08001", driverError);
		}
		return driver.connect(this.jdbcURL, connProps);
	}
	

	/**
	 * Property names are chosen by URL prefix. With the default timeouts, an Oracle URL gets 60000
	 * and 360000 milliseconds, while jTDS and PostgreSQL receive the plain seconds 60 and 360. A
	 * URL matching no prefix gets only user and password.
	 */
	private void configConnectionProperties() {
		if (user != null) {
			connProps.setProperty("user", user);
		}
		if (passwd != null) {
			connProps.setProperty("password", passwd);
		}

		if (jdbcURL.startsWith("jdbc:oracle")) {
			connProps.setProperty("oracle.net.CONNECT_TIMEOUT", String.valueOf(connTimeoutSeconds*1000));
			connProps.setProperty("oracle.jdbc.ReadTimeout", String.valueOf(netTimeoutSeconds*1000));
			
		} else if (jdbcURL.startsWith("jdbc:sqlserver")) {
			// A login timeout of 0 is replaced by 5 minutes
			int timeout = (connTimeoutSeconds == 0)? 300 : connTimeoutSeconds;
			connProps.setProperty("loginTimeout", String.valueOf(timeout));
			connProps.setProperty("socketTimeout", String.valueOf(netTimeoutSeconds*1000));
			
		} else if (jdbcURL.startsWith("jdbc:mysql") || jdbcURL.startsWith("jdbc:mariadb") ) { 
			connProps.setProperty("connectTimeout", String.valueOf(connTimeoutSeconds*1000));
			connProps.setProperty("socketTimeout", String.valueOf(netTimeoutSeconds*1000));
			
		} else if (jdbcURL.startsWith("jdbc:tibero")) {
			connProps.setProperty("login_timeout",  String.valueOf(connTimeoutSeconds*1000));
			connProps.setProperty("read_timeout",  String.valueOf(netTimeoutSeconds*1000));
			
		} else if (jdbcURL.startsWith("jdbc:jtds")) {
			connProps.setProperty("loginTimeout", String.valueOf(connTimeoutSeconds));
			connProps.setProperty("socketTimeout", String.valueOf(netTimeoutSeconds));
			
		} else if (jdbcURL.startsWith("jdbc:postgresql")) {  
			connProps.setProperty("connectTimeout", String.valueOf(connTimeoutSeconds));
			connProps.setProperty("socketTimeout", String.valueOf(netTimeoutSeconds));
		}
	}
}
