/*
 * Builds a table of string records from an XML document that comes from inline text, a file, or a
 * web request, as xmlSource selects. init loads and parses the document into root, reusing a root
 * cached on the servlet request when there is one. makeDataSet then finds the record elements,
 * turns metaInfo into per-column paths, and fills the inherited data through initData. getDataSet
 * runs the two in that order, because makeDataSet depends on root, dataSetNode, recordNode and
 * metaInfo as set by init. A column can read child text or an attribute, can be optional or
 * Base64-decoded, and a sub-record path can expand one record into several rows.
 */
package valtator.data.uds;

import valtator.data.impl.StringFieldDataSet;
import valtator.report.ReportManager;
import valtator.server.AIServer;
import valtator.server.util.Base64;
import valtator.server.util.HttpClient;
import valtator.server.util.IOUtils;
import valtator.server.util.Jdom2Parser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.Document;
import org.jdom2.Element;

public class XMLSetHandler extends StringFieldDataSet {

	/**
	 * Splits a multi-step sub-record path such as "items/entry" into the element names that
	 * searchSubRecordNodeList walks.
	 */
	private static final Pattern splitter = Pattern.compile("/");

	//xml로 부터 DataSet을 생성한다.
	private Element root;
	/**
	 * Column count taken from metaInfo by makeDataSet; composeRecord sizes its rows with it, so it
	 * is only valid after makeDataSet has parsed the tokens.
	 */
	private int colCount;
	private int xmlSource; // 0 == url은 xml 내용, 1 == url은 파일path,  2 == url은 웹 페이지소스
	/**
	 * Holds the XML text itself, a file path, or a web address, depending on xmlSource; it is also
	 * the start of the cache key.
	 */
	private String url;
	private String param;
	private String paramEncoding = "UTF-8";
	private String reqMethod;
	/**
	 * Charset used to decode file and web text into a string before parsing.
	 */
	private String encoding = "EUC-KR";
	/**
	 * When set, parsed roots are stored as request attributes, so a later load of the same source
	 * in the same request skips parsing.
	 */
	private HttpServletRequest req;

	private String dataSetNode;
	private String recordNode;
	private String metaInfo;

	private ReportManager manager;

	/**
	 * Per column, true when its metaInfo token began with '!': a missing value is then counted
	 * instead of discarding the record.
	 */
	private boolean[] optionField;
	private String[] fieldNames;
	private String[] fieldTypes;

	/**
	 * Attribute to read for each column, or null to read the element's text.
	 */
	private String[] attrNames;

	/**
	 * Child element names to walk down from the record element for each column; null for columns
	 * that read the record element itself.
	 */
	private String[][] nodeTree;

	/**
	 * Package-private form that always treats path as the XML text.
	 */
	XMLSetHandler(String path) {
		this.url = path;
		xmlSource = 0;
	}
	public XMLSetHandler(int xmlSource, String  path, String param, String reqMethod) {
		this.xmlSource = xmlSource;
		this.url = path;
		this.param = param;
		this.reqMethod = reqMethod;
	}
	public XMLSetHandler(int xmlSource, String  path, String param, String reqMethod, String encoding){
		this(xmlSource, path, param, reqMethod);
		this.encoding = encoding;
	}
	public XMLSetHandler(int xmlSource, String  path, String param, String reqMethod, String encoding, String paramEncoding, ReportManager manager){
		this(xmlSource, path, param, reqMethod, encoding);
		this.paramEncoding = paramEncoding;
		this.manager = manager;
		// Needs a non-null manager; param is replaced by what encodeDynamicParamValue returns for
		// the manager's parameter map.
		this.param = this.encodeDynamicParamValue(param, manager.parameterDecoder.getParameterMap());
	}
	public XMLSetHandler(int xmlSource, String  path, String param, String reqMethod, String encoding, HttpServletRequest req){
		this(xmlSource, path, param, reqMethod, encoding);
		this.req = req;
	}

	/**
	 * pair holds dataSetNode, recordNode and metaInfo in that order; the result is null if either
	 * loading or building fails.
	 */
	final String[][] getDataSet(String[] pair){
		if(init(pair[0],pair[1],pair[2]))
			if(makeDataSet())
				return getData();
		return null;
	}

