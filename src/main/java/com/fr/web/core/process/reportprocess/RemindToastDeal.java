package com.fr.web.core.process.reportprocess;

/** Saves remind toasts and marks them processed. PLACEHOLDER: filled by issue 7. */
public class RemindToastDeal {

    public void save(RemindToast toast) throws Exception {
        throw new UnsupportedOperationException("issue 7");
    }

    public void updateProcessed(long toastId) throws Exception {
        throw new UnsupportedOperationException("issue 7");
    }
}
