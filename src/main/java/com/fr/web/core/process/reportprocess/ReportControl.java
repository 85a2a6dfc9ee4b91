/*
 * Parses one report control from JSON and keeps the report path and the raw operator string. The
 * string becomes a ProcessOperator only when asked for, so each getOperator call parses it into a
 * fresh operator.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.web.core.process.reportprocess.operator.ProcessOperator;
import com.fr.web.core.process.reportprocess.operator.ProcessOperatorManager;

/**
 * One report control of a node: {"reportPath": "...", "operator": "<operator string>", "parameters": [...]}.
 */
public class ReportControl {

    private final String reportPath;
    private final String operator;

    public ReportControl(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public ReportControl(JSONObject jo) {
        this.reportPath = jo.optString("reportPath");
        // The key name comes from ProcessTaskImpl.OPERATOR, so this JSON and the work item's own
        // operator field use the same key.
        this.operator = jo.optString(ProcessTaskImpl.OPERATOR);
    }

    public String getReportPath() {
        return reportPath;
    }

    public ProcessOperator getOperator() {
        return ProcessOperatorManager.createOperator(operator);
    }

    /**
     * Parses the operator string again and checks whether userId is among the users its user and
     * role keys expand to.
     */
    public boolean isUnderTakeBy(long userId) {
        return getOperator().isUnderTakeBy(userId);
    }
}
