package com.fr.base.platform.msg;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the hosting platform's message center. PLACEHOLDER: filled by issue 7. A kind is
 * listed once it is registered (registerMessageType, called by the registers) and has a DAO.
 */
public class MessageHelper {

    public static void registerMessageDataAccessObject(String kind, MessageDataAccessObject dao) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void registerMessageType(String kind) {
        throw new UnsupportedOperationException("issue 7");
    }

    /** The host's part: a user's unprocessed messages, by known kind. */
    public static Map<String, List> listUnprocessed(long userId) throws Exception {
        throw new UnsupportedOperationException("issue 7");
    }
}