	public final boolean init(String dataSetNode, String recordNode, String metaInfo) {
		this.dataSetNode = dataSetNode;
		this.recordNode = recordNode;
		this.metaInfo = metaInfo;

		String key = null;
		// A root already cached under the same key is reused and no source is read.
		if(this.req != null){
			key = getRecycleKeyName();
			root =  (Element)req.getAttribute(key);
			if(root != null) return true;
		}
		// An xmlSource other than 0, 1 or 2 leaves document null, so getRootElement throws and the
		// catch returns false.
		try{
			Document document = null;
			if(xmlSource == 0) {
				document = Jdom2Parser.parse(new java.io.StringReader(this.url));
			} else if(xmlSource == 1) {
				if(manager == null) {
					// With no encoding the file stream goes straight to the parser; otherwise the
					// text is first decoded with encoding.
					if(encoding == null)
						document = Jdom2Parser.parse(new java.io.FileInputStream(this.url));
					else {
						String contents = IOUtils.readTextFile(new File(this.url), encoding);
						document = Jdom2Parser.parse(new java.io.StringReader(contents));
					}
				}else
					document = doResourceRequest();
			} else if(xmlSource == 2) {
				if(manager == null){
					HttpClient pipe = new HttpClient(url, this.reqMethod);
					if(this.param != null){
						// param now holds the encoded form; the cache key was built earlier from
						// the value before encoding.
						this.param = encodeParams(this.param);
						pipe.setRequestParameters(this.param);
					}
					String responseText = pipe.getResponseText(encoding);
					document = Jdom2Parser.parse(new java.io.StringReader(responseText));
				}else
					document = doResourceRequest();
			}
			this.root = document.getRootElement();
			// The key computed before parsing is reused, so another handler with the same source,
			// param and method finds this root.
			if(this.req != null)
				this.req.setAttribute(key, this.root);
			return true;
		}catch(Exception e){
			AIServer.serverLogger().debug("XMLSetHandler.init",-1,e.toString());
			return false;
		}
	}

	/**
	 * Fetches through the manager's resource manager: web sources pass params, paramEncoding and
	 * reqMethod as properties, and anything else is read as a file; the bytes are decoded with
	 * encoding.
	 */
	private Document doResourceRequest() throws Exception {
		byte[] data;
		if(xmlSource == 2) {
			java.util.Properties prop = new java.util.Properties();
			if(this.param != null){
				prop.setProperty("params", this.param);
				prop.setProperty("paramEncoding", this.paramEncoding);
			}
			prop.setProperty("reqMethod", this.reqMethod);
			data = manager.server.resourceManager.getWebSourceData(url, prop, manager.request);
		} else
			data = manager.server.resourceManager.getFileSourceData(url,false);
		return Jdom2Parser.parse(new java.io.StringReader(new String(data,this.encoding)));
	}

	/**
	 * Web keys append param and reqMethod to url, e.g. url "u", param "a=1", reqMethod "POST" give
	 * "ua=1POST"; other sources use url alone.
	 */
	private String getRecycleKeyName() {
		String key = this.url;
		if(xmlSource == 2) {
			if(param != null)
				key += param;
			key += reqMethod;
		}
		return key;
	}

