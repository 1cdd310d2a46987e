package valtator.data.uds;

import valtator.data.DataSet;
import valtator.data.impl.StringFieldDataSet;

import java.util.ArrayList;
import java.util.Vector;

/**
 * User 정의 DataSet을 지원하기 위한 Abstract Base Class 입니다.
 * 
 */
public abstract class AIDataSource implements DataSet {
	/**
	 * Holds the cursor every read method delegates to; it is null until makeDataSet() runs, so
	 * calling next() or any getter before that throws.
	 */
	private StringFieldDataSet sfSet;
	protected String[][] dataSet;
	protected Vector userVector;
	protected String userData;
	protected ArrayList arrayList;
	protected String[] args;
	protected Object[] obj;
	protected int dataSetType;
	private String[] params;
	protected int colCount;

	public static final int DT_STR_ARR = 1;
	public static final int DT_VECTOR = 2;
	public static final int DT_CSV = 3;
	public static final int DT_XML = 4;
	public static final int DT_ARR_LIST = 5;

	/**
	 * @param dataSetType
	 * @param params
	 * @param colCount
	 */
	public AIDataSource(int dataSetType, String[] params, int colCount) {
		this.dataSetType = dataSetType;
		this.params = params;
		this.colCount = colCount;
	}

	public AIDataSource(int dataSetType, String[] params, int colCount, Object[] obj) {
		this.dataSetType = dataSetType;
		this.params = params;
		this.colCount = colCount;
		this.obj = obj;
	}

	/**
	 * DataSet으로 등록된 다음에 실행되며, 초기화 작업을 실행합니다.
	 * ReportManager의 사용자 인자가 그대로 넘어옵니다.
	 * 
	 * @param args 사용자 인자
	 * @return 초기화 성공여부
	 */
	public abstract boolean init(String[] args);

	public boolean init(String[] args, Object[] obj) {
		this.args = args;
		this.obj = obj;
		return true;
	}

	/**
	 * Report 수행시에 실제로 데이터를 fetch하는 과정으로서, 이 메소드를 통해서 적절한 dataSet을 만들어 냅니다.
	 * dataSet을 만들었으면 반드시 true를 리턴해야 makeDataSet() 메소드를 실행할 수 있게 합니다.
	 * 
	 * @return fetch성공여부
	 */

	abstract public boolean fetchData();

	/**
	 * dataSet을 만듭니다. dataSetType값에 따라 적절한 dataSet을 만들어냅니다.
	 * 
	 * @return dataSet을 만들었으면 true
	 */
	public final boolean makeDataSet() {
		sfSet = new StringFieldDataSet();

		switch (dataSetType) {
		case DT_STR_ARR:
			return fromDefSet();
		case DT_VECTOR:
			return fromVector();
		case DT_CSV:
			return fromUserSet();
		case DT_XML:
			return fromUserSet();
		case DT_ARR_LIST:
			return fromArrayList();

		default:
			break;
		}

		// An unknown dataSetType still leaves an empty, usable set, so cursor calls after a failed
		// build see no rows instead of a null.
		sfSet.initData(new String[0][], true);
		return false;
	}

	/**
	 * Every failure path goes through here so the delegate is always initialised with zero rows
	 * before false is returned.
	 */
	private boolean toFail() {
		sfSet.initData(new String[0][], true);
		return false;
	}

	private boolean fromDefSet() {
		if (dataSet == null)
			return toFail();

		sfSet.initData(dataSet, true);
		return true;
	}

	private boolean fromVector() {
		if (userVector == null)
			return toFail();

		int userElementCount = userVector.size();
		// The flat list is read row-major, colCount values per row: 7 elements with colCount 3
		// give 2 rows and a remainder, which fails below. colCount of 0 throws ArithmeticException
		// here.
		int dataSetRow = userElementCount / colCount;

		if (dataSetRow * colCount != userElementCount)
			return toFail();

		dataSet = new String[dataSetRow][colCount];

		int vectorIndex = 0;
		for (int i = 0; i < dataSetRow; i++) {
			String[] cols = new String[colCount];
			for (int k = 0; k < colCount; k++) {
				// Each element must be a String; any other type throws ClassCastException and
				// leaves the set uninitialised.
				cols[k] = (String) userVector.elementAt(vectorIndex++);
			}
			dataSet[i] = cols;
		}

		sfSet.initData(dataSet, true);

		// The source list is emptied and dropped after copying, so makeDataSet() cannot be
		// repeated for this type without refilling userVector.
		userVector.removeAllElements();
		userVector = null;

		return true;
	}

	private boolean fromArrayList() {
		if (arrayList == null)
			return toFail();

		int userElementCount = arrayList.size();
		int dataSetRow = userElementCount / colCount;

		if (dataSetRow * colCount != userElementCount)
			return toFail();

		dataSet = new String[dataSetRow][colCount];

		int vectorIndex = 0;
		for (int i = 0; i < dataSetRow; i++) {
			String[] cols = new String[colCount];
			for (int k = 0; k < colCount; k++) {
				cols[k] = (String) arrayList.get(vectorIndex++);
			}
			dataSet[i] = cols;
		}

		sfSet.initData(dataSet, true);

		// Same as the vector path: the list is consumed, so a second makeDataSet() call fails
		// until arrayList is set again.
		arrayList.clear();
		arrayList = null;

		return true;
	}

