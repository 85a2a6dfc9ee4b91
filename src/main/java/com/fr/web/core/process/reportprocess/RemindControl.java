package com.fr.web.core.process.reportprocess;

/** A task's remind settings. PLACEHOLDER: filled by issue 7. */
public class RemindControl {

    public RemindControl(String json) throws Exception {
        throw new UnsupportedOperationException("issue 7");
    }

    public boolean isUseEmail() {
        throw new UnsupportedOperationException("issue 7");
    }

    public boolean isUseToast() {
        throw new UnsupportedOperationException("issue 7");
    }

    public String getEmail_to() {
        throw new UnsupportedOperationException("issue 7");
    }

    public String getEmail_title() {
        throw new UnsupportedOperationException("issue 7");
    }

    public String getEmail_context() {
        throw new UnsupportedOperationException("issue 7");
    }

    public String getToast_to() {
        throw new UnsupportedOperationException("issue 7");
    }

    public String getToast_context() {
        throw new UnsupportedOperationException("issue 7");
    }
}
