/*
 * Holds the storage for one toast kind, whose table mapper a subclass passes in; AlertToastDAO and
 * RemindToastDAO each pass their own. Saves, processed marks and lists all go through that single
 * mapper.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.base.platform.msg.MessageDataAccessObject;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.process.SystemToast;

import java.util.List;

/** Stores the toasts of one kind; the message center lists a user's unprocessed ones through it. */
public abstract class SystemToastDAO implements MessageDataAccessObject {

    private final ObjectTableMapper mapper;

    SystemToastDAO(ObjectTableMapper mapper) {
        this.mapper = mapper;
    }

    public long save(SystemToast toast) throws Exception {
        return mapper.saveOrUpdate(toast);
    }

    public void updateProcessed(long id) throws Exception {
        // Sets the processed column to true by id; nothing in this class sets it back to false.
        mapper.updateField(id, "processed", true);
    }

    public List findAll() throws Exception {
        return mapper.list(null, null, null, null, true);
    }

    public List listByFieldValue(String field, Object value) throws Exception {
        return mapper.list(new String[]{field}, new Object[]{value}, new int[]{0}, null, true);
    }

    /**
     * Returns a user's toasts still marked unprocessed, ordered by createTime ascending, so the
     * oldest come first.
     */
    public List listUnprocessed(long userId) throws Exception {
        return mapper.list(new String[]{"userId", "processed"}, new Object[]{userId, false}, new int[]{0, 0}, "createTime", true);
    }
}
