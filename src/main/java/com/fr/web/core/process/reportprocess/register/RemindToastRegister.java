package com.fr.web.core.process.reportprocess.register;

/** Makes the remind toasts known to the host's message center. PLACEHOLDER: filled by issue 7. */
public class RemindToastRegister {

    private static final RemindToastRegister INSTANCE = new RemindToastRegister();

    public static RemindToastRegister getInstance() {
        return INSTANCE;
    }

    public void registerMessages() {
        throw new UnsupportedOperationException("issue 7");
    }
}
