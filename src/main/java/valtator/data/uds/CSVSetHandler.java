/*
 * Turns CSV text from a string given directly, a file or a web request into a string table that it
 * loads into the inherited StringFieldDataSet. Callers call init with the separator, encoding,
 * field layout and start line, then makeDataSet; getDataSet runs both and returns the table.
 * makeDataSet splits request parameters for web sources and reads the field layout, then
 * handleDataSet fetches web text through handleCGI and handleCsvFile parses the lines. When a
 * servlet request is given, fetched file or web text is kept as a request attribute, so a second
 * handler with the same key in the same request reuses it. Failures load an empty table and return
 * false.
 */
package valtator.data.uds;

import valtator.data.impl.StringFieldDataSet;
import valtator.report.ReportManager;
import valtator.report.util.Function;
import valtator.server.AIServer;
import valtator.server.util.HttpClient;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * CSV형태의 데이터를 받아서 파싱하여 DataSet을 만들어 냅니다.
 *
 */ 
public class CSVSetHandler extends StringFieldDataSet{
	private int parsingLine;

	// 0: 사용자 데이터, 1: 파일, 2: 웹
	private int csvSource;
	private String reqMethod;

	private String[] params;
	private String param;
	private String paramEncoding = "UTF-8";
	private String[] values;
	private String EQ = "=";
	private String AMP = "&";
	private char NL = '\n';

	private String path;
	private String csvFilePath;
	private String cgiUrl;
	private String csvString;
	private String separator;
	private String[] fieldName;
	private String[] fieldType;
	private String encoding;
	private int numOfField;
	private String metaInfo; 
	private boolean hasQuotation = true;

	private static final String MetaInfoDim = ":";

	private HttpServletRequest req;
	private ReportManager manager;

	// 사용자 정의 DataSet(AIDataSource)에서 사용되는 부분
	CSVSetHandler(String datas) {
		this.csvString = datas;
		this.csvSource = 0;
	}

	public CSVSetHandler(int csvSource, String path, String param, String reqMethod) {
		this.param = param;
		this.csvSource = csvSource;
		this.path = path;
		this.reqMethod = reqMethod;
	}

	public CSVSetHandler(int csvSource, String path, String param, String reqMethod, String paramEncoding, ReportManager manager) {
		this(csvSource, path, param, reqMethod);
		this.paramEncoding = paramEncoding;
		this.manager = manager;

		// manager is dereferenced here, so this constructor needs a non-null ReportManager.
		this.param = encodeDynamicParamValue(param, manager.parameterDecoder.getParameterMap());
	}

	public CSVSetHandler(int csvSource, String path, String param, String reqMethod, HttpServletRequest req) {
		this(csvSource, path, param, reqMethod);
		this.req = req;
	}

	/**
	 * @param args  [0] csv 형식 정보 metaData
	 *              [1] csv 경계 문자 (TAB, COMMA)
	 *              [2] 인코딩 정보
	 *              [3] 파싱을 시작할 line
	 * @return 만들어진 dataSet, 실패시 null
	 */

	final String[][] getDataSet(String[] args) {

		String[][] dataSet = null;
		// args needs at least four entries, and args[3] must parse as an int or
		// NumberFormatException leaves this method; init always returns true, so null comes only
		// from a failed makeDataSet.
		if (init(args[0], args[1], args[2], Integer.parseInt(args[3])) && makeDataSet())
			dataSet = getData();

		return dataSet;
	}


	public final boolean init(String metaInfo, String sepStr, String encoding, int parsingLine) {
		// Any value but "TAB" falls back to a comma; a null sepStr throws NullPointerException.
		if (sepStr.equals("TAB")) separator = "\t";
		else if (sepStr.equals("COMMA")) separator = ",";
		else separator = ",";

		this.encoding = encoding;
		this.metaInfo = metaInfo;

		this.parsingLine = parsingLine;

		return true;
	}

	/**
	 * Needs manager: web sources pass params, paramEncoding and reqMethod as properties, other
	 * sources load the file, and the bytes are decoded with the encoding from init.
	 */
	private String doResourceRequest() throws Exception {
		byte[] responseData = null;

		if (csvSource == 2) {
			Properties prop = new Properties();

			if (param != null) {
				prop.setProperty("params", param);
				prop.setProperty("paramEncoding", paramEncoding);
			}
			prop.setProperty("reqMethod", reqMethod);

			responseData = manager.server.resourceManager.getWebSourceData(path, prop, manager.request);
		} else
			responseData = manager.server.resourceManager.getFileSourceData(path, false);

		return new String(responseData, encoding);
	}

