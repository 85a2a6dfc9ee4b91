package com.fr.web.core.process.reportprocess.dao;

import com.fr.web.core.process.reportprocess.ProcessLog;

/** Stores the process log. */
public class ProcessLogDAO {

    /**
     * Holds no state; every call goes straight to the ProcessLog table mapper.
     */
    private static final ProcessLogDAO INSTANCE = new ProcessLogDAO();

    public static ProcessLogDAO getInstance() {
        return INSTANCE;
    }

    /** Returns the new entry's id. */
    public long save(ProcessLog log) throws Exception {
        return ProcessLog.TABLE_MAPPER.saveOrUpdate(log);
    }
}
