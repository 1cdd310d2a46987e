package valtator.data.json;

/**
 * Lets a class produce its own JSON text.
 */
public interface JSONString {
    /**
     * @return the JSON text of this object.
     */
    public String toJSONString();
}