	public final boolean makeDataSet() {

		try {
			if (csvSource == 1) {
				csvFilePath = path;
			} else if (csvSource == 2) {
				cgiUrl = path;
				// For "a=1&b=2" the count is one more than the '&' count, 2, giving params {a, b}
				// and values {1, 2}; a pair with no '=' makes substring throw, and the outer catch
				// then loads an empty table.
				if (param != null) {
					int numOfParam = 0;
					for (int idx = 0; idx < param.length(); idx++) {
						if (param.charAt(idx) == '&') numOfParam++;
					}
					numOfParam++; // TODO &이 파라미터들을 구분자로 쓰는데 파라미터값중에 "&" 문자가 들어가면 제대로 파싱못함

					params = new String[numOfParam];
					values = new String[numOfParam];
					StringTokenizer st = new StringTokenizer(param, AMP);
					for (int idx = 0; idx < numOfParam; idx++) {
						String nvp = st.nextToken();
						int pos = nvp.indexOf(EQ);
						params[idx] = nvp.substring(0, pos);
						values[idx] = nvp.substring(pos + 1, nvp.length());
					}
				}
			} else if (csvSource != 0) {
				initData(new String[0][], true);
				return false;
			}

			// field 값 설정하는 부분.
			StringTokenizer st = new StringTokenizer(metaInfo, "<");
			// numOfField is the number of '<'-separated tokens, and each row must have exactly
			// this many columns to be kept.
			numOfField = st.countTokens();

			fieldName = new String[numOfField];
			fieldType = new String[numOfField];
			int p = 0;
			for (int i = 0; i < numOfField; i++) {
				int s = metaInfo.indexOf("<", p);
				String nvp = metaInfo.substring(s, metaInfo.indexOf(">", s));
				p = nvp.indexOf(MetaInfoDim);
				try {
					// A segment with no ':' gets type "STR"; otherwise the text after ':' is the
					// type.
					if (p == -1) {
						fieldName[i] = nvp;
						fieldType[i] = "STR";
					} else {
						fieldName[i] = nvp.substring(0, nvp.indexOf(MetaInfoDim));
						fieldType[i] = nvp.substring(p + 1, nvp.length());
					}
				} catch (Exception e) {
					initData(new String[0][], true);
					return false;
				}
			}

			return handleDataSet();
		}catch(Exception e){
			AIServer.serverLogger().error("CSVSetHandler.makeDataSet", -1, e.toString(), e);
			initData( new String[0][], true );
			return false;
		}
	}

	private final boolean handleDataSet() {
		// 웹 소스이면 먼저 해당 데이터 값을 가져옴.

		if (csvSource == 2) {
			if (!handleCGI()) {
				initData(new String[0][], true);
				return false;
			}
		}

		return handleCsvFile();
	}

	private final void setCsvFilePath(String csvFilePath) {
		this.csvFilePath = csvFilePath;
	}

	private final String getCsvFilePath() {
		return this.csvFilePath;
	}

	/**
	 * Only values are URL-encoded with paramEncoding, so "a b" becomes "a+b"; names are appended
	 * as given.
	 */
	private final String makeUrlEncodedData() throws IOException {

		StringBuilder buf = new StringBuilder();
		for (int idx = 0; idx < params.length; idx++) {
			if (idx != 0) buf.append(AMP);

			buf.append(params[idx]).append(EQ).append(URLEncoder.encode(values[idx], paramEncoding));
		} // end for loop 

		return buf.toString();
	}

	private final boolean handleCGI(){
		// 같은 요청 안에서 이미 가져온 데이터가 있으면 재사용한다.
		String reqAttrs = null;
		// A cached string under the same key skips the network call entirely.
		if (req != null) {
			reqAttrs = getRecycleKeyName();
			csvString = (String) req.getAttribute(reqAttrs); // TODO 여기 캐스팅 체크좀 해봐야 함
			if (csvString != null) return true;
		}

		try{
			// Without a manager the URL is fetched directly by HttpClient; otherwise the resource
			// manager performs the request.
			if (manager == null) {
				HttpClient hc = new HttpClient(cgiUrl, reqMethod);
				if (params != null)
					hc.setRequestParameters(makeUrlEncodedData());

				csvString = hc.getResponseText(encoding);
			} else {
				csvString = doResourceRequest();
			}

			if (req != null)
				req.setAttribute(reqAttrs, csvString);

		}catch(Exception e){
			// Fetch errors are logged only at debug level and turn into a false return, which
			// makes handleDataSet load an empty table.
			AIServer.serverLogger().debug("CSVSetHandler.handleCGI", -1, e.toString());
			return false;
		}

		return true;
	} // end handleCGI

