package com.fr.web.core.process.reportprocess.register;

import com.fr.base.platform.msg.MessageHelper;

/** Makes the remind toasts known to the host's message center. */
public class RemindToastRegister {

    private static final RemindToastRegister INSTANCE = new RemindToastRegister();

    public static RemindToastRegister getInstance() {
        return INSTANCE;
    }

    public void registerMessages() {
        // Registers only the type name; the toasts themselves are stored through RemindToastDAO.
        MessageHelper.registerMessageType("process_remind");
    }
}
