/*
 * Wraps an org.json array so that callers only ever see JsonException. Elements are read by index
 * and come back wrapped as JsonObject, which shares the parsed data without reading any text
 * again.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A parsed JSON array. Hands on to org.json and rethrows its errors as JsonException.
 */
public final class JsonArray
{
    private final JSONArray array;

    public JsonArray(String text) throws JsonException
    {
        try {
            array = new JSONArray(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Wraps an array that is already parsed. JsonObject.getArray uses this to skip turning the
     * array back into text.
     */
    JsonArray(JSONArray array)
    {
        this.array = array;
    }

    public int length()
    {
        return array.length();
    }

    /**
     * Gives the same count as length, so either name can be used.
     */
    public int size()
    {
        return array.length();
    }

    public JsonObject getObject(int index) throws JsonException
    {
        try {
            return new JsonObject(array.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject get(int index) throws JsonException
    {
        return getObject(index);
    }
}
