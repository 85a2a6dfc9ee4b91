package com.fr.web.core.process.reportprocess;

import com.fr.json.JSONObject;

/** Issues a task on its schedule. PLACEHOLDER: filled by issue 5. */
public class IssueControl {

    public IssueControl(JSONObject settings) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public void issueTask(ProcessTask task) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }
}
