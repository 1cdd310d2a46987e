/*
 * Serves a two-dimensional string array as a DataSet with a JDBC-like cursor and typed getters
 * that parse the strings. initData must run before any other call. Then next, previous or absolute
 * set the current row that every getter reads. currRow is a 1-based position: 0 means before the
 * first row and rowCount + 1 means after the last.
 */
package valtator.data.impl;

import valtator.data.DataSet;
import valtator.server.util.Base64;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * 문자열 데이터에 대한 리포트 엔진 파라미터 연동을 제공합니다.
 * 
 *
 */
public class StringFieldDataSet implements DataSet {
	private String[][]data;
	private int rowCount;
	private int currRow;
	/**
	 * When true, getters take 1-based column numbers and subtract one to index the row array, so
	 * getString(1) reads row[0].
	 */
	private boolean zeroBaseColumn;
	/**
	 * Changed only when a cursor move lands on a valid row.
	 */
	private String [] row;
	
	public void initData(String [][] data, boolean zeroBaseColumn) {
		this.data = data;
		this.rowCount = data.length;
		this.zeroBaseColumn = zeroBaseColumn;
		currRow = 0;
	}

	public void fetchRow() throws Exception {
	}

	public void fetchInit() {
	}

	protected String[][] getData() {
		return data;
	}

	/**
	 * With two rows, calls move currRow from 0 to 1 (data[0]), then 1 to 2 (data[1]), then 2 to 3
	 * returning false, which leaves the cursor after the last row. Later calls return false
	 * without moving. With zero rows, the call returns false and currRow stays 0.
	 */
	public boolean next() throws Exception {
		if (rowCount == 0 || rowCount < currRow) {
			return false;
		}
		currRow++; 
		if ((rowCount < currRow)) {
			return false;
		}
		row = data[currRow - 1]; 
		return true;
	}
	
	/**
	 * Out-of-range positions still set currRow, but they return false and leave the current row
	 * array unchanged.
	 */
	public boolean absolute(int row) throws Exception {
		currRow = row;
		if (currRow > 0 && currRow <= rowCount) {
			this.row = data[currRow - 1]; 
			return true;
		} else
			return false;
	}
	
	public void beforeFirst() throws Exception {
		currRow = 0;
	}

	public boolean isAfterLast() throws Exception {
		if (rowCount > 0 && currRow > rowCount) {
			return true;
		} else {
			return false;
		}			
	}

	public boolean isBeforeFirst() throws Exception {
		if (rowCount > 0 && currRow < 1) {
			return true;
		} else {
			return false;
		}	
	}

	/**
	 * Stepping back from position 1 reaches 0, before the first row, and returns false; stepping
	 * back from after the last row lands on the last row.
	 */
	public boolean previous() throws Exception {
		if (rowCount == 0 || currRow == 0) {
			return false;
		}
		currRow--;
		if (currRow == 0) {
			return false;
		}
		row = data[currRow - 1];
		return true;
	}
	
	public int getRow() throws Exception {
		return currRow;
	}
	/**
	 * With zero rows, both position checks are false and currRow stays 0, so this is true only for
	 * an empty set; when there are rows, currRow 0 counts as before the first row.
	 */
	public boolean isEmpty() throws Exception {
		return !isBeforeFirst() && !isAfterLast() && getRow() == 0;
	}

	public boolean isAvailableRow() throws Exception {
		if ( isEmpty() || isAfterLast() ) {
			return false;
		}
		return true;
	}

	public void close() {
		data = null;
	}

	/**
	 * Text that is not a base-10 integer, such as "1.5" or null, gives 0 instead of an error.
	 */
	public long getLong(int col) throws Exception {
		if (zeroBaseColumn) col--;
		String str = row[col];
		try {
			return Long.parseLong(str, 10);
		} catch (NumberFormatException ne) {
			return 0;
		}
	}
	
	/**
	 * Any parse failure, including a null field, gives 0.
	 */
	public double getDouble(int col) throws Exception {
		if (zeroBaseColumn) col--;
		String str = row[col];
		try {
			return Double.parseDouble(str);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public String getString(int col) throws Exception {
		if (zeroBaseColumn) col--;
		String result = row[col];
		return (result == null)? "" : result;
	}

	public String getLargeString(int col) throws Exception {
		return getString(col);
	}

	/**
	 * Only the exact string "true" counts; "TRUE" or "1" gives false.
	 */
	public boolean getBoolean(int col) throws Exception {
		if (zeroBaseColumn) col--;
		return "true".equals(row[col]);
	}

	/**
	 * Fields hold Base64 text; a null or empty field gives null rather than an empty array.
	 */
	public byte[] getBinary(int col) throws Exception {
		if (zeroBaseColumn) col--;
		String b64 = row[col];
		if (b64 == null || b64.length() == 0) {
			return null;
		}
		return Base64.decode(b64.getBytes("US-ASCII"));
	}

	public byte[] getLargeBinary(int col) throws Exception {
		return getBinary(col);
	}
	
	public Object getObject(int col) throws Exception {
		if (zeroBaseColumn) col--;
		return row[col];
	}

	/**
	 * Values starting with '^' take the paramMap entry for the text between their first and last
	 * characters, so "a=1&b=^x^" with x mapped to 5 becomes "a=1&b=5". A missing entry gives an
	 * empty value, and pieces without '=' are dropped. A null input returns null, and an input
	 * with no '^' is returned unchanged.
	 */
	protected String encodeDynamicParamValue(String params, Map<String,String> paramMap) {
		if (params == null) return null;
		if (params.indexOf('^', 0) == -1) {
			return params;
		}
		
		// replace values wrapped in '^' with the matching entry of paramMap
		StringBuilder encoded = new StringBuilder(params.length() * 2);
		int encodedCount = 0;
		StringTokenizer paramTokens = new StringTokenizer(params, "&");
		while ( paramTokens.hasMoreTokens() ) {
			String param = paramTokens.nextToken();
			int pos = param.indexOf('=');
			if (pos == -1) continue;
			String key = param.substring(0, pos);
			String value = param.substring(pos+1);
			if (value.length() > 0 && value.charAt(0) == '^') {
				value = paramMap.get(value.substring(1, value.length() - 1));
				if (value == null) value = "";
			}
			if (encodedCount++ > 0) {
				encoded.append('&');
			}
			encoded.append(key).append('=').append(value);	
		}
		return encoded.toString();
	}
}
