package com.fr.web.core;

import com.fr.json.JSONArray;

/** Stand-in for the hosting platform's report session. PLACEHOLDER: filled by issue 8. */
public class ReportSessionIDInfor {

    /** The host opens a session on a report with the data the user filled. */
    public ReportSessionIDInfor(String bookPath, JSONArray data) {
    }

    public String getBookPath() {
        throw new UnsupportedOperationException("issue 8");
    }

    public JSONArray parseResultBookToJsonArray() {
        throw new UnsupportedOperationException("issue 8");
    }
}
