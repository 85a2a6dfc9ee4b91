/*
 * One row of FR_PROCESS_LOG, recording a user's action on a named process and task; TABLE_MAPPER
 * maps each field to the column of the same name.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;

import java.sql.Types;
import java.util.Date;

/** One entry of the process log. */
public class ProcessLog {

    /**
     * Stays -1 until an id is assigned; it is the table's primary key.
     */
    private long id = -1;
    private String userName;
    private String processName;
    private String taskName;
    private String log;
    /**
     * Set to the construction time by both constructors.
     */
    private Date time = new Date();

    public ProcessLog() {
    }

    /**
     * Leaves id at -1 and time at now; only the four texts are given.
     */
    public ProcessLog(String userName, String processName, String taskName, String log) {
        this.userName = userName;
        this.processName = processName;
        this.taskName = taskName;
        this.log = log;
    }

    public String getLog() {
        return log;
    }

    /**
     * The column widths are 255 for each of the three names and 2048 for the log text.
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(ProcessLog.class,
            new Table("FR_PROCESS_LOG"), new FieldColumnMapper[]{
            new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
            new CommonFieldColumnMapper("userName", Types.VARCHAR, new ColumnSize(255), true),
            new CommonFieldColumnMapper("processName", Types.VARCHAR, new ColumnSize(255), true),
            new CommonFieldColumnMapper("taskName", Types.VARCHAR, new ColumnSize(255), true),
            new CommonFieldColumnMapper("log", Types.VARCHAR, new ColumnSize(2048), true),
            new CommonFieldColumnMapper("time", Types.TIMESTAMP, new ColumnSize(10), true)
    }, 0);
}
