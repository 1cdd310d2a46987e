package valtator.report.impl;

import valtator.data.report.QueryManager;

/**
 * What a report sets up before its data sets run: its queries.
 */
public class ReportInitializer {
	public final QueryManager queryManager;

	public ReportInitializer(QueryManager queryManager) {
		// Kept as given. Data sets reach their queries through the report's initializer.
		this.queryManager = queryManager;
	}
}