	/**
	 * Returns false with an empty table when there is no root, a node cannot be found, or an
	 * exception occurs; it returns true even when no record survives.
	 */
	public final boolean makeDataSet(){
		if(this.root == null) {
			initData(new String[0][],true);
			return false;
		}

		//RECORD수 파악 
		ArrayList recordNodeList = null;
		boolean isSingleRecord = true;
		int recordListSize = -1;
		Element targetNode = null;
		String recordPrefix = null;
		String localRecordName = null;
		boolean isSubSingle = false;
		String subPath = null;
		String[] subLocator = null;

		// Text after a space names sub-records under each record, e.g. "item items/entry" gives
		// recordNode "item", subPath "items/entry", subLocator ["items","entry"].
		int idx = recordNode.indexOf(' ');
		if(idx != -1) {
			//recordNode 뒤 공백 다음은 하위 레코드 경로
			subPath = recordNode.substring(idx+1);
			recordNode = recordNode.substring(0,idx);
			idx = subPath.indexOf('/');
			if(idx == -1) {
				subLocator = new String[1];
				subLocator[0] = subPath;
			}else{
				subLocator = splitter.split(subPath,0);
			}
			isSubSingle = true;
		}

		// A prefix such as "ns:row" makes the sibling lookup match the local name "row" in the
		// namespace bound to "ns".
		idx = recordNode.indexOf(':');
		if(idx != -1) {
			recordPrefix = recordNode.substring(0,idx);
			localRecordName = recordNode.substring(idx+1);
		}

		try{
			String rootName = root.getQualifiedName();
			//검색이 아닌경우
			if(rootName.equals(this.dataSetNode))
				targetNode = root;

			else if(this.dataSetNode.equals("@ALL")) {
				// "@ALL" searches the whole tree for recordNode unless the root itself is the
				// record.
				if(recordNode.equals(rootName)){
					targetNode = root;
					dataSetNode = rootName;
				}else{
					isSingleRecord = false;
					recordNodeList = new ArrayList();
					searchRecordNode(root.getChildren(), recordNodeList);
					recordListSize = recordNodeList.size();
				}
			}else{
				//검색이 일어나는 경우
				targetNode = searchNode(root.getChildren(), this.dataSetNode);
			}
				
			if(isSingleRecord && targetNode == null) {
				AIServer.serverLogger().debug("XMLSetHandler.makeDataSet", 0,"Not a valid document. Can't parse DataSetNode");
				initData(new String[0][],true);
				return false;
			}

			// When the data-set and record names differ, the record is searched breadth-first
			// below the data-set node.
			if(!dataSetNode.equals(recordNode) && isSingleRecord)
				//dataSetNode 아래에서 recordNode를 찾음
				targetNode = searchNode(targetNode.getChildren(),this.recordNode);

			if((isSingleRecord && targetNode == null)	||	(!isSingleRecord && recordListSize == 0)) {
				AIServer.serverLogger().debug("XMLSetHandler.makeDataSet", 1,"Not a valid document. Can't parse RecordNode");
				initData(new String[0][],true);
				return false;
			}

			//실제 레코드를 담고있는 list를 얻음
			List recordList;
			if(isSingleRecord){
				// Every sibling with the record name under the found record's parent becomes a
				// record, not just the first match.
				if(!targetNode.isRootElement()){
					Element parent = (Element)targetNode.getParent();
					if(recordPrefix == null)
						recordList = parent.getChildren(this.recordNode);
					else
						recordList = parent.getChildren(localRecordName,parent.getNamespace(recordPrefix));
				}else{
					recordList = new ArrayList(1);
					recordList.add(targetNode);
				}
			}else{
				// searchRecordNode returns one element per parent, so adding each parent's
				// matching children never repeats a record.
				recordList = new LinkedList();
				for(int k=0; k<recordListSize; k++){
					Element parent = (Element)((Element)recordNodeList.get(k)).getParent();
					List rList;
					if(recordPrefix == null)
						rList = parent.getChildren(this.recordNode);
					else
						rList = parent.getChildren(localRecordName,parent.getNamespace(recordPrefix));
					recordList.addAll(rList);
				}
			}

			//dataSet에 들어갈 column네이밍
			StringTokenizer st = new StringTokenizer(metaInfo,">");
			// Each '>'-separated token loses its first character, so "<id><!name:B64>" gives a
			// required STR column "id" and an optional B64 column "name".
			int tokenCount = st.countTokens();

			this.colCount = tokenCount;
			this.fieldNames = new String[tokenCount];
			this.fieldTypes = new String[tokenCount];
			this.attrNames = new String[tokenCount];
			this.optionField = new boolean[tokenCount];
			this.nodeTree = new String[tokenCount][];
			ArrayList tmp = new ArrayList(5);

			int subLen = -1;
			boolean[] partField = null;
			//부분 정보 조사
			if(isSubSingle){
				partField = new boolean[tokenCount];
				subLen = subPath.length();
			}

			String token;
			boolean hasBase64 = false;
			for(int i=0; i<tokenCount; i++){
				token = st.nextToken().substring(1);
				if(token.charAt(0) == '!') {
					optionField[i] = true;
					token = token.substring(1);
				}
				this.fieldTypes[i] = "STR";
				int typeIdx = token.indexOf(":");
				if(typeIdx != -1){
					this.fieldTypes[i] = token.substring(typeIdx+1);
					this.fieldNames[i] = token.substring(0,typeIdx);
					if(fieldTypes[i].startsWith("B64")){
						hasBase64 = true;
					}
				}else
					this.fieldNames[i] = token;

				// With subPath "items/entry", "items/entry/price" becomes "/price" and
				// "items/entry@no" becomes "@no"; "items/entry" alone reads the sub-record's text.
				if(isSubSingle && this.fieldNames[i].startsWith(subPath)){
					if(subLen < this.fieldNames[i].length()){
						char ch = this.fieldNames[i].charAt(subLen);
						if(ch == '/' || ch == '@'){
							fieldNames[i] = fieldNames[i].substring(subLen);
							partField[i] = true;
						}
					}else {
						fieldNames[i] = "#TEXT";
						partField[i] = true;
					}
				}
				tmp.clear();
				int k, j = 0;
				// Splits on '/' and skips empty pieces, e.g. "a/b@c" gives nodeTree ["a","b"] and
				// attribute "c"; "/x" gives ["x"].
				while((k=fieldNames[i].indexOf('/',j)) != -1) {
					if(j < k)
						tmp.add(fieldNames[i].substring(j,k));
					j = k+1;
				}

				//경로 구분자(/) 등장
				if(j != 0){
					tmp.add(fieldNames[i].substring(j));
					int len = tmp.size();
					this.nodeTree[i] = new String[len];
					for(int m=0; m<len; m++)
						this.nodeTree[i][m] = (String)tmp.get(m);
					
					//속성처리
					j = nodeTree[i][len-1].indexOf('@');
					if(j != -1){
						this.attrNames[i] = nodeTree[i][len-1].substring(j+1);
						nodeTree[i][len-1] = nodeTree[i][len-1].substring(0,j);
					}
				}else{
					//속성처리
					if(fieldNames[i].charAt(0) == '@'){
						// A bare "@id" reads an attribute of the record element itself; a null
						// field name tells the value loop not to walk nodeTree.
						this.attrNames[i] = this.fieldNames[i].substring(1);
						this.fieldNames[i] = null;
					// #TEXT처리
					}else if(fieldNames[i].equals("#TEXT")){
						this.fieldNames[i] = null;
					}else{
						j = this.fieldNames[i].indexOf('@');
						if(j != -1){
							this.attrNames[i] = fieldNames[i].substring(j+1);
							this.fieldNames[i] = fieldNames[i].substring(0,j);
						}
						// A name without '/' is a one-step path to a direct child, optionally with
						// an attribute such as "b@c".
						this.nodeTree[i] = new String[1];
						this.nodeTree[i][0] = this.fieldNames[i];
					}
				}
			}

			//값을 찾음
			List dataList = new LinkedList();
			String[] record;
			for(Iterator iRow=recordList.iterator(); iRow.hasNext();){
				Element rowNode = (Element)iRow.next();
				record = new String[tokenCount];
				Element node = null;
				int optionCount = 0;
				for(int i=0; i<tokenCount; i++){
					// Sub-record columns are skipped here and filled for each sub-record by
					// composeRecord.
					if(isSubSingle && partField[i]) continue;
					node = rowNode;
					if(this.fieldNames[i] != null)
						for(int j=0; j<nodeTree[i].length; j++){
							node = node.getChild(nodeTree[i][j]);
							if(node == null) break;
						}
					if(node == null) {
						if(this.optionField[i]){
							optionCount++;
						}else{
							// A missing required value discards the whole record; optionCount
							// tracks missing optional ones.
							record = null;
							break;
						}
					}else if(this.attrNames[i] == null) {
						record[i] = node.getText();
						if(record[i] == null) {
							if(this.optionField[i])
								optionCount++;
							else{
								record = null;
								break;
							}
						}
					}else {
						record[i] = node.getAttributeValue(this.attrNames[i]);
						if(record[i] == null) {
							if(this.optionField[i])
								optionCount++;
							else{
								record = null;
								break;
							}
						}
					}
				}
				if(isSubSingle && record != null){
					List targetList = searchSubRecordNodeList(rowNode,subLocator);
					// Without sub-records the row is kept only when every sub-record column is
					// optional, and those columns then count as missing.
					if(targetList == null){
						boolean ignoreRecord = false;
						for(int i=0; i<tokenCount; i++){
							if(partField[i]){
								if(!optionField[i]){
									ignoreRecord = true;
									break;
								}else
									optionCount++;
							}
						}
						// A row is kept only if at least one column has a value; optionCount equal
						// to tokenCount means all were missing.
						if(!ignoreRecord && optionCount < tokenCount)
							dataList.add(record);
						continue;
					}
					// One output row is made per sub-record, each combining the shared record
					// columns with that sub-record's own values.
					for(Iterator iNode=targetList.iterator(); iNode.hasNext();){
						String[] twinRecord = composeRecord((Element)iNode.next(), record, optionCount, partField);
						if(twinRecord != null)
							dataList.add(twinRecord);
					}
				}else if(record != null && optionCount < tokenCount)
					dataList.add(record);
			}
			if(dataList.isEmpty()){
				initData(new String[0][],true);
			}else{
				String[][] dataSet = (String[][])dataList.toArray(new String[dataList.size()][]);
				if(hasBase64){
					// This local constant shadows the encoding field, so Base64 text is always
					// treated as UTF-8, no matter what the document encoding is.
					final String encoding = "UTF-8";
					for(int i=0; i<tokenCount; i++){
						if(fieldTypes[i].startsWith("B64")){
							for(int k=0; k<dataSet.length; k++){
								String encoded = dataSet[k][i];
								if(encoded != null)
									dataSet[k][i] = new String(Base64.decode(encoded.getBytes(encoding)), encoding);
							}
						}
					}
				}
				this.initData(dataSet,true);
			}
			return true;
		}catch(Exception e){
			AIServer.serverLogger().error("XMLSetHandler.makeDataSet", 2, e.toString(), e);
			initData(new String[0][],true);
			return false;
		}
	}

