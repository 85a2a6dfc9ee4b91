package com.fr.web.core;

import com.fr.json.JSONArray;

/** Stand-in for the hosting platform's report session: a report and the data the user filled. */
public class ReportSessionIDInfor {

    private final String bookPath;

    private final JSONArray data;

    /** The host opens a session on a report with the data the user filled. */
    public ReportSessionIDInfor(String bookPath, JSONArray data) {
        this.bookPath = bookPath;
        this.data = data;
    }

    public String getBookPath() {
        return bookPath;
    }

    public JSONArray parseResultBookToJsonArray() {
        return data;
    }
}
