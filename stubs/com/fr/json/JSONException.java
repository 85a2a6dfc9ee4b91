package com.fr.json;

/**
 * Stand-in for the hosting platform's JSON exception: what every parse or lookup failure of
 * {@link JSONObject} and {@link JSONArray} throws.
 */
public class JSONException extends Exception {

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
