package com.fr.web.core;

/** Stand-in for the hosting platform's report sessions. PLACEHOLDER: filled by issue 8. */
public class SessionDealWith {

    /** The host's part: keeps an opened session; returns its id. */
    public static String addSessionIDInfor(ReportSessionIDInfor info) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static Object getSessionIDInfor(String sessionId) {
        throw new UnsupportedOperationException("issue 8");
    }
}
