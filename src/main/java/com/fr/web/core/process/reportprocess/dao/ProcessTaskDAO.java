/*
 * Reads, writes and deletes process tasks through ProcessTask's table mapper, held in one shared
 * instance. ProcessTaskImplDAO calls findByID here to attach the owning task to each work item it
 * loads.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.process.reportprocess.ProcessTask;

import java.util.List;

/** Stores the tasks. */
public class ProcessTaskDAO {

    private static final ProcessTaskDAO INSTANCE = new ProcessTaskDAO();

    private static final ObjectTableMapper MAPPER = ProcessTask.TABLE_MAPPER;

    public static ProcessTaskDAO getInstance() {
        return INSTANCE;
    }

    public ProcessTask findByID(long id) throws Exception {
        return (ProcessTask) MAPPER.findByID(id);
    }

    public long saveOrUpdate(ProcessTask task) throws Exception {
        return MAPPER.saveOrUpdate(task);
    }

    public void deleteByID(long id) throws Exception {
        MAPPER.deleteByID(id);
    }

    /**
     * Judge 0 is the same per-field test that StashDataDAO names EQUALS, so this lists the tasks
     * whose field matches the value, with no sort field and in ascending order.
     */
    public List<ProcessTask> listByFieldValue(String field, Object value) throws Exception {
        return listByFieldsAndSort(new String[]{field}, new Object[]{value}, new int[]{0}, null, true);
    }

    public List<ProcessTask> listByFieldsAndSort(String[] fields, Object[] values, int[] judges, String sortBy, boolean asc) throws Exception {
        return MAPPER.list(fields, values, judges, sortBy, asc);
    }
}