	/**
	 * Copies the non-sub columns from original and resolves the sub columns against record;
	 * optionCount continues the count from the parent row, and null means a required value is
	 * missing or every column is empty.
	 */
	private String[] composeRecord(Element record, String[] original, int optionCount, boolean[] partField){
		String[] twin = new String[colCount];
		for(int i=0; i<colCount; i++){
			if(!partField[i]) {
				twin[i] = original[i];
				continue;
			}
			Element node = record;
			if(this.fieldNames[i] != null)
				for(int j=0; j<nodeTree[i].length; j++){
					node = node.getChild(nodeTree[i][j]);
					if(node == null) break;
				}
			if(node == null) {
				if(!this.optionField[i])
					return null;
				else
					optionCount++;
			}else if(this.attrNames[i] == null) {
				twin[i] = node.getText();
				if(twin[i] == null)
					if(!this.optionField[i])
						return null;
					else
						optionCount++;
			}else {
				twin[i] = node.getAttributeValue(attrNames[i]);
				if(twin[i] == null)
					if(!this.optionField[i])
						return null;
					else
						optionCount++;
			}
		}
		if(optionCount < colCount)
			return twin;
		return null;
	}

	/**
	 * Follows the first child for each step except the last, then returns all children with the
	 * last name, or null when a step is missing or nothing matches.
	 */
	private List searchSubRecordNodeList(Element node, String[] path) {
		int len = path.length;
		if(len > 1)
			for(int i=0; i<len-1; i++){
				node = node.getChild(path[i]);
				if(node == null)
					return null;
			}
		List result = node.getChildren(path[len-1]);
		if(result.isEmpty())
			return null;
		return result;
	}

