package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.process.SystemToast;

import java.util.Date;

/** The toast of a remind: taskId holds the work item's id, processTaskId its task's id. */
public class RemindToast extends SystemToast {

    public RemindToast() {
    }

    public RemindToast(long taskImplId, long processTaskId, long userId, String userName, String message,
                      String reportPath, Date deadLine, boolean processed) {
        super(taskImplId, processTaskId, userId, userName, message, reportPath, deadLine, processed);
    }

    /**
     * Uses the shared toast columns but its own table, so remind toasts and alert toasts are
     * stored and listed apart.
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(RemindToast.class,
            new Table("FR_PROCESS_REMIND_TOAST"), columns(), 0);
}
