/*
 * Binds the shared toast storage to the alert toast table mapper and exposes it as one eagerly
 * built instance, because the constructor is private.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.web.core.process.reportprocess.AlertToast;

/** Stores the alert toasts. */
public class AlertToastDAO extends SystemToastDAO {

    private static final AlertToastDAO INSTANCE = new AlertToastDAO();

    private AlertToastDAO() {
        super(AlertToast.TABLE_MAPPER);
    }

    public static AlertToastDAO getInstance() {
        return INSTANCE;
    }
}
