/*
 * Builds string rows for one named data set from a Nexacro Dataset XML document. The constructor
 * maps column ids from a column definition string to 1-based row slots and collects fixed column
 * values. makeDataSet either reads the XML from the request parameter named by the data set id,
 * then saves it and replaces that parameter with the saved file list, or in saved mode reads the
 * files that list names. Failures are logged and leave zero rows.
 */
package valtator.data.uds;

import valtator.data.impl.StringFieldDataSet;
import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.util.IOUtils;
import valtator.server.util.Jdom2Parser;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.Document;
import org.jdom2.Element;

public abstract class NexacroDataSetHandler extends StringFieldDataSet {
	private final String dataSetID;
	private final boolean useServerSavedData;
	private final Map<String, Integer> colIdxMap;
	// Fixed values of constant columns.
	private final String[] constValues;
	private String xmlID;
	
	/**
	 * 
	 * @param dataSetID
	 * @param columnDefine
	 * 		The column ids of the data.<br/>
	 * 		<xmp>
	 * 					definition 				
	 * 				------------------------
	 *		&lt;COL1:CONST1&gt;&lt;COL2&gt;&lt;COL3&gt;...&lt;COLn:CONSTn&gt;
	 *				------------------------		
	 *		&lt;COL1&gt;&lt;COL2&gt;
	 *				------------------------		
	 * 		</xmp>
	 * 		The text after ':' is a fixed value for that column.
	 * @param useServerSavedData
	 */
	protected NexacroDataSetHandler(String dataSetID, String columnDefine, boolean useServerSavedData){
		this.dataSetID = dataSetID;
		this.useServerSavedData = useServerSavedData;
		Map<String, Integer> temp = new HashMap<String, Integer>();
		Map<Integer, String> constMap = null;
		int from = 0;
		int field = 1;
		int start = 0;
		// Example: "<A:x><B>" maps A to 1 and B to 2 and sets constValues to [null, "x", null];
		// slot 0 of every row stays unused.
		while((start = columnDefine.indexOf('<', from)) != -1){
			start++;
			int end = columnDefine.indexOf('>', start);
			from = end+1;
			String colId = columnDefine.substring(start, end);
			int idx;
			if((idx = colId.indexOf(':', 0)) != -1){
				if(constMap == null)constMap = new HashMap<Integer, String>();
				constMap.put(field, colId.substring(idx+1));
				colId = colId.substring(0, idx);				
			}
			temp.put(colId, field++);
		}
		
		this.colIdxMap = new HashMap<String, Integer>(temp.size(), 1.0f);
		this.colIdxMap.putAll(temp);
		
		if(constMap == null){
			constValues = null;
		}else{
			constValues = new String[colIdxMap.size()+1];
			for(int i = 1; i < constValues.length; i++){
				constValues[i] = constMap.get(i);
			}
		}
	}
	
	/**
	 * Any Throwable, including a missing data set parameter, is logged and the data set is reset
	 * to zero rows.
	 */
	public void makeDataSet(HttpServletRequest request){
		try{
			makeDataSetOrigin(request);
		}catch(Throwable  e){				
			AIServer.serverLogger().error("NexacroDataSetHandler.makeDataSet", -1, e.toString(), e);			
			initData(new String[0][], false);
		}
	}
	
	private void makeDataSetOrigin(HttpServletRequest request)throws Exception
	{
		boolean saved = useServerSavedData;
		HttpParameterDecoder parameterDecoder = (HttpParameterDecoder)request.getAttribute("parameterDecoder");
		String outputType = parameterDecoder.getParameter("reportMode");
		if(outputType != null && !outputType.equals("HTML")){
			// Always forced to saved case.
			saved = true;
		}
	
		if(saved){
			// In saved mode the parameter holds the saved-file list, and rows from every file are
			// appended into one table.
			String fileNames = parameterDecoder.getParameter(dataSetID);
			List<String[]> all = new LinkedList<String[]>();
			File[] files = AIReportNexacro.getSavedDataSetFiles(fileNames, request);
			for(File f : files){
				String xmlData = IOUtils.readTextFile(f, "UTF-8");
				doDataSetMake(xmlData, all);
			}
			initData(all.toArray(new String[0][]), false);
			all.clear();
		}else{
			String parameterValue;
			if((parameterValue = parameterDecoder.getParameter(dataSetID)) != null){
				String[][] data = doDataSetMake(parameterValue, null);
				initData(data, false);
				
				// Must follow doDataSetMake, which sets xmlID; the parameter is then replaced by
				// the saved file list, so a later saved-mode call reads the same data.
				String fileNameList = AIReportNexacro.saveDataSet(xmlID, parameterValue, request);
				parameterDecoder.putParameter(dataSetID, fileNameList, this);
			}else{
				throw new IllegalArgumentException("None dataSet for id: "+dataSetID);
			}
		}
	}
	
	/**
	 * With a non-null list, rows are appended to it and null is returned; with null a new table is
	 * built and returned.
	 */
	private String[][] doDataSetMake(String xmlData, List<String[]> all) throws Exception
	{
		boolean saved = all != null;
		Document doc = Jdom2Parser.parse(new StringReader(xmlData));
		Element root = doc.getRootElement();
		Element dataSetEl;
		if("Dataset".equals(root.getName())){
			dataSetEl = root;
		}else{
			// Need to removing namespace prefix in 'Dataset' tag.
			root.setNamespace(null);
			Element el = root.getChild("Dataset", null);
			if(el == null){
				throw new IllegalStateException("None Dataset element");
			}
			dataSetEl = el;
		}

		xmlID = dataSetEl.getAttributeValue("id");
		
		Element rowsEl = dataSetEl.getChild("Rows", null);
		if(rowsEl == null){
			// A Dataset without Rows or Row elements adds nothing in saved mode and gives an empty
			// table otherwise.
			return saved ? null : new String[0][];
		}
		
		List<Element> rowsE = rowsEl.getChildren("Row", null);
		if(rowsE.isEmpty()){
			return saved ? null : new String[0][];
		}

		String[] data;
		final int len = this.colIdxMap.size()+1;
		if(all == null)all = new LinkedList<String[]>();
		E:for(Element rowEl : rowsE){
			String updateType = rowEl.getAttributeValue("type");
			if("delete".equals(updateType)){
				continue E;
			}

			data = new String[len];
			List<Element> colsEl = rowEl.getChildren("Col", null);
			// Each Col's id picks its slot through colIdxMap; columns the XML does not send stay
			// null.
			C:for(Element colEl : colsEl){
				String colId = colEl.getAttributeValue("id");
				String colData = colEl.getText();
				int idx = this.colIdxMap.get(colId);
				data[idx] = colData;
			}
			// Constant values override whatever the XML supplied for those columns.
			if(this.constValues != null){
				for(int i = 1; i < len; i++){
					if(constValues[i] != null){
						data[i] = constValues[i];
					}
				}
			}
			all.add(data);
		}

		rowsEl.removeContent();
		dataSetEl = null;
		doc = null;

		return saved ? null : all.toArray(new String[0][]);
	}
	
}