	/**
	 * File sources key on path alone; web sources append param and reqMethod, so path "/q", param
	 * "a=1" and "GET" give "/qa=1GET".
	 */
	private String getRecycleKeyName() {
		String keyName = path;

		if (csvSource == 2) {
			if (param != null)
				keyName += param;
			keyName += reqMethod;
		}

		return keyName;
	}

	private final boolean handleCsvFile()	{

		boolean ret = true;
		BufferedReader in = null;
		Vector lines = new Vector();
		String line;
		StringBuffer allLines = null;
		String reqAttrs = null;

		try	{	
			if (csvSource == 1) {
				if (req != null) {
					reqAttrs = getRecycleKeyName();
					csvString = (String) req.getAttribute(reqAttrs); // TODO 여기 캐스팅 체크좀 해봐야 함
					if (csvString != null)
						in = new BufferedReader(new StringReader(csvString));
				}

				// File text is loaded only when no cached copy was found.
				if (in == null) {
					if (manager == null) {
						in = new BufferedReader(new InputStreamReader(
								new FileInputStream(getCsvFilePath()), encoding));
					} else {
						csvString = doResourceRequest();
						in = new BufferedReader(new StringReader(csvString));
					}

					// Lines are collected only for freshly loaded text with a request present, so
					// the cache is written once per key.
					if (req != null)
						allLines = new StringBuffer(20000);
				}
			}
			else if (csvSource == 2 || csvSource == 0) { 
				in = new BufferedReader(new StringReader(csvString));
			} else {
				initData(new String[0][], true);
				return false;
			}

			// column Data 부분을 line단위로 읽음.
			int cnt = 0;
			while ((line = in.readLine()) != null) {
				if (allLines != null) {
					allLines.append(line);
					allLines.append(NL);
				}
				List col = null;
				cnt++;
				// cnt counts every line read, including skipped and rejected ones, so parsingLine
				// refers to physical lines.
				if (parsingLine > cnt) continue;

				col = new ArrayList(); // alloc

				Function.tokenizer(line, 0, line.length(), col,  separator, "", "", "\"'", "\\", true);

				// Rows whose token count differs from numOfField are dropped without error.
				if (col.size() != numOfField)
					continue;

				lines.add(col);
			}

			String[][] dataSet = new String[lines.size()][numOfField];

			for (int i=0; i < dataSet.length; i++)	{
				List col = (List) lines.get(i);
				if (col.size() != numOfField) {
					dataSet = copyDataSet(dataSet.length-1, i, dataSet);
					lines.remove(i--);
					continue;
				}
				for (int j = 0; j < numOfField; j++) 
					dataSet[i][j] = (String) col.get(j);
			} // for loop 

			initData(dataSet, true);

			// The cache is written only after the whole text has been parsed, with lines rejoined
			// by '\n'.
			if (allLines != null)
				req.setAttribute(reqAttrs, allLines.toString());

		} catch (Exception e) {
			AIServer.serverLogger().error("CSVSetHandler.handleCsvFile", -1, e.toString(), e);
			initData(new String[0][], true);
			ret = false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ie) {
			}
		}

		return ret;
	}

	/**
	 * The first argument is the row count of the new table, and the first copyLine rows are copied
	 * into it.
	 */
	private final String[][] copyDataSet(int newColCnt, int copyLine, String[][] fromArray) {
		String[][] result = new String[newColCnt][numOfField];
		for (int i=0; i<copyLine; i++) {
			for (int j=0; j<numOfField; j++) {
				result[i][j] = fromArray[i][j];
			}
		}

		return result;
	}

	/**
	 * Counts occurrences of the given character in src.
	 */
	private final int countSeparator(String src, char sep) {
		int cnt = 0;
		for (int idx = 0; idx < src.length(); idx++) {
			if (src.charAt(idx) == sep)
				cnt++;
		}
		return cnt;
	}

	public static void main(String[] args){
	}
} // end class
