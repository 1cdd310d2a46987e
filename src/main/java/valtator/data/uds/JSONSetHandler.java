/*
 * Turns a JSON document into rows of string fields for the data set. JSONMetaData, parsed from a
 * JSON configuration, says where the text comes from (an HTTP call, a file or a request parameter)
 * and how to reach the records. makeDataSet loads the text, and selectRowContainer searches the
 * nested levels for the object or array that holds the records. handleOneRecord then maps each
 * record through its field Selectors into a row, keeping slot 0 empty and putting field i in slot
 * i+1. With a sub-records array selector one record can expand into several rows that share the
 * parent's values.
 */
package valtator.data.uds;

import valtator.data.impl.StringFieldDataSet;
import valtator.data.json.JSONArray;
import valtator.data.json.JSONObject;
import valtator.report.ReportManager;
import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.util.HttpClient;
import valtator.server.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * <pre>
 * JSONObject init config
 * The JSONObject definition is as below.
 * {
 * <b>documentSource</b>: "HTTP", // "HTTP", "FILE" or "PARAM", default: "HTTP".
 * <b>documentEncoding</b>: "UTF-8", // Optional, default: "UTF-8".
 * 
 * <b>request</b>: {
 *     <b>url</b>: "http://ip:port/path/path...",   // URL without parameter part, file path or parameter name.
 *     <b>method</b>: "POST",           // Optional, default: "POST".
 *     <b>uriEncoding</b>: "UTF-8",     // Optional, default: "UTF-8".
 *     <b>parameters</b>: {
 *         "dyParam1": "^fromDyParam1^",
 *         "stParam2": "static1"
 *     }
 * },
 * <b>recordSelector</b>: ["{}", "[]", ...],   // "{}" for an object level, anything else for an array level.
 * <b>recordMetaData</b>: {
 * 		<b>subRecordsArraySelector</b>: ["name1{}", ..., "name2[]"],   // Optional.
 * 		<b>fields</b>: [{
 *     		"name": "field1",
 *     		"required": false,   // Optional, default false.
 *     		"subField": false,   // Optional, default false.
 *     		"selector": ["key1{}", "key2"]
 * 		},{
 *    		"name": "field2",
 *     		"required": true,    // Optional, default false.
 *     		"selector": ["key3[]", "0"]
 * 		},{
 *     		...
 * 		}]
 * }
 * }
 * 
 * Document Source
 * --------------------------------
 * // Retrieve json doc data from url(using http GET or POST method)
 * "documentSource": "HTTP",
 * // Retrieve json doc data from json file.
 * "documentSource": "FILE",
 * // Retrieve json doc data from request parameter value.
 * "documentSource": "PARAM"
 * 
 * Request Parameters (used only if "documentSource" is "HTTP")
 * --------------------------------
 * // Pass the static parameter.
 * "param1": "MyValue1"
 * // Pass the dynamic parameter, taken from the request parameter named between the '^' marks.
 * "param2": "^myParamFromDataSet^"
 * </pre>
 * <b>Note</b>: the selector of a sub field starts with the subRecordsArraySelector path,
 * which is skipped, so the rest is relative to the sub record.
 */
public class JSONSetHandler extends StringFieldDataSet {
	private final JSONMetaData metaData;
	/**
	 * When null, HTTP and FILE documents are fetched directly; otherwise both go through the
	 * manager's resource manager and its request.
	 */
	private final ReportManager manager;
	
	public JSONSetHandler(JSONMetaData metaData){
		this.metaData = metaData;
		this.manager = null;
	}
	
	public JSONSetHandler(JSONMetaData metaData, ReportManager manager)
	{
		this.metaData = metaData;
		this.manager = manager;
	}
	
	public JSONSetHandler(File configFile) throws IOException {
		String configStr = IOUtils.readTextFile(configFile, "UTF-8");
		this.metaData = new JSONMetaData(configStr);
		this.manager = null;
	}

	public int getFieldCount() {
		return metaData.fields.length;
	}

	/**
	 * Errors go to standard error when there is no servlet request and to the server logger
	 * otherwise; either way the data set is reset to zero rows rather than keeping partial data.
	 */
	public void makeDataSet(HttpServletRequest request) {
		try{
			makeDataSetOrigin(request);
		}catch(Exception  e){
			if(request == null){
				System.err.println(e.toString());
			}else{
				AIServer.serverLogger().error("JSONSetHandler.makeDataSet", -1, e.toString(), e);
			}			
			initData(new String[0][], false);
		}
	}

