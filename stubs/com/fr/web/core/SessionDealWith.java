package com.fr.web.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the hosting platform's report sessions: keeps the sessions the host opens. */
public class SessionDealWith {

    private static final AtomicLong COUNT = new AtomicLong();

    private static final Map<String, ReportSessionIDInfor> SESSIONS = new ConcurrentHashMap<String, ReportSessionIDInfor>();

    /** The host's part: keeps an opened session; returns its id. */
    public static String addSessionIDInfor(ReportSessionIDInfor info) {
        String id = String.valueOf(COUNT.incrementAndGet());
        SESSIONS.put(id, info);
        return id;
    }

    /** The session of that id, or null. */
    public static Object getSessionIDInfor(String sessionId) {
        return SESSIONS.get(sessionId);
    }
}
