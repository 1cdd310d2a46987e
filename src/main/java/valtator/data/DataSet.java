package valtator.data;

/**
 * The cursor every report data set offers: rows are walked with next and read by column number.
 */
public interface DataSet {
	/**
	 * Every shown caller calls this before reading a column and stops at the first false.
	 */
	boolean next() throws Exception;

	boolean absolute(int row) throws Exception;

	void beforeFirst() throws Exception;

	boolean isAfterLast() throws Exception;

	boolean previous() throws Exception;

	void close();

	/**
	 * Every shown caller numbers columns from 1.
	 */
	long getLong(int col) throws Exception;

	double getDouble(int col) throws Exception;

	String getString(int col) throws Exception;

	String getLargeString(int col) throws Exception;

	boolean getBoolean(int col) throws Exception;

	byte[] getBinary(int col) throws Exception;

	byte[] getLargeBinary(int col) throws Exception;

	Object getObject(int col) throws Exception;
}
