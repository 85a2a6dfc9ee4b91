package com.fr.web.core.process.reportprocess;

import com.fr.json.JSONObject;

/**
 * A task's remind settings, from the JSON {"useEmail": true, "email_to": [user ids, role keys or
 * addresses], "email_title": "...", "email_context": "...", "useToast": true, "toast_to": [user ids],
 * "toast_context": "..."}. The array getters give the array's JSON text.
 */
public class RemindControl {

    private final JSONObject jo;

    public RemindControl(String json) throws Exception {
        // Throws on text that is not a JSON object, so bad remind settings fail when the object is
        // built rather than at a getter.
        jo = new JSONObject(json);
    }

    public boolean isUseEmail() {
        return jo.optBoolean("useEmail");
    }

    public boolean isUseToast() {
        return jo.optBoolean("useToast");
    }

    /**
     * The value is a JSON array, so this gives its JSON text, not a single recipient.
     */
    public String getEmail_to() {
        return jo.optString("email_to");
    }

    public String getEmail_title() {
        return jo.optString("email_title");
    }

    public String getEmail_context() {
        return jo.optString("email_context");
    }

    public String getToast_to() {
        return jo.optString("toast_to");
    }

    public String getToast_context() {
        return jo.optString("toast_context");
    }
}
