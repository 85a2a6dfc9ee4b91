/*
 * Maps one stashed row to the FR_PROCESS_STASH_DATA table: the owning user, the work item, the
 * report path and the stashed data text. StashDataDAO builds rows through the package constructor
 * and reads the id field directly when it deletes them.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;

import java.sql.Types;

/** The report data a user stashed on a work item: one row per user, item and report. */
public class StashData {

    /**
     * Package-visible so StashDataDAO can delete rows by id. A row built in memory keeps -1 until
     * it is saved.
     */
    long id = -1;
    private long userId;
    private long taskImplId;
    private String bookPath;
    private String data;

    public StashData() {
    }

    StashData(long userId, long taskImplId, String bookPath, String data) {
        this.userId = userId;
        this.taskImplId = taskImplId;
        this.bookPath = bookPath;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /**
     * data is a LONGVARCHAR column sized 102400 and bookPath a VARCHAR of 1024; both ids are
     * BIGINT, and id is the primary key.
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(StashData.class,
            new Table("FR_PROCESS_STASH_DATA"), new FieldColumnMapper[]{
            new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
            new CommonFieldColumnMapper("userId", Types.BIGINT, new ColumnSize(8), false),
            new CommonFieldColumnMapper("taskImplId", Types.BIGINT, new ColumnSize(8), false),
            new CommonFieldColumnMapper("bookPath", Types.VARCHAR, new ColumnSize(1024), true),
            new CommonFieldColumnMapper("data", Types.LONGVARCHAR, new ColumnSize(102400), true)
    }, 0);
}