	@SuppressWarnings("unchecked")
	private void makeDataSetOrigin(HttpServletRequest request)throws Exception
	{
		String contents;
		if(metaData.docSource == 1){
			if(manager == null){
				contents = metaData.request.doHttpRequest(metaData.docEncoding, request);
			}else{
				contents = metaData.request.doResourceRequest(1, metaData.docEncoding, manager);
			}
		}else if(metaData.docSource == 2){
			if(manager == null){
				File jsonFile = metaData.request.jsonFile;
				contents = IOUtils.readTextFile(jsonFile, metaData.docEncoding);
			}else{
				contents = metaData.request.doResourceRequest(2, metaData.docEncoding, manager);
			}
		}else{
			// For PARAM the configured url holds the name of the request parameter whose value is
			// the JSON text.
			HttpParameterDecoder pDecoder = (HttpParameterDecoder)request.getAttribute("parameterDecoder");
			contents = pDecoder.getParameterB(metaData.request.url);
		}

		// An empty response, file or parameter, including a resource request that returned no
		// bytes, yields zero rows without parsing.
		if(contents.length() == 0){
			// No data case.
			initData(new String[0][], false);
			return;
		}

		List<String[]> all = new LinkedList<String[]>();
		Object obj = null;
		// The first selector entry decides whether the root is parsed as an object ("{}") or an
		// array.
		if(metaData.recordSelector[0]){
			JSONObject jsonObj = new JSONObject(contents);
			if(metaData.recordSelector.length == 1){
				// Parent of row as json object.
				handleOneRecord(jsonObj, all);
			}else{
				obj = selectRowContainer(jsonObj);
			}
		}else{
			JSONArray jsonArr = new JSONArray(contents);
			obj = selectRowContainer(jsonArr);
		}

		// Only JSONObject children of the container become records; numbers, strings or nested
		// arrays at that level are skipped.
		if(obj != null){
			if(obj instanceof JSONObject){
				JSONObject jsonObj = (JSONObject)obj;
				Iterator<Map.Entry<String, Object>> itr = jsonObj.entrySet().iterator();
				while(itr.hasNext()){
					Map.Entry<String, Object> en = itr.next();
					Object child = en.getValue();
					if(!(child instanceof JSONObject))continue;
					handleOneRecord((JSONObject)child, all);
				}
			}else{
				JSONArray jsonArr = (JSONArray)obj;
				int alen = jsonArr.length();
				for(int q = 0; q < alen; q++){
					obj = jsonArr.opt(q);
					if(!(obj instanceof JSONObject))continue;
					handleOneRecord((JSONObject)obj, all);
				}
			}
		}
		
		// Init the row data.
		initData(all.toArray(new String[all.size()][]), false);
		all.clear();
	}
	
