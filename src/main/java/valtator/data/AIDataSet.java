package valtator.data;

import java.sql.ResultSet;
import java.util.List;

/**
 * 외부 프로그램으로 데이터를 산출하는 DataPrivider가 기본 구현해야 하는 추상 클래스를 제공합니다.
 *
 */
public abstract class AIDataSet {
	/* 결과 데이터를 ResultSet으로 반환합니다.
	 */
	public ResultSet createDataAsResultSet() throws Exception {
		// Each producer method throws unless overridden. A subclass needs only the one matching
		// the type its GenericDataSet wrapper is given.
		throw new IllegalStateException("Not implemented: createDataAsResultSet()");  
	}

	/* 결과 데이터를 List로 반환합니다.
	 */
	public List<String []> createDataAsRecordList() throws Exception {
		throw new IllegalStateException("Not implemented: createDataAsRecordList()");  
	}

	/* 결과 데이터를 String으로 반환합니다.
	 */
	public String createDataAsDocument() throws Exception {
		throw new IllegalStateException("Not implemented: createDataAsDocument()");  
	}

	/* 사용된 자원을 해제합니다.
	 */
	public void close() {
	}
}
