package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.web.core.process.SystemToast;

import java.sql.Types;
import java.util.Date;

/** The toast of a remind: taskId holds the work item's id, processTaskId its task's id. */
public class RemindToast extends SystemToast {

    public RemindToast() {
    }

    public RemindToast(long taskImplId, long processTaskId, long userId, String userName, String message,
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

    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(RemindToast.class,
            new Table("FR_PROCESS_REMIND_TOAST"), new FieldColumnMapper[]{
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
    }, 0);
}
