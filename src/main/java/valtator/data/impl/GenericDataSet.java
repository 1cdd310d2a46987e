/*
 * Wraps data produced by an AIDataSet implementation in a DataSet and delegates every cursor and
 * getter call to an inner set. Callers must call init with the implementation and type, then
 * create, before using the cursor, because the inner set is null until create runs. Any failure
 * while producing the data is logged and replaced by an empty set, so callers see no rows instead
 * of an exception.
 */
package valtator.data.impl;

import valtator.data.AIDataSet;
import valtator.data.DataSet;
import valtator.server.AIServer;

import java.util.List;

/**
 * 
 * HDS 데이터 연동에서 외부 데이터를 AIReport에서 사용할 수 있도록 포장하는 DataSet을 제공합니다.
 * 
 * JDBC ResultSet과 문자열 리스트에 대한 연동을 제공합니다.
 *                 
 * AIDataSet에서의 데이터 산출 과정을 감싸 객체 유효성을 검증합니다.
 */
public abstract class GenericDataSet implements DataSet{
	/**
	 * Built by create as either a ResultSetDataSet or a StringFieldDataSet.
	 */
	private DataSet wrappedSet;
	private AIDataSet userImpl;
	private int type;
	
	public static final int T_ResultSet = 1;
	public static final int T_RecordList = 2;

	protected void init(AIDataSet userImpl, int type) {
		this.userImpl = userImpl;
		this.type = type;
	}

	/**
	 * Does nothing in this class; the value is ignored.
	 */
	protected void setParsingMeta(String parsingMeta) {
	}
		
	protected void create() {
		try {
			doCreate();
		} catch (Exception e) {
			configEmptySetOnException(e);
		}
	}
	
	/**
	 * The type picks the AIDataSet method: T_ResultSet wraps createDataAsResultSet, and
	 * T_RecordList copies the returned list into an array read with 1-based columns. Any other
	 * type, such as 0 when init was never called, throws and ends up as an empty set.
	 */
	private void doCreate() throws Exception {
		if (type == T_ResultSet) {
			ResultSetDataSet ds = new ResultSetDataSet();
			ds.init(userImpl.createDataAsResultSet());
			wrappedSet = ds;

		} else if (type == T_RecordList) {
			List<String[]> records = userImpl.createDataAsRecordList(); 
			StringFieldDataSet ds = new StringFieldDataSet();
			ds.initData(records.toArray(new String[records.size()][]), true);
			wrappedSet = ds;

		} else {
			throw new IllegalArgumentException("Unknown GenericDataSet type");
		}
	}
	
	/**
	 * next on this replacement set returns false at once, because it has zero rows.
	 */
	private void configEmptySetOnException(Exception e) {
		AIServer.serverLogger().debug("GenericDataSet.create", -1, e.toString());
		StringFieldDataSet ds = new StringFieldDataSet();
		ds.initData(new String[0][], true);
		wrappedSet = ds;
	}

	public final boolean next() throws Exception {
		return wrappedSet.next();
	}
	
	public final boolean absolute(int row) throws Exception {
		return wrappedSet.absolute(row);
	}
	
	public final void beforeFirst() throws Exception {
		wrappedSet.beforeFirst();
	}

	public final boolean isAfterLast() throws Exception {
		return wrappedSet.isAfterLast();
	}

	public final boolean previous() throws Exception {
		return wrappedSet.previous();
	}
	
	/**
	 * Closes the inner set first, then the implementation; either may be null if create or init
	 * was skipped.
	 */
	public void close() {
		if (wrappedSet != null) {
			wrappedSet.close();
		}
		if (userImpl != null) {
			userImpl.close();
		}
	}
	
	public final long getLong(int col) throws Exception {
		return wrappedSet.getLong(col);
	}
	
	public final double getDouble(int col) throws Exception {
		return wrappedSet.getDouble(col);
	}
	
	public final String getString(int col) throws Exception {
		return wrappedSet.getString(col);
	}
	
	public final String getLargeString(int col) throws Exception {
		return wrappedSet.getLargeString(col);
	}
	
	public final boolean getBoolean(int col) throws Exception {
		return wrappedSet.getBoolean(col);
	}

	public final byte[] getBinary(int col) throws Exception {
		return wrappedSet.getBinary(col);
	}

	public final byte[] getLargeBinary(int col) throws Exception {
		return wrappedSet.getLargeBinary(col);
	}

	public final Object getObject(int col) throws Exception {
		return wrappedSet.getObject(col);
	}
}
