package com.fr.web.core.process.reportprocess.register;

/** Makes the alert toasts known to the host's message center. PLACEHOLDER: filled by issue 7. */
public class AlertToastRegister {

    private static final AlertToastRegister INSTANCE = new AlertToastRegister();

    public static AlertToastRegister getInstance() {
        return INSTANCE;
    }

    public void registerMessages() {
        throw new UnsupportedOperationException("issue 7");
    }
}
