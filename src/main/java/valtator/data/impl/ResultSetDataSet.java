/*
 * Adapts a JDBC ResultSet to the DataSet interface, passing cursor moves and typed reads straight
 * through to it. The result set must be given to init before any other call. While
 * applyNullConvention is true, which is the default, SQL NULL strings and CLOBs read as empty
 * strings.
 */
package valtator.data.impl;

import valtator.data.DataSet;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC의 ResultSet을 감싸 DataSet으로 제공합니다. 
 * 
 */
public class ResultSetDataSet implements  DataSet {
	protected ResultSet rs;

	// When set, null strings are returned as "".
	protected boolean applyNullConvention = true;

	public void init(ResultSet rs) {
		this.rs = rs;
	}

	/**
	 * Does nothing here; every getter reads the current row directly from the result set.
	 */
	public void fetchRow() throws SQLException {
	}
	
	public void fetchInit() {
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public boolean absolute(int row) throws SQLException {
		return rs.absolute(row);
	}

	public void beforeFirst() throws SQLException {
		rs.beforeFirst();
	}

	public boolean isAfterLast() throws SQLException {
		return rs.isAfterLast();
	}
	
	public boolean isBeforeFirst() throws SQLException {
		return rs.isBeforeFirst();
	}

	public boolean previous() throws SQLException {
		return rs.previous();
	}
	
	public int getRow() throws SQLException {
		return rs.getRow();
	}
	/**
	 * Under JDBC, a result set with no rows is neither before the first row nor after the last,
	 * and its row number is 0, so all three tests hold in that case.
	 */
	public boolean isEmpty() throws SQLException {
		return !rs.isBeforeFirst() && !rs.isAfterLast() && rs.getRow() == 0;
	}

	public boolean isAvailableRow() throws SQLException {
		if ( isEmpty() || isAfterLast() ) {
			return false;
		}
		return true;
	}

	/**
	 * When the result set has an owning statement, that statement is closed too; SQL errors during
	 * closing are swallowed.
	 */
	public void close() {
		try {
			if (rs != null) {
				Statement stmt = rs.getStatement();
				if (stmt == null) {
					rs.close();
				} else {
					stmt.close();
					rs.close();
				}
			}
		} catch (SQLException e) {
		}
	}

	public long getLong(int col) throws SQLException {
		return rs.getLong(col);
	}

	public double getDouble(int col) throws SQLException {
		return rs.getDouble(col);
	}

	public String getString(int col) throws SQLException {
		if (applyNullConvention) {
			String result = rs.getString(col);
			return (result == null)? "" : result;
		} else {
			return rs.getString(col);
		}
	}

	/**
	 * JDBC positions start at 1, so getSubString(1, length) reads the whole CLOB.
	 */
	public String getLargeString(int col) throws SQLException {
		Clob clob = rs.getClob(col);
		if (clob == null) {
			return applyNullConvention? "" : null;
		} else {
			return clob.getSubString(1, (int)clob.length());	
		}
	}

	public boolean getBoolean(int col) throws SQLException {
		return rs.getBoolean(col);
	}

	public byte[] getBinary(int col) throws SQLException {
		return rs.getBytes(col);
	}

	public byte[] getLargeBinary(int col) throws SQLException {
		Blob blob = rs.getBlob(col);
		// A NULL BLOB gives null whatever applyNullConvention says.
		return (blob == null)? null : blob.getBytes(1, (int)blob.length());		
	}

	public Object getObject(int col) throws SQLException {
		return rs.getObject(col);
	}

}
