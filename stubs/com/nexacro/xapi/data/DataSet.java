/*
 * Stand-in for the Nexacro X-API DataSet, a licensed vendor library that no registry here serves.
 * Written from its callers in this project (AIReportNexacro): a data set with an alias, column ids
 * and rows of text, written out as the Dataset XML that NexacroDataSetHandler reads.
 */
package com.nexacro.xapi.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
	private final String alias;
	private final String[] columnIds;
	private final List<String[]> rows = new ArrayList<String[]>();

	public DataSet(String alias, String... columnIds) {
		this.alias = alias;
		this.columnIds = columnIds;
	}

	/**
	 * Adds a row holding one value for each column, in column order.
	 */
	public void addRow(String... values) {
		rows.add(values);
	}

	public String getAlias() {
		return alias;
	}

	public String saveXml() {
		StringBuilder sb = new StringBuilder("<Dataset id=\"").append(escape(alias)).append("\"><ColumnInfo>");
		for (String id : columnIds) {
			sb.append("<Column id=\"").append(escape(id)).append("\"/>");
		}
		sb.append("</ColumnInfo><Rows>");
		for (String[] row : rows) {
			sb.append("<Row>");
			for (int i = 0; i < columnIds.length; i++) {
				sb.append("<Col id=\"").append(escape(columnIds[i])).append("\">")
					.append(escape(row[i])).append("</Col>");
			}
			sb.append("</Row>");
		}
		return sb.append("</Rows></Dataset>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
