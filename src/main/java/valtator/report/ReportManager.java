package valtator.report;

import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs one report request on the server.
 */
public class ReportManager {
	public final AIServer server;
	public final HttpServletRequest request;
	public final HttpParameterDecoder parameterDecoder;

	/**
	 * Decodes the request's parameters and keeps the decoder as the request attribute
	 * "parameterDecoder", where the data sets look for it.
	 */
	public ReportManager(AIServer server, HttpServletRequest request) {
		this.server = server;
		this.request = request;
		// Reads the parameters once, when the manager is created.
		this.parameterDecoder = new HttpParameterDecoder(request);
		// Data sets that hold only the request find the decoded values, including replaced ones,
		// under this name.
		request.setAttribute("parameterDecoder", parameterDecoder);
	}
}