	/**
	 * Finds the container whose children are records by a depth-first search with backtracking.
	 * Entry 0 of recordSelector is the root, the last entry is the record level, and entries 1 to
	 * length-2 are nested containers, each needing a child of the matching kind (true for object,
	 * false for array). At the deepest level a candidate must also pass hasRecordChild. If a level
	 * has no fit, the search returns to the parent and resumes after the child it took. It returns
	 * null when no path fits.
	 */
	private Object selectRowContainer(Object container)
	{
		if(metaData.recordSelector.length == 2){
			return container;
		}
		
		// With one entry len is -1, so the loop is skipped and the array root itself is returned.
		final int len = metaData.recordSelector.length - 2;
		int q = 1;

		// Each frame is a parent already descended from plus where to resume: a ParentObj keeps
		// the live entry iterator, a ParentArr the next sibling index.
		LinkedList<Object> stack = new LinkedList<Object>();
		Object subObj = null;
		while(q <= len){
			Object child = null;
			boolean ok = false;
			if(container instanceof JSONObject){
				Iterator<Map.Entry<String, Object>> itr;
				if(subObj == null){
					itr = ((JSONObject)container).entrySet().iterator();
				}else{
					itr = ((ParentObj)subObj).itr;
				}
				
				while(itr.hasNext()){
					child = itr.next().getValue();
					if(metaData.recordSelector[q]){
						if(child instanceof JSONObject){
							ok = true;
						}
					}else{
						if(child instanceof JSONArray){
							ok = true;
						}
					}
					
					// At the last intermediate level a child of the right kind is not enough; it
					// must hold a record that hasRecordChild accepts, or the scan moves on to the
					// next sibling.
					if(ok && q == len){
						ok = hasRecordChild(child);
					}

					if(ok){
						break;
					}
				}

				if(ok){
					stack.add(new ParentObj((JSONObject)container, itr));
					subObj = null;
					container = child;
				}
			}else{
				JSONArray arr = (JSONArray)container;
				int from = 0;
				if(subObj != null){
					from = ((ParentArr)subObj).nextIdx;
				}
				int len2 = arr.length();
				I:for(int i = from; i < len2; i++){
					child = arr.opt(i);
					if(metaData.recordSelector[q]){
						if(child instanceof JSONObject){
							ok = true;
						}
					}else{
						if(child instanceof JSONArray){
							ok = true;
						}				
					}

					if(ok && q == len){
						ok = hasRecordChild(child);
					}
					
					if(ok){
						stack.add(new ParentArr(arr, i+1));
						subObj = null;
						container = child;
						break I;						
					}
				}
			}
			
			// Example: selector ["{}","{}","[]","{}"] gives len 2. If the object chosen at level 1
			// has no array child holding records, pollLast returns the root frame, q becomes 0 and
			// then 1, and the root's saved iterator continues with its next entry.
			if(!ok){
				// Back to grandpa.
				subObj = stack.pollLast();
				if(subObj == null || q <= 1){
					return null;
				}
				if(subObj instanceof ParentObj){
					container = ((ParentObj)subObj).obj;
				}else{
					container = ((ParentArr)subObj).arr;
				}
				q -= 2;
			}
			q++;
		}
		return container;		
	}
	
	/**
	 * A JSONObject child counts as a record when the sub-records selector finds its array, or,
	 * without that selector, when any required field yields a non-null value. With no sub-records
	 * selector and no required fields every container is accepted, even an empty one.
	 */
	private boolean hasRecordChild(Object parent)
	{
		boolean ok = false;
		final boolean hasSubRecordsSelector = metaData.subRecordsArraySelector != null;
		final int len = metaData.fields.length;
		boolean nonRequiredAll = true;
		for(int f = 0; f < len; f++){
			if(metaData.fields[f].required)nonRequiredAll = false;
		}
		if(parent instanceof JSONObject){
			Iterator<Map.Entry<String, Object>> itr = ((JSONObject)parent).entrySet().iterator();
			I:while(itr.hasNext()){
				Map.Entry<String, Object> en = itr.next();
				Object child = en.getValue();
				if(!(child instanceof JSONObject))continue I;
				
				if(hasSubRecordsSelector){
					if(metaData.subRecordsArraySelector.selectSubRecordsArray((JSONObject)child) != null){
						ok = true;
						break I;
					}
				}else{
					JSONObject record = (JSONObject)child;
					F:for(int f = 0; f < len; f++){
						if(!metaData.fields[f].required){
							continue F;
						}
						nonRequiredAll = false;
						
						String val = metaData.fields[f].selector.select(record);
						if(val != null){
							ok = true;
							break I;
						}
					}
				}
			}
		}else{
			JSONArray arr = (JSONArray)parent;
			int alen = arr.length();
			I:for(int i = 0; i < alen; i++){
				Object child = arr.opt(i);
				if(!(child instanceof JSONObject))continue I;

				if(hasSubRecordsSelector){
					if(metaData.subRecordsArraySelector.selectSubRecordsArray((JSONObject)child) != null){
						ok = true;
						break I;
					}
				}else{
					JSONObject record = (JSONObject)child;
					F:for(int f = 0; f < len; f++){
						if(!metaData.fields[f].required){
							continue F;
						}
						nonRequiredAll = false;
						
						String val = metaData.fields[f].selector.select(record);
						if(val != null){
							ok = true;
							break I;
						}
					}
				}
			}			
		}

		if(!hasSubRecordsSelector && nonRequiredAll){
			// Non required all fields case.
			ok = true;			
		}
		return ok;
	}
	
