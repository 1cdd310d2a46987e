/*
 * Formats each message as "where [code] msg" and logs it at FINE for debug, or at SEVERE with the
 * throwable for error, through one java.util.logging logger.
 */
package valtator.server;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's logger; writes to the java.util.logging logger "valtator.server".
 */
public class ServerLogger {
	private final Logger logger = Logger.getLogger("valtator.server");

	public void debug(String where, int code, String msg) {
		logger.log(Level.FINE, where + " [" + code + "] " + msg);
	}

	public void error(String where, int code, String msg, Throwable e) {
		logger.log(Level.SEVERE, where + " [" + code + "] " + msg, e);
	}
}
