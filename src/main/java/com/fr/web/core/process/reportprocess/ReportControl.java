package com.fr.web.core.process.reportprocess;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.web.core.process.reportprocess.operator.ProcessOperator;

/** One report control of a node. PLACEHOLDER: filled by issue 5. */
public class ReportControl {

    public ReportControl(String json) throws JSONException {
        throw new UnsupportedOperationException("issue 5");
    }

    public ReportControl(JSONObject jo) {
        throw new UnsupportedOperationException("issue 5");
    }

    public String getReportPath() {
        throw new UnsupportedOperationException("issue 5");
    }

    public ProcessOperator getOperator() {
        throw new UnsupportedOperationException("issue 5");
    }

    public boolean isUnderTakeBy(long userId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