	private void handleOneRecord(JSONObject row, List<String[]> all)
	{
		final int len = metaData.fields.length;
		String[] data = new String[len + 1];
		// Without sub records each record gives one row, and a null required field drops the whole
		// record.
		if(metaData.subRecordsArraySelector == null){
			for(int i = 0; i < len; i++){
				String val = metaData.fields[i].selector.select(row);
				if(val == null && metaData.fields[i].required)return;
				data[i + 1] = val;
			}
			all.add(data);
		}else{
			for(int i = 0; i < len; i++){
				if(!metaData.fields[i].subField){
					String val = metaData.fields[i].selector.select(row);
					if(val == null && metaData.fields[i].required)return;
					data[i + 1] = val;
				}				
			}
			
			JSONArray subRecords = metaData.subRecordsArraySelector.selectSubRecordsArray(row);
			// With no sub-records array the record still yields one row with its sub fields left
			// null.
			if(subRecords == null){
				all.add(data);
			}else{
				// Example: fields id then price (a sub field) and a sub array holding {price:1}, a
				// number and {price:2} give rows [null,"7","1"] and [null,"7","2"] for id 7; the
				// number is skipped, as is any sub record missing a required sub field.
				int count = 0;
				I:for(int i = 0; i < subRecords.length(); i++){
					JSONObject subRecord = subRecords.optJSONObject(i);
					if(subRecord == null)continue I;
					String[] data2 = new String[len + 1];
					F:for(int j = 0; j < len; j++){
						if(metaData.fields[j].subField){
							String val = metaData.fields[j].selector.select(subRecord);
							if(val == null && metaData.fields[j].required)continue I;
							data2[j + 1] = val;
						}else{
							data2[j + 1] = data[j + 1];
						}
					}
					all.add(data2);		
					count++;
				}
				// If every entry was skipped, the parent row is kept alone so the record is not
				// lost.
				if(count == 0){
					all.add(data);
				}
			}
		}
	}
		
	/**
	 * Parses the JSON configuration into the meta data.
	 * @param metaDataStr
	 * 		The JSON configuration text.
	 * @throws UnsupportedEncodingException
	 */
	public static JSONMetaData configJSONMetaDa(String metaDataStr)
			throws UnsupportedEncodingException {
		return new JSONMetaData(metaDataStr);
	}
	
	private static class Request {
		private final String url;
		private final File jsonFile;
		private final int paramLen;
		/**
		 * Parallel to dyParams: slot i is filled in only one of the two arrays and the other keeps
		 * a pair of nulls, which configParams uses to tell them apart.
		 */
		private final String[][] stParams;
		private final String[][] dyParams;
		private final String method;
		private final String uriEncoding;
		
		Request(JSONObject jreq, int docSource)
				throws UnsupportedEncodingException {
			if (jreq == null) {
				throw new IllegalArgumentException("None <request> object definition");
			}
			this.url = jreq.getString("url");
			if (docSource == 1) {
				jsonFile = null;
				method = jreq.optString("method", "POST");
				uriEncoding = jreq.optString("uriEncoding", "UTF-8");
				JSONObject params = jreq.optJSONObject("parameters");
				if (params == null || params.length() == 0) {
					paramLen = 0;
					stParams = dyParams = null;
				} else {
					paramLen = params.length();
					stParams = new String[paramLen][2];
					dyParams = new String[paramLen][2];
					Iterator<String> itr = params.keys();
					for (int i = 0; i < paramLen; i++) {
						String key = itr.next();
						String value = params.getString(key);
						// A value starting with '^' is dynamic: both end characters are dropped,
						// so "^fromDyParam1^" names request parameter fromDyParam1.
						if(value.charAt(0) == '^'){
							dyParams[i] = new String[]{key, value.substring(1, value.length()-1)};
						}else{
							stParams[i] = new String[]{key, value};
						}
					}
				}
			} else {
				paramLen = -1;
				stParams = dyParams = null;
				uriEncoding = method = null;
				if(docSource == 2){
					jsonFile = new File(url);
				}else{
					jsonFile = null;
				}
			}
		}
		
		/**
		 * Builds the query with URL-encoded values, passes the incoming request to
		 * emulateUserSession and decodes the response with the document encoding.
		 */
		private String doHttpRequest(String responseEncoding, HttpServletRequest request)throws Exception
		{
			String reqParamsStr = null;
			if(paramLen > 0){
				reqParamsStr = configParams(true, request);
			}
			
			HttpClient client = new HttpClient(url, method);
			if(reqParamsStr != null){
				client.setRequestParameters(reqParamsStr);
			}
			client.emulateUserSession(request);
			return client.getResponseText(responseEncoding);
		}
		
