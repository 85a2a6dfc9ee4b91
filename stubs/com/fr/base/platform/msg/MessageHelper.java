package com.fr.base.platform.msg;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the hosting platform's message center. A kind is listed once it is registered
 * (registerMessageType, called by the registers) and has a DAO.
 */
public class MessageHelper {

    private static final Map<String, MessageDataAccessObject> DAOS = new LinkedHashMap<String, MessageDataAccessObject>();

    private static final Set<String> KINDS = new LinkedHashSet<String>();

    public static synchronized void registerMessageDataAccessObject(String kind, MessageDataAccessObject dao) {
        DAOS.put(kind, dao);
    }

    public static synchronized void registerMessageType(String kind) {
        KINDS.add(kind);
    }

    /** The host's part: a user's unprocessed messages, by known kind. */
    public static synchronized Map<String, List> listUnprocessed(long userId) throws Exception {
        Map<String, List> result = new LinkedHashMap<String, List>();
        for (String kind : KINDS) {
            if (DAOS.containsKey(kind)) {
                result.put(kind, DAOS.get(kind).listUnprocessed(userId));
            }
        }
        return result;
    }
}
