/*
 * Parses JSON text into JSONObject and JSONArray values with a recursive-descent Parser that walks
 * one string by a single position. parse drives it: value peeks at the next non-space character to
 * pick object, array, string, number or literal, and object and array call value again for each
 * member. The public constructors of both classes call parse and then adopt the map or list of the
 * result. The static runtimeMode flag is read at each number, so setting it changes what every
 * later parse produces, for all callers.
 */
package valtator.data.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object whose keys keep the order of the document.
 * <p>
 * In runtime mode a number keeps the text it has in the document and is read as a string.
 * Otherwise it becomes a {@code Long} when it has no fraction or exponent, else a {@code Double}.
 */
public class JSONObject {
    /**
     * Shared by all parses: with the default true, 1.50 is stored as the string "1.50"; with false
     * it becomes the Double 1.5, whose text is "1.5".
     */
    public static boolean runtimeMode = true;

    /**
     * LinkedHashMap keeps keys in document order; a repeated key keeps its first position and
     * takes the last value.
     */
    private final Map<String, Object> map;

    /**
     * Only Parser builds empty objects, and it fills map directly.
     */
    private JSONObject() {
        this.map = new LinkedHashMap<>();
    }

    /**
     * Parses JSON object text.
     * @throws JSONException If the text is malformed or is not an object.
     */
    public JSONObject(String text) {
        Object value = parse(text);
        if (!(value instanceof JSONObject)) {
            throw new JSONException("A JSON object text must begin with '{'");
        }
        this.map = ((JSONObject) value).map;
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return this.map.entrySet();
    }

    public Iterator<String> keys() {
        return this.map.keySet().iterator();
    }

    public int length() {
        return this.map.size();
    }

    public JSONObject optJSONObject(String key) {
        Object value = this.map.get(key);
        return (value instanceof JSONObject) ? (JSONObject) value : null;
    }

    public JSONArray optJSONArray(String key) {
        Object value = this.map.get(key);
        return (value instanceof JSONArray) ? (JSONArray) value : null;
    }

    public String optString(String key) {
        // A missing key, a JSON null or a container all read as the empty string.
        return this.optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        return text(this.map.get(key), defaultValue);
    }

    public String getString(String key) {
        Object value = this.map.get(key);
        // Only a stored String passes: in runtime mode a number is held as a String and passes,
        // otherwise a number or a boolean throws.
        if (!(value instanceof String)) {
            throw new JSONException("JSONObject[" + key + "] is not a string");
        }
        return (String) value;
    }