		/**
		 * For HTTP the parameter string stays unencoded and its encoding travels as paramEncoding
		 * next to reqMethod; for FILE the url is read as a file resource. A null result becomes an
		 * empty string.
		 */
		private String doResourceRequest(int docSource, String responseEncoding, ReportManager manager)throws Exception
		{
			byte[] bs;
			if(docSource == 1){
				Properties params = new Properties();
				if(paramLen > 0){
					params.setProperty("params", configParams(false, manager.request));
					params.setProperty("paramEncoding", uriEncoding);
				}				
				params.setProperty("reqMethod", method);
				bs = manager.server.resourceManager.getWebSourceData(url, params, manager.request);	
			}else{
				bs =  manager.server.resourceManager.getFileSourceData(url, false);
			}
			if(bs == null)bs = new byte[0];
			return new String(bs, responseEncoding);
		}	
		
		/**
		 * Joins key=value pairs with '&' in the order the keys were iterated. Example: dynamic a
		 * from parameter x holding "1", then static b = "s t", give "a=1&b=s+t" when encoding and
		 * "a=1&b=s t" when not.
		 */
		private String configParams(boolean encode, HttpServletRequest request)throws UnsupportedEncodingException
		{
			HttpParameterDecoder pd = (HttpParameterDecoder)request.getAttribute("parameterDecoder");
			StringBuilder sb = new StringBuilder(128);
			String param;
			for(int j = 0;  j < paramLen; j++){
				if(j > 0){
					sb.append('&');
				}
				
				if(stParams[j][0] == null){
					param = pd.getParameterB(dyParams[j][1]);
					if(encode){
						param = URLEncoder.encode(param, uriEncoding);
					}
					sb.append(dyParams[j][0]).append('=').append(param);
				}else{
					param = stParams[j][1];
					if(encode){
						param = URLEncoder.encode(param, uriEncoding);
					}
					sb.append(stParams[j][0]).append('=').append(param);
				}			
			}
			return sb.toString();
		}
	}
	
	/**
	 * Compiled path to one value inside a record. A single-step path is a plain property name in
	 * propName. Otherwise each step but the last names an object ("name{}", type 3) or an array
	 * ("name[]", type 4); the last step is a property name (type 1) after an object step or a
	 * numeric index (type 2) after an array step. Example: ["key3[]", "0"] gives names[0] "key3",
	 * types [4, 2] and objectIdx 0.
	 */
	private static class Selector {
		private String propName;
		private String[] names;
		private int[] types;
		private int lastIdx;
		private int objectIdx;
		
		private Selector(JSONArray setting, boolean subRowArraySelect, boolean subField,
				Selector subRowArraySelector){
			// For a sub field, leading steps are removed from the given array itself, one more
			// than the sub-records selector's step count, so the rest is relative to a sub record.
			if(subField){
				int len = subRowArraySelector.names.length + 1;
				for(int i = 0; i < len; i++){
					setting.remove(0);
				}
			}
			
			int len = setting.length();
			if(len == 1 && !subRowArraySelect){
				propName = setting.getString(0);
				return;
			}
			
			lastIdx = len - 1;
			names = new String[len];
			types = new int[len];
			S:for(int i = 0; i < len; i++){
				String val = setting.getString(i);				
				if(i == lastIdx){
					// For the sub-records selector the last step loses its two-character suffix,
					// so "name2[]" becomes "name2".
					if(subRowArraySelect){
						names[i] = val.substring(0, val.length()-2);
					}else{
						if(types[i-1] == 3){
							names[i] = val;
							types[i] = 1;
						}else{
							objectIdx = Integer.parseInt(val, 10);
							types[i] = 2;
						}						
					}
					break S;
				}
				
				if(val.endsWith("{}")){
					names[i] = val.substring(0, val.length() - 2);
					types[i] = 3;
				}else if(val.endsWith("[]")){
					names[i] = val.substring(0, val.length() - 2);
					types[i] = 4;
				}else{
					throw new IllegalArgumentException("Illegal Selector expression");
				}					
			}						
		}
		