	/**
	 * Depth-first walk that does not descend into a matching element.
	 */
	private void searchRecordNode(List nodeList, ArrayList result) {
		int len = nodeList.size();
		String qName;
		boolean recordAdded = false;
		for(int i=0; i<len; i++){
			Element node = (Element)nodeList.get(i);
			qName = node.getQualifiedName();
			if(qName.equals(recordNode)) {
				// Only the first match among these siblings is kept, because makeDataSet later
				// collects all of that parent's matching children.
				if(!recordAdded) {
					result.add(node);
					recordAdded = true;
				}
			}else if(!(node.getChildren().isEmpty())){
				searchRecordNode(node.getChildren(), result);
			}
		}
	}

	/**
	 * Breadth-first: all nodes at one depth are checked before their children, so the shallowest
	 * match wins, and the first in document order at that depth.
	 */
	private Element searchNode(List nodeList, String name){
		int len = nodeList.size();
		ArrayList children = new ArrayList();
		String qName;
		for(int i=0; i<len; i++){
			Element node = (Element)nodeList.get(i);
			qName = node.getQualifiedName();
			if(qName.equals(name))
				return node;
			else if(!(node.getChildren().isEmpty())){
				for(Iterator it=node.getChildren().iterator(); it.hasNext();){
					children.add(it.next());
				}
			}
		}
		if(children.isEmpty())
			return null;
		else
			return searchNode(children,name);
	}

	private String encodeParams(String src)
	{
		try{
			// The capacity is twice the input length to leave room for percent-encoded values.
			StringBuffer buff = new StringBuffer(src.length() * 2);
			int index = 0;
			int loc;
			String key, value, pair;
			StringTokenizer st = new StringTokenizer(src, "&");

			while (st.hasMoreTokens()) {
				pair = st.nextToken();
				loc = pair.indexOf('=');
				// Only values are URL-encoded, with paramEncoding; keys pass through unchanged. A
				// pair without '=' is a key with an empty value.
				key = (loc < 0) ? pair : pair.substring(0, loc);
				//값만 인코딩한다
				value = (loc < 0) ? "" : pair.substring(loc + 1);
				value = java.net.URLEncoder.encode(value, paramEncoding);

				// '&' is written only between pairs, so the output has no leading or trailing
				// separator.
				if (index != 0)
					buff.append('&');
				buff.append(key);
				buff.append('=');
				buff.append(value);
				index++;
			}
			return buff.toString();
		}catch(Exception e){
			return null;
		}
	}

}
