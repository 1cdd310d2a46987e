/*
 * Turns a JSON file into XML files, driven by a job string of name=value parameters. handleJob
 * sends the job "json.scheme" to parseJSONFile, which parses a JSON array or object and writes its
 * shape as json_scheme.xml through the recursive pair encodeObjectTree and encodeArrayTree. It
 * sends "json.data" to createDataSet, which lets JSONSetHandler read rows from a meta file and
 * writes them as json_data.xml. Both jobs return the written file's path on success and a string
 * starting with "msg:" on failure, so callers tell the cases apart by that prefix. The static flag
 * JSONObject.runtimeMode is shared state: the scheme job clears it while parsing and writing and
 * sets it back to true before returning, and the data job sets it to true first.
 */
import valtator.data.json.JSONArray;
import valtator.data.json.JSONException;
import valtator.data.json.JSONObject;
import valtator.data.uds.JSONSetHandler;
import valtator.server.util.IOUtils;
import valtator.server.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class JSONService {

	/**
	 * Failures are returned as replies rather than thrown: without an outDir parameter, new
	 * File(null) throws NullPointerException, which becomes "msg:Processing failed; ...".
	 */
	public static String handleJob(String params) {
		Map<String,String> m = new HashMap<String,String>();
		Utils.divideParams(params, "UTF-8", m, false);
		String job = m.get("job");

		try {
			if ("json.scheme".equals(job)) {
				return parseJSONFile(new File(m.get("jsonDataFile")), new File(m.get("outDir")));

			} else if ("json.data".equals(job)) {
				return createDataSet(new File(m.get("jsonMetaFile")), new File(m.get("outDir")));

			} else {
				return "msg:Unknown job: " + job;
			}
			
		} catch (Exception e) {
			return "msg:Processing failed; " + e.toString();
		}
	}
	
	private static String parseJSONFile(File jsonDataFile, File outDir) {

		String text;
		try {
			text = IOUtils.readTextFile(jsonDataFile, "UTF-8");
		} catch (IOException e) {
			return "msg:Failed to read file; " + e.toString();
		}
		
		JSONArray array = null;
		JSONObject obj = null;
		// The flag is cleared before either parse attempt, and every return after this point puts
		// it back to true, either in the failure branch below or in the finally block.
		JSONObject.runtimeMode = false;

		try {
			// The array parse is tried first and the object parse runs only if it failed, so at
			// most one of array and obj is non-null when writing starts.
			array = new JSONArray(text);
		} catch (JSONException e) {
		}

		if (array == null) {
			// try to parse as object
			try {
				obj = new JSONObject(text);
			} catch (JSONException e) {
			}
		}

		if (array == null && obj == null) {
			JSONObject.runtimeMode = true;
			return "msg:Not a supported JSON format";
		}

		File outFile = new File(outDir, "json_scheme.xml");
		Writer writer = null;

		try {
			// Save structure information as XML
			writer = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8");

			if (obj == null) {
				writeArrayStructureFile(array, writer);
			} else {
				writeObjectStructureFile(obj, writer);
			}
			writer.flush();
			
			return outFile.getPath();
			
		} catch (IOException e) {
			return "msg:Failed to write tree file; " + e.toString();
			
		} finally {
			JSONObject.runtimeMode = true;
			
			if (writer != null) {
				try { writer.close(); } catch (IOException ignore) { }
			}
		}
	}
	
	/**
	 * Only elements that are JSON objects are written, each inside Obj; for an array of three
	 * objects and one string, the output has three Obj elements.
	 */
	private static void writeArrayStructureFile(JSONArray array, Writer writer) throws IOException {
		writer.write("<?xml version='1.0' encoding='UTF-8'?>\n");
		writer.write("<Array>\n");

		for (int i = 0; i < array.length(); ++i) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null) {
				writer.write("<Obj>\n");
				encodeObjectTree(obj, writer);
				writer.write("\n</Obj>\n");
			}
		}

		writer.write("</Array>");
	}

	private static void writeObjectStructureFile(JSONObject object, Writer writer) throws IOException {
		writer.write("<?xml version='1.0' encoding='UTF-8'?>\n");
		writer.write("<Object>\n");
		encodeObjectTree(object, writer);
		writer.write("\n</Object>");
	}

	/**
	 * Each entry becomes an element whose tag names the value's type and whose name attribute
	 * holds the escaped key. Scalars are written as text, while objects and arrays recurse.
	 * Numbers match only as Long or Double instances, and values of any other class are skipped
	 * without an element.
	 */
	private static void encodeObjectTree(JSONObject object, Writer writer) throws IOException{
		Set<Entry<String, Object>> entries = object.entrySet();
		for (Iterator<Entry<String, Object>> i = entries.iterator(); i.hasNext(); ) {
			Entry<String, Object> entry = i.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			// Str is the default closing tag; the scalar branches below replace it, and the Obj
			// and Arr branches continue before it is used.
			String endTag = "</Str>";
			if (value instanceof String) {
				writer.write("<Str name='");	
			} else if (value instanceof Long) {
				writer.write("<Int name='");	
				endTag = "</Int>";
			} else if (value instanceof Double) {
				writer.write("<Float name='");	
				endTag = "</Float>";
			} else if (value instanceof JSONObject) {
				writer.write("<Obj name='" + escape(key) + "'>");
				encodeObjectTree((JSONObject)value, writer);
				writer.write("</Obj>");
				continue;
			} else if (value instanceof JSONArray) {
				writer.write("<Arr name='" + escape(key) + "'>"); 
				encodeArrayTree((JSONArray)value, writer);
				writer.write("</Arr>");
				continue;
			} else if (value instanceof Boolean) {
				writer.write("<Bool name='");	
				endTag = "</Bool>";
			} else {
				continue;
			}
						
			writer.write(escape(key));
			writer.write("'>");
			if (value instanceof String) {
				writer.write(escape((String)value));
			} else {
				writer.write(value.toString());
			}
			writer.write(endTag);
		}		

	}
	/**
	 * Elements get tags without a name attribute. A nested array becomes an empty Arr element
	 * without its contents, and any other value, including null, becomes Null.
	 */
	private static void encodeArrayTree(JSONArray array, Writer writer) throws IOException {
		for (int i = 0; i < array.length(); ++i) {
			Object value = array.opt(i);
			if (value instanceof String) {
				writer.write("<Str>" +escape((String)value) + "</Str>");
			} else if (value instanceof Long){
				writer.write("<Int>" +value.toString() + "</Int>");
			} else if (value instanceof Double){
				writer.write("<Float>" +value.toString() + "</Float>");
			} else if (value instanceof JSONObject) {
				writer.write("<Obj>");
				encodeObjectTree((JSONObject)value, writer);
				writer.write("</Obj>");
			} else if (value instanceof JSONArray) {
				writer.write("<Arr/>");
			} else if (value instanceof Boolean) {
				writer.write("<Bool>" + value.toString() + "</Bool>");
			} else {
				writer.write("<Null/>");
			}
		}
	}
	
	private static String createDataSet(File jsonMetaFile, File outDir) {
		// Set to true whatever an earlier scheme job left in this shared static flag.
		JSONObject.runtimeMode = true;

		JSONSetHandler handler = null;
		
		try {
			handler = new JSONSetHandler(jsonMetaFile);
		} catch (IOException e) {
			return "msg:Failed to process json-meta file; " + e.toString();
		}
		
		try {
			handler.makeDataSet(null);  // always with no parameter
		} catch (Exception e) {
			return "msg:Illegal JSON file format or encoding; " + e.toString();
		}
		
		File outFile = new File(outDir, "json_data.xml");
		Writer writer = null;

		try {
			// The field count is read once, and every row writes exactly that many values.
			int numCols = handler.getFieldCount();
			writer = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8");

			writer.write("<?xml version='1.0' encoding='UTF-8'?>\n");
			writer.write("<JSON>\n");
			// All rows share one CDATA section: the character with code 127 follows every field,
			// including the last, and a newline ends each row.
			writer.write("  <Data><![CDATA[");
			
			while (handler.next()) {
				for (int i = 1; i <= numCols; ++i) {
					// Splitting "]]>" keeps the section from closing early: "a]]>b" becomes
					// "a]]]]><![CDATA[>b", which ends one section after "]]" and starts another
					// with ">", so a parser still reads "a]]>b".
					writer.write(handler.getString(i).replace("]]>", "]]]]><![CDATA[>"));
					writer.write(127);
				}
				writer.write('\n');
			}

			writer.write("]]></Data>\n");
			writer.write("</JSON>");
			writer.flush();
	      
		} catch (Exception e) {
			return "msg:Failed to write data file; " + e.toString();
			
		} finally {
			if (writer != null) {
				try { writer.close(); } catch (IOException ignore) { }
			}
		}

		// return file path ( it means success )
		return outFile.getPath();
	}
	
	
	private static String escape(String str) {
		StringBuilder escaped = new StringBuilder(str.length());
		for (int i = 0, end = str.length(); i < end; i++) {
			char c = str.charAt(i);
			switch(c) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	public static void main(String [] args) {
		String s = "job=json.scheme&jsonDataFile="
				+
				"G:\\Idea-project\\aireportWeb\\doc\\list_obj2.json"
				+ "&outDir="
				+
				"G:\\Idea-project\\aireportWeb\\doc"

		;

		System.out.println(JSONService.handleJob(args.length > 0 ? args[0] : s));
	}
}