		/**
		 * Follows the path from the record and returns null as soon as a step finds nothing.
		 */
		private String select(JSONObject row){
			if(propName != null){
				return row.optString(propName, null);
			}
			
			JSONObject container = row;
			JSONArray arr = null;
			I:for(int i = 0; i <= lastIdx; i++){
				if(i == lastIdx){
					if(types[i] == 1){
						return container.optString(names[i], null);
					}else{
						return arr.optString(objectIdx, null);
					}
				}
				if(types[i] == 3){					
					container = container.optJSONObject(names[i]);
					if(container == null)break I;
				}else{
					arr = container.optJSONArray(names[i]);
					if(arr == null)break I;
				}
			}
			return null;
		}

		/**
		 * Treats every step but the last as an object name, whatever its suffix, and returns the
		 * array named by the last step.
		 */
		private JSONArray selectSubRecordsArray(JSONObject row){
			JSONObject container = row;
			I:for(int i = 0; i <= lastIdx; i++){
				if(i == lastIdx){
					return container.optJSONArray(names[i]);
				}
				
				container = container.optJSONObject(names[i]);
				if(container == null)break I;
			}
			return null;
		}
	}
	
	/**
	 * required drops a row whose value is null; subField reads the value from each sub record
	 * instead of the parent.
	 */
	private static class FieldMeta{
		private final String name;
		private final boolean required;
		private final boolean subField;
		private final Selector selector;
		
		private FieldMeta(JSONObject field, Selector subRowArraySelector)
		{
			this.name = field.getString("name");
			this.required = field.optBoolean("required", false);
			this.subField = field.optBoolean("subField", false);
			this.selector = new Selector(field.getJSONArray("selector"), false, subField, subRowArraySelector);
		}
	}
	
	public static class JSONMetaData{
		private final int docSource;
		private final String docEncoding;
		private final Request request;
		private final boolean[] recordSelector;
		private final Selector subRecordsArraySelector;
		private final FieldMeta[] fields;
		
		@SuppressWarnings("unused")
		private JSONMetaData(String jsonConfig) throws UnsupportedEncodingException{
			JSONObject json = new JSONObject(jsonConfig);
			// A missing or unrecognised documentSource falls back to HTTP.
			String str = json.optString("documentSource");
			if("HTTP".equals(str)){
				docSource = 1;
			}else if("FILE".equals(str)){
				docSource = 2;
			}else if("PARAM".equals(str)){
				docSource = 3;
			}else{
				docSource = 1;
			}
			this.docEncoding = json.optString("documentEncoding", "UTF-8");
			this.request = new Request(json.optJSONObject("request"), docSource);
			
			JSONArray selector = json.optJSONArray("recordSelector");
			recordSelector = new boolean[selector.length()];
			for(int i = 0; i < recordSelector.length; i++){
				// Only the exact text "{}" marks an object level; any other entry counts as an
				// array level.
				recordSelector[i] = "{}".equals(selector.opt(i));
			}
			
			JSONObject rms = json.optJSONObject("recordMetaData");
			if(rms == null){
				throw new IllegalArgumentException("None <recordMetaData> object definition");
			}	
			// Built before the fields because each sub field's selector needs its step count to
			// skip the shared prefix.
			JSONArray rowSelector = rms.optJSONArray("subRecordsArraySelector");
			if(rowSelector == null){
				subRecordsArraySelector = null;
			}else{
				subRecordsArraySelector = new Selector(rowSelector, true, false, null);
			}
			
			JSONArray fields = rms.optJSONArray("fields");
			if(fields == null){
				throw new IllegalArgumentException("None <fields> array definition");
			}
			this.fields = new FieldMeta[fields.length()];
			for(int i = 0; i < this.fields.length; i++){
				this.fields[i] = new FieldMeta(fields.optJSONObject(i), subRecordsArraySelector);
			}
		}
	}
	
	private static class ParentObj{
		private final JSONObject obj;
		private final Iterator<Map.Entry<String, Object>> itr;
		
		private ParentObj(JSONObject obj, Iterator<Map.Entry<String, Object>> itr){
			this.obj = obj;
			this.itr = itr;
		}
	}
	
	private static class ParentArr{
		private final JSONArray arr;
		private final int nextIdx;
		
		private ParentArr(JSONArray arr, int nextIdx){
			this.arr = arr;
			this.nextIdx = nextIdx;
		}
	}
}