	private boolean fromUserSet() {
		if (userData == null)
			return toFail();

		if (this.dataSetType == AIDataSource.DT_CSV) {
			CSVSetHandler csv = new CSVSetHandler(userData);
			// params is passed straight to the handler; for CSV it needs at least four entries
			// (meta info, separator name, encoding, start line).
			dataSet = csv.getDataSet(params);
			csv.close();
		} else if (this.dataSetType == AIDataSource.DT_XML) {
			XMLSetHandler xml = new XMLSetHandler(userData);
			dataSet = xml.getDataSet(params);
			xml.close();
		}

		// The raw text is released before the result is checked, so a failed parse also requires
		// userData to be supplied again.
		userData = null;

		if (dataSet == null)
			return toFail();

		sfSet.initData(dataSet, true);

		return true;
	}

	/**
	 * 현재 Row의 Cursor를 다음으로 이동 시킵니다.
	 * 
	 * @return 이동 성공여부
	 */
	public final boolean next() throws Exception {
		return sfSet.next();
	}

	public final boolean absolute(int pos) throws Exception {
		return sfSet.absolute(pos);
	}

	public final int getRow() throws Exception {
		return sfSet.getRow();
	}

	/**
	 * 현재 Row의 Cursor를 처음으로 이동 시킵니다.
	 */
	public final void beforeFirst() throws Exception {
		sfSet.beforeFirst();
	}

	public final boolean isAfterLast() throws Exception {
		return sfSet.isAfterLast();
	}

	public final boolean isBeforeFirst() throws Exception {
		return sfSet.isBeforeFirst();
	}

	/**
	 * 현재 Row의 Cursor를 이전으로 이동 시킵니다.
	 */
	public final boolean previous() throws Exception {
		return sfSet.previous();
	}

	public final boolean isEmpty() throws Exception {
		return sfSet.isEmpty();
	}

	/**
	 * Current row가 dataset에 존재하는지를 체크한다.
	 * Previous()후에 valid한지 체크할때 필요하다.
	 * 예를 들어 dataset의 마지막에 있다가 previous()를 호출한 후에
	 * validation 체크를 하기 위해서
	 * 
	 * @return true if valid
	 * @throws Exception
	 */
	public final boolean isAvailableRow() throws Exception {
		return sfSet.isAvailableRow();
	}

	/**
	 * Report가 수행을 끝내고 dataSet의 resource의 Release를 위해 호출됩니다.
	 */
	public final void close() {
		// close() may run when makeDataSet() never ran, hence the null check.
		if (sfSet != null) {
			sfSet.close();
		}
		dataSet = null;
	}

	/**
	 * 로우 하나를 fetch하기 위한 메서드
	 */
	public void fetchRow() {

	}

	/**
	 * 로우 하나를 fetch하기 위해 실행해야 하는 초기화 작업
	 */
	public void fetchInit() {

	}

	/**
	 * 현재 Row 에서 해당 Column Index의 Type이 {@link DataSet#LONG LONG}
	 * 타입의 데이터를 읽습니다.
	 * 
	 * @param columnIndex Column Index
	 * @return 읽어 온 데이터
	 */
	public final long getLong(int columnIndex) throws Exception {
		return sfSet.getLong(columnIndex);
	}

	/**
	 * 현재 Row 에서 해당 Column Index의 Type이 {@link DataSet#DOUBLE DOUBLE}
	 * 타입의 데이터를 읽습니다.
	 * 
	 * @param columnIndex Column Index
	 * @return 읽어 온 데이터
	 */
	public final double getDouble(int columnIndex) throws Exception {
		return sfSet.getDouble(columnIndex);
	}

	/**
	 * 현재 Row 에서 해당 Column Index의 Type이 {@link DataSet#STRING STRING}
	 * 타입의 데이터를 읽습니다.
	 * 
	 * @param columnIndex Column Index
	 * @return 읽어 온 데이터
	 */
	public final String getString(int columnIndex) throws Exception {
		return sfSet.getString(columnIndex);
	}

	/**
	 * 현재 Row 에서 해당 Column Index의 Type이 {@link DataSet#LARGE_STRING LARGE_STRING}
	 * 타입의 데이터를 읽습니다.
	 * 
	 * @param columnIndex Column Index
	 * @return 읽어 온 데이터
	 */
	public final String getLargeString(int columnIndex) throws Exception {
		return sfSet.getLargeString(columnIndex);
	}

	/**
	 * 현재 Row 에서 해당 Column Index의 Type이 {@link DataSet#BOOLEAN BOOLEAN}
	 * 타입의 데이터를 읽습니다.
	 * 
	 * @param columnIndex Column Index
	 * @return 읽어 온 데이터
	 */
	public final boolean getBoolean(int columnIndex) throws Exception {
		return sfSet.getBoolean(columnIndex);
	}

	/**
	 * 현재 Row 에서 해당 Column Index의 Type이 {@link DataSet#BINARY BINARY}
	 * 타입의 데이터를 읽습니다.
	 * 
	 * @param columnIndex Column Index
	 * @return 읽어 온 데이터
	 */
	public final byte[] getBinary(int columnIndex) throws Exception {
		return sfSet.getBinary(columnIndex);
	}

	/**
	 * 현재 Row 에서 해당 Column Index의 Type이 {@link DataSet#LARGE_BINARY LARGE_BINARY}
	 * 타입의 데이터를 읽습니다.
	 * 
	 * @param columnIndex Column Index
	 * @return 읽어 온 데이터
	 */
	public final byte[] getLargeBinary(int columnIndex) throws Exception {
		return sfSet.getLargeBinary(columnIndex);
	}

	/**
	 * 현재 Row 에서 해당 Column Index의 타입이 {@link DataSet#UNKNOWN UNKNOWN}
	 * 타입의 데이터를 읽습니다.
	 * 
	 * @param columnIndex Column Index
	 * @return 읽어 온 데이터
	 */
	public final Object getObject(int columnIndex) throws Exception {
		return sfSet.getObject(columnIndex);
	}
}
