package com.fr.web.core.process.reportprocess.register;

import com.fr.base.platform.msg.MessageHelper;

/** Makes the alert toasts known to the host's message center. */
public class AlertToastRegister {

    private static final AlertToastRegister INSTANCE = new AlertToastRegister();

    public static AlertToastRegister getInstance() {
        return INSTANCE;
    }

    public void registerMessages() {
        // Registers only the type name; the toasts themselves are stored through AlertToastDAO.
        MessageHelper.registerMessageType("process_alert");
    }
}
