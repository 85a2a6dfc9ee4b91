/*
 * A thin front to the AlertToastDAO singleton: each call either saves a toast or marks one
 * processed by its id.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.web.core.process.reportprocess.dao.AlertToastDAO;

/** Saves alert toasts and marks them processed. */
public class AlertToastDeal {

    public void save(AlertToast toast) throws Exception {
        AlertToastDAO.getInstance().save(toast);
    }

    /**
     * Takes the toast's own id, not its item's.
     */
    public void updateProcessed(long toastId) throws Exception {
        AlertToastDAO.getInstance().updateProcessed(toastId);
    }
}
