/*
 * Reads and writes work items through ProcessTaskImpl's table mapper, as one shared instance.
 * Every read path, findByID and the list methods alike, passes its result through withTask, which
 * loads the owning ProcessTask and sets it on each item. Callers therefore get items with their
 * task attached. Writes store the item alone, and the update methods change one named column by
 * id.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.ProcessTaskImpl;

import java.util.List;

/** Stores the work items; each one it loads gets its task set. */
public class ProcessTaskImplDAO {

    private static final ProcessTaskImplDAO INSTANCE = new ProcessTaskImplDAO();

    private static final ObjectTableMapper MAPPER = ProcessTaskImpl.TABLE_MAPPER;

    public static ProcessTaskImplDAO getInstance() {
        return INSTANCE;
    }

    /**
     * A null item comes back untouched. Otherwise the stored taskId is first reduced with
     * ProcessUtils.getTreatedTaskId before the lookup: the tests show 10000007 giving 10, while 12
     * stays 12.
     */
    private ProcessTaskImpl withTask(ProcessTaskImpl impl) throws Exception {
        if (impl != null) {
            impl.setTask(ProcessTaskDAO.getInstance().findByID(ProcessUtils.getTreatedTaskId(impl.getTaskId())));
        }
        return impl;
    }

    /**
     * Sets the task on each item in place and returns the same list.
     */
    private List<ProcessTaskImpl> withTask(List<ProcessTaskImpl> list) throws Exception {
        for (ProcessTaskImpl impl : list) {
            withTask(impl);
        }
        return list;
    }

    public ProcessTaskImpl findByID(long id) throws Exception {
        return withTask((ProcessTaskImpl) MAPPER.findByID(id));
    }

    public void saveOrUpdate(ProcessTaskImpl impl) throws Exception {
        MAPPER.saveOrUpdate(impl);
    }

    public void update(ProcessTaskImpl impl) throws Exception {
        MAPPER.update(impl);
    }

    public void delete(ProcessTaskImpl impl) throws Exception {
        MAPPER.deleteByID(impl.getId());
    }

    public void deleteByID(long id) throws Exception {
        MAPPER.deleteByID(id);
    }

    /**
     * Unlike ProcessTaskDAO.listByFieldValue, which always passes judge 0, this lets the caller
     * choose the judge.
     */
    public List<ProcessTaskImpl> listByFieldValue(String field, Object value, int judge) throws Exception {
        return listByFieldsAndSort(new String[]{field}, new Object[]{value}, new int[]{judge}, null, true);
    }

    public List<ProcessTaskImpl> listByFieldsAndSort(String[] fields, Object[] values, int[] judges, String sortBy, boolean asc) throws Exception {
        return withTask(MAPPER.list(fields, values, judges, sortBy, asc));
    }

    /**
     * Passes null fields, values and judges, the same call shape that SystemToastDAO.findAll uses,
     * with only the sort chosen.
     */
    public List<ProcessTaskImpl> listAndSort(String sortBy, boolean asc) throws Exception {
        return listByFieldsAndSort(null, null, null, sortBy, asc);
    }

    public void updateState(long id, int state) throws Exception {
        MAPPER.updateField(id, "state", state);
    }

    public void updateAlerted(long id, boolean alerted) throws Exception {
        MAPPER.updateField(id, "alerted", alerted);
    }

    /**
     * This is the only updater that returns the mapper's boolean result.
     */
    public boolean updateNote(long id, String note) throws Exception {
        return MAPPER.updateField(id, "note", note);
    }

    public void updateSonTask(long id, String sonTaskId) throws Exception {
        MAPPER.updateField(id, "sonTaskId", sonTaskId);
    }
}
