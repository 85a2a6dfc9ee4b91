package com.fr.web.core.process.reportprocess;

/** A node's alert settings. PLACEHOLDER: filled by issue 7. */
public class AlertControl {

    public AlertControl(String json) throws Exception {
        throw new UnsupportedOperationException("issue 7");
    }

    public boolean isValid() {
        throw new UnsupportedOperationException("issue 7");
    }

    public long getTimeMil() {
        throw new UnsupportedOperationException("issue 7");
    }

    public boolean isEmail() {
        throw new UnsupportedOperationException("issue 7");
    }

    public boolean isToast() {
        throw new UnsupportedOperationException("issue 7");
    }

    public boolean isAll() {
        throw new UnsupportedOperationException("issue 7");
    }

    public String getTimeString() {
        throw new UnsupportedOperationException("issue 7");
    }
}
