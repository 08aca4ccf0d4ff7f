/*
 * Wraps an org.json object behind methods that rethrow every JSONException as JsonException, so
 * callers catch one type. Getters read by key and throw when the key is missing or the value is
 * the wrong type. getArray and the package constructors pass the wrapped org.json objects straight
 * through, so nested values are never parsed from text a second time.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed JSON object. Hands on to org.json and rethrows its errors as JsonException.
 */
public final class JsonObject
{
    private final JSONObject object;

    public JsonObject()
    {
        object = new JSONObject();
    }

    public JsonObject(String text) throws JsonException
    {
        try {
            object = new JSONObject(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    JsonObject(JSONObject object)
    {
        this.object = object;
    }

    /**
     * Any value is returned as its text, as the phone's JSON parser did; a missing key throws.
     */
    public String getString(String key) throws JsonException
    {
        try {
            // Calling toString on whatever get returns turns numbers and booleans into text as
            // well, so a value of 5 comes back as "5". Only a missing key throws.
            return object.get(key).toString();
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public int getInt(String key) throws JsonException
    {
        try {
            // A value that org.json cannot read as a number throws here, and the caller gets it as
            // a JsonException.
            return object.getInt(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public double getDouble(String key) throws JsonException
    {
        try {
            return object.getDouble(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean getBoolean(String key) throws JsonException
    {
        try {
            return object.getBoolean(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getArray(String key) throws JsonException
    {
        try {
            return new JsonArray(object.getJSONArray(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public void put(String key, String value) throws JsonException
    {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Gives compact JSON text that the String constructor can parse again.
     */
    public String toString()
    {
        return object.toString();
    }
}
