/*
 * Binds the shared toast storage to the remind toast table mapper as one eagerly built instance,
 * which RemindToastDeal calls for saves and processed marks.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.web.core.process.reportprocess.RemindToast;

/** Stores the remind toasts. */
public class RemindToastDAO extends SystemToastDAO {

    private static final RemindToastDAO INSTANCE = new RemindToastDAO();

    private RemindToastDAO() {
        super(RemindToast.TABLE_MAPPER);
    }

    public static RemindToastDAO getInstance() {
        return INSTANCE;
    }
}
