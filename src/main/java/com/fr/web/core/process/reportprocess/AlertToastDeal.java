package com.fr.web.core.process.reportprocess;

/** Saves alert toasts and marks them processed. PLACEHOLDER: filled by issue 7. */
public class AlertToastDeal {

    public void save(AlertToast toast) throws Exception {
        throw new UnsupportedOperationException("issue 7");
    }

    public void updateProcessed(long toastId) throws Exception {
        throw new UnsupportedOperationException("issue 7");
    }
}
