package com.fr.web.core.process.reportprocess.operator;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.ArrayUtils;
import com.fr.web.core.process.ProcessUtils;

import java.util.Arrays;

/**
 * The users or roles named by an operator string "[text:]kind##type##id##id...": kind 0 user keys,
 * 1 role keys; type CURRENT_OPERATOR 1 or DATA_SOURCE 3.
 */
public class ProcessOperator {

    public static final int KIND_USER = 0;
    public static final int KIND_ROLE = 1;

    private static final String OPERATOR_DELIMITER = ":";
    private static final String ID_DELIMITER = "##";

    private int kind = -1;
    private int type = -1;
    private String[] ids = new String[0];

    ProcessOperator(String operator) {
        // Everything up to the last ':' is display text and is dropped; e.g.
        // "Manager,Auditors:1##3##1_5##2_6" keeps "1##3##1_5##2_6". With no ':' the whole string
        // is kept.
        String s = operator.substring(operator.lastIndexOf(OPERATOR_DELIMITER) + 1);
        String[] parts = s.split(ID_DELIMITER);
        // Fewer than two parts leaves kind and type at -1 and no ids. A non-numeric kind or type
        // throws NumberFormatException.
        if (parts.length >= 2) {
            kind = Integer.parseInt(parts[0]);
            type = Integer.parseInt(parts[1]);
            // E.g. kind 1, type 3, ids [1_5, 2_6].
            ids = Arrays.copyOfRange(parts, 2, parts.length);
        }
    }

    public boolean isUnderTakeBy(long userId) {
        return ArrayUtils.contains(getAllUserId(), userId);
    }

    /** The users of all its keys, each once. */
    public long[] getAllUserId() {
        // Each key is expanded on its own, so a member of two roles appears twice until unique.
        // unique keeps first-seen order; e.g. 1_5 and 2_6 give [1, 3, 2].
        long[] result = new long[0];
        for (String id : ids) {
            result = ArrayUtils.addAll(result, ProcessOperatorManager.getAllUserId(id));
        }
        return ProcessUtils.unique(result);
    }

    public String[] getIds() {
        return ids;
    }

    public int getOperatorCount() {
        return ids.length;
    }

    public boolean isRole() {
        return kind == KIND_ROLE;
    }

    /** CURRENT_OPERATOR 1 or DATA_SOURCE 3. */
    public int getType() {
        return type;
    }

    /**
     * Appends {"value": key, "text": display text} for each key a work item may go back to: only op
     * when given (and one of its keys), else its keys in operateJSON when it has entries, else all.
     */
    public JSONArray toJSONArray(JSONObject operateJSON, boolean needAllComplete, JSONArray array, String op) throws JSONException {
        boolean hasOp = op != null && op.length() > 0;
        for (String id : ids) {
            // With op, only a key equal to it is added, even when operateJSON lacks it; an op that
            // is not a key adds nothing. Without op, an empty operateJSON admits every key.
            if (hasOp ? id.equals(op) : operateJSON.length() == 0 || operateJSON.has(id)) {
                JSONObject jo = new JSONObject();
                jo.put("value", id);
                jo.put("text", ProcessUtils.getUserNameText(id, true));
                // Appends to the caller's array, which is also the array returned.
                array.put(jo);
            }
        }
        return array;
    }
}
