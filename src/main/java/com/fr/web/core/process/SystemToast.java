/*
 * Base of the platform's toast rows: a subclass passes columns() to its own ObjectTableMapper, and
 * each mapper entry names the field of the same name, so renaming a field means renaming its entry
 * too. The full constructor fills every field except id and createTime; id keeps its -1 default
 * here, and createTime is left for setCreateTime. taskId holds the work item's id, which
 * getTaskImplId returns, while processTaskId holds the id of the task.
 */
package com.fr.web.core.process;

import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;

import java.sql.Types;
import java.util.Date;

/**
 * A message shown to a user in the platform, unprocessed until its item closes. taskId holds the
 * work item's (ProcessTaskImpl) id, processTaskId the id of its task.
 */
public abstract class SystemToast {

    /**
     * Each id field starts at -1 to mark it as not yet known.
     */
    protected long id = -1;
    protected long taskId = -1;
    protected long processTaskId = -1;
    protected long userId = -1;
    protected String userName;
    protected String message;
    protected String reportPath;
    protected Date deadLine;
    /**
     * A toast starts unprocessed unless the constructor is told otherwise.
     */
    protected boolean processed = false;
    protected Date createTime;

    protected SystemToast() {
    }

    protected SystemToast(long taskImplId, long processTaskId, long userId, String userName, String message,
                          String reportPath, Date deadLine, boolean processed) {
        this.taskId = taskImplId;
        this.processTaskId = processTaskId;
        this.userId = userId;
        this.userName = userName;
        this.message = message;
        this.reportPath = reportPath;
        this.deadLine = deadLine;
        this.processed = processed;
    }

    /** The columns of every kind's table. */
    protected static FieldColumnMapper[] columns() {
        // A new array is built on each call, so one subclass's mapper cannot change another's
        // columns.
        return new FieldColumnMapper[]{
                new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
                new CommonFieldColumnMapper("taskId", Types.BIGINT, new ColumnSize(8), false),
                new CommonFieldColumnMapper("processTaskId", Types.BIGINT, new ColumnSize(8), false),
                new CommonFieldColumnMapper("userId", Types.BIGINT, new ColumnSize(8), false),
                new CommonFieldColumnMapper("userName", Types.VARCHAR, new ColumnSize(255), true),
                new CommonFieldColumnMapper("message", Types.VARCHAR, new ColumnSize(1024), true),
                new CommonFieldColumnMapper("reportPath", Types.VARCHAR, new ColumnSize(1024), true),
                new CommonFieldColumnMapper("deadLine", Types.TIMESTAMP, new ColumnSize(10), true),
                new CommonFieldColumnMapper("processed", Types.BOOLEAN, new ColumnSize(1), false),
                new CommonFieldColumnMapper("createTime", Types.TIMESTAMP, new ColumnSize(10), true)
        };
    }

    public long getId() {
        return id;
    }

    public long getTaskImplId() {
        return taskId;
    }

    /**
     * This setter is the only place createTime is set; neither constructor touches it.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
