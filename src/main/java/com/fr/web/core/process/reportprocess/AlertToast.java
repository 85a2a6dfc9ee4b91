package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.process.SystemToast;

import java.util.Date;

/** The toast of an alert: taskId holds the work item's id, processTaskId its task's id. */
public class AlertToast extends SystemToast {

    /**
     * Leaves every id at -1 and processed false.
     */
    public AlertToast() {
    }

    public AlertToast(long taskImplId, long processTaskId, long userId, String userName, String message,
                      String reportPath, Date deadLine, boolean processed) {
        super(taskImplId, processTaskId, userId, userName, message, reportPath, deadLine, processed);
    }

    /**
     * Built once when the class loads, from the column list shared with every toast kind.
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(AlertToast.class,
            new Table("FR_PROCESS_ALERT_TOAST"), columns(), 0);
}
