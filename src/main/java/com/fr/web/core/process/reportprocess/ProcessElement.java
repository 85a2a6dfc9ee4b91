/*
 * Shared base of processes and tasks; createJSONObject turns the four shared fields into a list
 * row and adds the creator's name and departments.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.general.DateUtils;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.web.core.process.ProcessUtils;

import java.util.Date;

/**
 * What a process and a task share for the lists: id, name, creator and creation time.
 */
public abstract class ProcessElement {

    protected long id = -1;
    protected String name;
    protected long creatorId = -1;
    /**
     * Defaults to the construction time, so a new element's time is when it was built.
     */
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

    /**
     * Queries the user directory on every call.
     */
    public JSONObject createJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        jo.put("name", name);
        jo.put("creatorId", creatorId);
        // An unknown creator gets "", and -999 gets "admin".
        jo.put("creatorName", ProcessUtils.getUserName(creatorId));
        jo.put("department", ProcessUtils.getUserDepartmentName(creatorId));
        jo.put("createTime", DateUtils.getDate2Str("yyyy-MM-dd HH:mm", createTime));
        return jo;
    }
}
