package com.fr.web.core.process.reportprocess.dao;

import com.fr.base.platform.msg.MessageDataAccessObject;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.process.reportprocess.RemindToast;

import java.util.List;

/** Stores the remind toasts; the message center lists a user's unprocessed ones through it. */
public class RemindToastDAO implements MessageDataAccessObject {

    private static final RemindToastDAO INSTANCE = new RemindToastDAO();

    private static final ObjectTableMapper MAPPER = RemindToast.TABLE_MAPPER;

    public static RemindToastDAO getInstance() {
        return INSTANCE;
    }

    public long save(RemindToast toast) throws Exception {
        return MAPPER.saveOrUpdate(toast);
    }

    public void updateProcessed(long id) throws Exception {
        MAPPER.updateField(id, "processed", true);
    }

    public List findAll() throws Exception {
        return MAPPER.list(null, null, null, null, true);
    }

    public List listByFieldValue(String field, Object value) throws Exception {
        return MAPPER.list(new String[]{field}, new Object[]{value}, new int[]{0}, null, true);
    }

    public List listUnprocessed(long userId) throws Exception {
        return MAPPER.list(new String[]{"userId", "processed"}, new Object[]{userId, false}, new int[]{0, 0}, "createTime", true);
    }
}
