package com.fr.report.utils;

/**
 * Stand-in for the hosting platform's delimiter of role keys: a role key is
 * {@code <type>_<roleId>} (type 1 company role, 2 custom role); a user key holds no "_".
 */
public class ReportDelimiter {

    private static final String DELIMITER = "_";

    public static String getDelimiter() {
        return DELIMITER;
    }

    public static String getUserAndRoleString(long type, long id) {
        return type + DELIMITER + id;
    }

    public static boolean containsRoleDelimiter(String key) {
        return key != null && key.contains(DELIMITER);
    }
}
