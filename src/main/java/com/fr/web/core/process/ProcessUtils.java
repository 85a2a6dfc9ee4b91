package com.fr.web.core.process;

import com.fr.base.platform.PlatformProvider;
import com.fr.report.utils.ReportDelimiter;
import com.fr.stable.ArrayUtils;

/** Users, departments and ids of the workflow. */
public class ProcessUtils {

    /**
     * This id is answered as "admin" without any user lookup.
     */
    public static final long ADMIN_ID = -999;
    private static final String ADMIN = "admin";
    /** Between the task id and the first user id in a treated task id. */
    private static final String TASK_MARKER = "00000";

    public static PlatformProvider getPlatformProvider() {
        return PlatformProvider.getInstance();
    }

    /** The display (real) name; "" for an unknown user. */
    public static String getUserName(long userId) {
        return getUserName(userId, true);
    }

    /** The real name when realName, else the login name; "" for an unknown user. */
    public static String getUserName(long userId, boolean realName) {
        if (userId == ADMIN_ID) {
            return ADMIN;
        }
        PlatformProvider.User user = getPlatformProvider().getUser(userId);
        if (user == null) {
            return "";
        }
        return realName ? user.realName : user.name;
    }

    /** The login name (the user key); "admin" for -999, "" for an unknown user. */
    public static String getUserNameById(long userId) {
        return getUserName(userId, false);
    }

    /** Display text of a user key or a role key ("1_id" company, "2_id" custom role); else the key. */
    public static String getUserNameText(String key, boolean realName) {
        PlatformProvider.User user = getPlatformProvider().getUserByName(key);
        if (user != null) {
            return realName ? user.realName : user.name;
        }
        // A key that is not a login name but holds the role delimiter is split into kind and id; a
        // non-numeric part throws NumberFormatException.
        if (ReportDelimiter.containsRoleDelimiter(key)) {
            String[] parts = key.split(ReportDelimiter.getDelimiter());
            String name = getPlatformProvider().getRoleName(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
            if (name != null) {
                return name;
            }
        }
        return key;
    }

    /** The id in a digits-only string, else the id of the user of that login name, else -1. */
    public static long getUserIdFromStr(String s) {
        // An all-digit string is always read as an id, even if some login name is all digits.
        // Digits beyond the long range throw NumberFormatException. A null string goes to the name
        // lookup.
        if (s != null && s.matches("\\d+")) {
            return Long.parseLong(s);
        }
        PlatformProvider.User user = getPlatformProvider().getUserByName(s);
        return user == null ? -1 : user.id;
    }

    /** The node id of a process's node entry (the id as digits); -1 for "" or junk. */
    public static long getIdFromStr(String s) {
        // A null string throws NullPointerException, which is caught here like junk, so it also
        // gives -1.
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** null when the user or the mail is missing. */
    public static String getUserEmail(long userId) {
        PlatformProvider.User user = getPlatformProvider().getUser(userId);
        return user == null ? null : user.email;
    }

    /** The user's department names joined by ","; "" when none. */
    public static String getUserDepartmentName(long userId) {
        StringBuilder sb = new StringBuilder();
        for (long id : getUserDepartmentIds(userId)) {
            sb.append(sb.length() > 0 ? "," : "").append(getPlatformProvider().getDepartmentName(id));
        }
        return sb.toString();
    }

    public static long[] getUserDepartmentIds(long userId) {
        return getPlatformProvider().getDepartmentIds(userId);
    }

    public static boolean invalidUser(long userId) {
        return getPlatformProvider().getUser(userId) == null;
    }

    /** Keeps the first occurrence of each id, in order. */
    public static long[] unique(long[] ids) {
        // Quadratic, which is fine for the short id lists of a node. For example, {3, 1, 3, 2, 1}
        // gives {3, 1, 2}.
        long[] result = new long[0];
        for (long id : ids) {
            if (!ArrayUtils.contains(result, id)) {
                result = ArrayUtils.addAll(result, id);
            }
        }
        return result;
    }

    /**
     * The task id of an impl's task id "<task id>00000<first user id>": the part before the last
     * marker followed by a non-zero digit; an id without the marker is itself.
     */
    public static long getTreatedTaskId(long taskId) {
        String s = String.valueOf(taskId);
        // Scans from the right, so the last marker wins, and i > 0 keeps at least one digit of
        // task id. Requiring a non-zero digit after the marker splits a longer zero run at its
        // end. For example, task 1200 and user 7 give "1200000007", which yields 1200; "12000007"
        // yields 12.
        for (int i = s.length() - TASK_MARKER.length() - 1; i > 0; i--) {
            if (s.startsWith(TASK_MARKER, i) && s.charAt(i + TASK_MARKER.length()) != '0') {
                return Long.parseLong(s.substring(0, i));
            }
        }
        return taskId;
    }
}
