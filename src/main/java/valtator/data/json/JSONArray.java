package valtator.data.json;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of JSON values.
 */
public class JSONArray {
    final List<Object> list;

    /**
     * Only the parser builds an array this way, filling list directly.
     */
    JSONArray() {
        this.list = new ArrayList<>();
    }

    /**
     * Parses JSON array text.
     * @throws JSONException If the text is malformed or is not an array.
     */
    public JSONArray(String text) {
        Object value = JSONObject.parse(text);
        if (!(value instanceof JSONArray)) {
            throw new JSONException("A JSON array text must begin with '['");
        }
        // Adopts the list of the freshly parsed array instead of copying it.
        this.list = ((JSONArray) value).list;
    }

    public int length() {
        return this.list.size();
    }

    /**
     * @return The value at the index, or {@code null} when there is none or it is a JSON null.
     */
    public Object opt(int index) {
        // A negative or too-large index gives null, the same as a JSON null element.
        return (index < 0 || index >= this.list.size()) ? null : this.list.get(index);
    }

    public JSONObject optJSONObject(int index) {
        Object value = this.opt(index);
        return (value instanceof JSONObject) ? (JSONObject) value : null;
    }

    public String optString(int index, String defaultValue) {
        // A number or boolean gives its text. A missing index, a null, an object or an array gives
        // the default.
        return JSONObject.text(this.opt(index), defaultValue);
    }

    public String getString(int index) {
        Object value = this.opt(index);
        if (!(value instanceof String)) {
            throw new JSONException("JSONArray[" + index + "] is not a string");
        }
        return (String) value;
    }

    public Object remove(int index) {
        // An out-of-range index changes nothing and gives null. Otherwise later elements move down
        // by one.
        return (index < 0 || index >= this.list.size()) ? null : this.list.remove(index);
    }
}
