package com.fr.json;

import java.util.Iterator;

/**
 * Stand-in for the hosting platform's JSON object, backed by org.json. Nested objects and arrays
 * come back as wrappers sharing this object's storage, and getString gives the text of any value.
 */
public class JSONObject {

    final org.json.JSONObject inner;

    public JSONObject() {
        this.inner = new org.json.JSONObject();
    }

    public JSONObject(String source) throws JSONException {
        try {
            this.inner = new org.json.JSONObject(source);
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    JSONObject(org.json.JSONObject inner) {
        this.inner = inner;
    }

    /**
     * Each call to get, getJSONObject or getJSONArray builds a new wrapper around the stored
     * org.json value, so two lookups of one key give distinct objects (== is false) that still
     * share one storage, and a change through either shows in this object. The platform's class
     * returns the nested object it stores.
     */
    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).inner;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).inner;
        }
        return value;
    }

    static String text(Object value) {
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    public static String[] getNames(JSONObject jo) {
        return org.json.JSONObject.getNames(jo.inner);
    }

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            inner.put(key, unwrap(value));
            return this;
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    public Object get(String key) throws JSONException {
        try {
            return wrap(inner.get(key));
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) throws JSONException {
        return text(get(key));
    }

    public int getInt(String key) throws JSONException {
        try {
            return inner.getInt(key);
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    public long getLong(String key) throws JSONException {
        try {
            return inner.getLong(key);
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            return inner.getBoolean(key);
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(inner.getJSONObject(key));
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(inner.getJSONArray(key));
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    public String optString(String key) {
        Object value = inner.opt(key);
        return value == null || value == org.json.JSONObject.NULL ? "" : text(wrap(value));
    }

    public long optLong(String key, long defaultValue) {
        return inner.optLong(key, defaultValue);
    }

    public boolean optBoolean(String key) {
        return inner.optBoolean(key);
    }

    public boolean has(String key) {
        return inner.has(key);
    }

    public int length() {
        return inner.length();
    }

    /** Iterates the keys; remove() takes the key out of this object. */
    public Iterator keys() {
        return inner.keys();
    }

    public String toString() {
        return inner.toString();
    }
}