    public JSONArray getJSONArray(String key) {
        JSONArray value = this.optJSONArray(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + key + "] is not a JSONArray");
        }
        return value;
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        Object value = this.map.get(key);
        // A string such as "true" is not converted; only a parsed boolean counts.
        return (value instanceof Boolean) ? (Boolean) value : defaultValue;
    }

    /**
     * The text of a string, number or boolean; the default for a missing value, a null or a container.
     */
    static String text(Object value, String defaultValue) {
        // Long and Double use their own toString, so with runtimeMode off 1.50 gives "1.5" and 1e3
        // gives "1000.0".
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return defaultValue;
    }

    /**
     * Parses one JSON value that makes up the whole text.
     */
    static Object parse(String text) {
        if (text == null) {
            throw new JSONException("No JSON text");
        }
        Parser parser = new Parser(text);
        Object value = parser.value();
        // Only white space may follow the one value; "[1] 2" fails here, reporting the position of
        // the 2.
        if (parser.skipSpace() != -1) {
            throw parser.error("Text after the JSON value");
        }
        return value;
    }

    private static class Parser {
        private final String text;
        private int pos;

        private Parser(String text) {
            this.text = text;
        }

        private JSONException error(String message) {
            // pos is the index where parsing stopped, counted from 0.
            return new JSONException(message + " at character " + this.pos);
        }

        /**
         * Skips white space and returns the next character without taking it, or -1 at the end.
         */
        private int skipSpace() {
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos);
                // Only these four count as white space; any other space character reaches value
                // and fails there.
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                    return c;
                }
                this.pos++;
            }
            return -1;
        }

        private char take() {
            if (this.pos >= this.text.length()) {
                throw this.error("Unexpected end of text");
            }
            // take consumes a character, while skipSpace only peeks, so callers that act on a
            // peeked character must move pos themselves.
            return this.text.charAt(this.pos++);
        }

        private void expect(char c) {
            if (this.skipSpace() != c) {
                throw this.error("Expected '" + c + "'");
            }
            this.pos++;
        }

        private Object value() {
            // Literals are matched by prefix with no check of what follows, so "nullx" takes null
            // and then fails in the caller on the x; "nul" and empty text fall through to the
            // error.
            int c = this.skipSpace();
            if (c == '{') {
                return this.object();
            } else if (c == '[') {
                return this.array();
            } else if (c == '"') {
                return this.string();
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                return this.number();
            } else if (this.text.startsWith("true", this.pos)) {
                this.pos += 4;
                return Boolean.TRUE;
            } else if (this.text.startsWith("false", this.pos)) {
                this.pos += 5;
                return Boolean.FALSE;
            } else if (this.text.startsWith("null", this.pos)) {
                this.pos += 4;
                // JSON null becomes Java null, which the map and the list store as an entry.
                return null;
            }
            throw this.error("Unexpected value");
        }

        private JSONObject object() {
            JSONObject obj = new JSONObject();
            // Consumes the '{' that value only peeked at.
            this.pos++;
            if (this.skipSpace() == '}') {
                this.pos++;
                return obj;
            }
            while (true) {
                if (this.skipSpace() != '"') {
                    throw this.error("Expected a key");
                }
                // Keys are read by string, so escapes in keys are decoded too.
                String key = this.string();
                this.expect(':');
                obj.map.put(key, this.value());
                int c = this.skipSpace();
                // Taken even when c is -1 at the end, which only moves pos past the end before the
                // error below.
                this.pos++;
                if (c == '}') {
                    return obj;
                } else if (c != ',') {
                    // "{\"a\":1,}" fails as "Expected a key", because after the comma the loop
                    // wants a quote.
                    throw this.error("Expected ',' or '}'");
                }
            }
        }

        private JSONArray array() {
            JSONArray arr = new JSONArray();
            this.pos++;
            if (this.skipSpace() == ']') {
                this.pos++;
                return arr;
            }
            while (true) {
                // After a comma value runs again, so "[1,]" and "[1," both end in "Unexpected
                // value".
                arr.list.add(this.value());
                int c = this.skipSpace();
                this.pos++;
                if (c == ']') {
                    return arr;
                } else if (c != ',') {
                    throw this.error("Expected ',' or ']'");
                }
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            // Skips the opening quote; every other character, control characters included, is
            // copied until the closing quote, and take throws on an unterminated string.
            this.pos++;
            while (true) {
                char c = this.take();
                if (c == '"') {
                    return sb.toString();
                } else if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                c = this.take();
                switch (c) {
                    case '"': case '\\': case '/': sb.append(c); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (this.pos + 4 > this.text.length()) {
                            throw this.error("Bad unicode escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(this.text.substring(this.pos, this.pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw this.error("Bad unicode escape");
                        }
                        this.pos += 4;
                        break;
                    default:
                        throw this.error("Bad escape");
                }
            }
        }

        private Object number() {
            int start = this.pos;
            boolean integral = true;
            // value sends only '-' or a digit here; the minus needs at least one digit after it,
            // so "[-]" fails in digits.
            if (this.text.charAt(this.pos) == '-') {
                this.pos++;
            }
            // Leading zeros are accepted: "01" reads as one number, and in "[01x]" the x then
            // fails the array's separator check.
            this.digits();
            if (this.pos < this.text.length() && this.text.charAt(this.pos) == '.') {
                this.pos++;
                this.digits();
                integral = false;
            }
            if (this.pos < this.text.length() && (this.text.charAt(this.pos) == 'e' || this.text.charAt(this.pos) == 'E')) {
                this.pos++;
                if (this.pos < this.text.length() && (this.text.charAt(this.pos) == '+' || this.text.charAt(this.pos) == '-')) {
                    this.pos++;
                }
                this.digits();
                integral = false;
            }
            // Example: "-2.5e+3" passes sign, digits, fraction and exponent, giving the text
            // "-2.5e+3" with integral false.
            String number = this.text.substring(start, this.pos);
            if (runtimeMode) {
                return number;
            }
            if (integral) {
                try {
                    // An integral text too large for a long, such as 99999999999999999999, fails
                    // here and falls through to a Double.
                    return Long.valueOf(number);
                } catch (NumberFormatException ex) {
                    // too large for a long
                }
            }
            return Double.valueOf(number);
        }

        private void digits() {
            int start = this.pos;
            while (this.pos < this.text.length() && this.text.charAt(this.pos) >= '0' && this.text.charAt(this.pos) <= '9') {
                this.pos++;
            }
            // Each digit run must be non-empty, so "1." and "1e" fail too.
            if (start == this.pos) {
                throw this.error("Expected a digit");
            }
        }
    }
}
