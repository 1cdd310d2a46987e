package valtator.data.json;

/**
 * Thrown for malformed JSON text and for a value that is missing or of another kind.
 */
public class JSONException extends RuntimeException {
    /**
     * Unchecked, so parse errors pass through callers that declare no exceptions.
     */
    public JSONException(String message) {
        super(message);
    }
}
