/*
 * Stores parsed JSON metadata under tags and returns it by tag; the map is created on the first
 * registration, so lookups made before any registration return null.
 */
package valtator.data.report;

import valtator.data.uds.JSONSetHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class UDSManager {

    private Map<String, JSONSetHandler.JSONMetaData> jsonMetaDataMap;

    public void prepareJSONDataSet(String tag, String jsonMetaData) {
        if (this.jsonMetaDataMap == null) {
            this.jsonMetaDataMap = new HashMap<>(3);
        }
        try {
            // A repeated tag replaces the earlier metadata, but a failed parse leaves any earlier
            // entry for that tag in place.
            this.jsonMetaDataMap.put(tag, JSONSetHandler.configJSONMetaDa(jsonMetaData));
        } catch (UnsupportedEncodingException ex) {
            // the data set is left unregistered
        }
    }

    public JSONSetHandler.JSONMetaData getJSONMetaData(String tag) {
        if (this.jsonMetaDataMap == null) {
            return null;
        }
        return this.jsonMetaDataMap.get(tag);
    }

}
