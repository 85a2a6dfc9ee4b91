package com.fr.web.core.process.reportprocess.operator;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

/** The users or roles named by an operator string. PLACEHOLDER: filled by issue 4. */
public class ProcessOperator {

    public boolean isUnderTakeBy(long userId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public long[] getAllUserId() {
        throw new UnsupportedOperationException("issue 4");
    }

    public String[] getIds() {
        throw new UnsupportedOperationException("issue 4");
    }

    public int getOperatorCount() {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean isRole() {
        throw new UnsupportedOperationException("issue 4");
    }

    public JSONArray toJSONArray(JSONObject operateJSON, boolean needAllComplete, JSONArray array, String op) throws JSONException {
        throw new UnsupportedOperationException("issue 4");
    }
}
