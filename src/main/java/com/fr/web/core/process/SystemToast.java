package com.fr.web.core.process;

import java.util.Date;

/**
 * A message shown to a user in the platform, unprocessed until its item closes. taskId holds the
 * work item's (ProcessTaskImpl) id, processTaskId the id of its task.
 */
public abstract class SystemToast {

    protected long id = -1;
    protected long taskId = -1;
    protected long processTaskId = -1;
    protected long userId = -1;
    protected String userName;
    protected String message;
    protected String reportPath;
    protected Date deadLine;
    protected boolean processed = false;
    protected Date createTime;

    public long getId() {
        return id;
    }

    public long getTaskImplId() {
        return taskId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
