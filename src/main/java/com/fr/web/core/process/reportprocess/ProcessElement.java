package com.fr.web.core.process.reportprocess;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

import java.util.Date;

/**
 * What a process and a task share for the lists. PLACEHOLDER: filled by issue 5.
 */
public abstract class ProcessElement {

    protected long id = -1;
    protected String name;
    protected long creatorId = -1;
    protected Date createTime = new Date();

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public JSONObject createJSONObject() throws JSONException {
        throw new UnsupportedOperationException("issue 5");
    }
}
