/*
 * Replaces a user's stashed data for one work item and report by deleting every matching row
 * before each save.
 */
package com.fr.web.core.process.reportprocess.dao;

import java.util.List;

/** Stores stashed report data: one row per user, work item and report. */
public class StashDataDAO {

    private static final StashDataDAO INSTANCE = new StashDataDAO();

    private static final String[] KEY = new String[]{"userId", "taskImplId", "bookPath"};

    private static final int[] EQUALS = new int[]{0, 0, 0};

    public static StashDataDAO getInstance() {
        return INSTANCE;
    }

    /**
     * Deleting first makes repeated saves replace the old row rather than pile up rows; the delete
     * and the insert are two separate mapper calls.
     */
    public void saveOrUpdate(long userId, long taskImplId, String bookPath, String json) throws Exception {
        delete(userId, taskImplId, bookPath);
        StashData.TABLE_MAPPER.saveOrUpdate(new StashData(userId, taskImplId, bookPath, json));
    }

    public void delete(long userId, long taskImplId, String bookPath) throws Exception {
        // KEY and EQUALS pair each of the three key columns with judge 0, so only rows that match
        // all three values are found, and each one found is deleted, duplicates included.
        List<StashData> rows = StashData.TABLE_MAPPER.list(KEY, new Object[]{userId, taskImplId, bookPath}, EQUALS, null, true);
        for (StashData row : rows) {
            StashData.TABLE_MAPPER.deleteByID(row.id);
        }
    }
}
