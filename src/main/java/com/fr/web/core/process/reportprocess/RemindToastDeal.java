/*
 * Forwards remind toast saves and processed marks to the shared RemindToastDAO instance, so both
 * calls write the same remind toast table.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.web.core.process.reportprocess.dao.RemindToastDAO;

/** Saves remind toasts and marks them processed. */
public class RemindToastDeal {

    public void save(RemindToast toast) throws Exception {
        RemindToastDAO.getInstance().save(toast);
    }

    public void updateProcessed(long toastId) throws Exception {
        RemindToastDAO.getInstance().updateProcessed(toastId);
    }
}
