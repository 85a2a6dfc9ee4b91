package com.fr.json;

/**
 * Stand-in for the hosting platform's JSON array, backed by org.json. Nested objects and arrays
 * come back as wrappers sharing this array's storage, and getString gives the text of any value.
 */
public class JSONArray {

    final org.json.JSONArray inner;

    public JSONArray() {
        this.inner = new org.json.JSONArray();
    }

    public JSONArray(String source) throws JSONException {
        try {
            this.inner = new org.json.JSONArray(source);
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    JSONArray(org.json.JSONArray inner) {
        this.inner = inner;
    }

    public JSONArray put(Object value) {
        inner.put(JSONObject.unwrap(value));
        return this;
    }

    public Object get(int index) throws JSONException {
        try {
            return JSONObject.wrap(inner.get(index));
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    public String getString(int index) throws JSONException {
        return JSONObject.text(get(index));
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(inner.getJSONObject(index));
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    public Object remove(int index) {
        return JSONObject.wrap(inner.remove(index));
    }

    public int length() {
        return inner.length();
    }

    public String toString() {
        return inner.toString();
    }
}
