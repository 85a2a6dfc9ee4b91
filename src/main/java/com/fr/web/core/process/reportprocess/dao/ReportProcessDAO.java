/*
 * Finds, saves and lists processes through ReportProcess's table mapper, held in one shared
 * instance.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.process.reportprocess.ReportProcess;

import java.util.List;

/** Stores the processes. */
public class ReportProcessDAO {

    private static final ReportProcessDAO INSTANCE = new ReportProcessDAO();

    private static final ObjectTableMapper MAPPER = ReportProcess.TABLE_MAPPER;

    public static ReportProcessDAO getInstance() {
        return INSTANCE;
    }

    public ReportProcess findByID(long id) throws Exception {
        return (ReportProcess) MAPPER.findByID(id);
    }

    /**
     * Returns the id the mapper reports for the saved process.
     */
    public long saveOrUpdate(ReportProcess process) throws Exception {
        return MAPPER.saveOrUpdate(process);
    }

    /**
     * fields, values and judges are parallel arrays, one entry per condition, and sortBy and asc
     * set the order of the result.
     */
    public List<ReportProcess> listByFieldsAndSort(String[] fields, Object[] values, int[] judges, String sortBy, boolean asc) throws Exception {
        return MAPPER.list(fields, values, judges, sortBy, asc);
    }
}
