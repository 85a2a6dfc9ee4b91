package com.fr.web.core.process;

import com.fr.base.platform.PlatformProvider;

/** Users, departments and ids of the workflow. PLACEHOLDER: filled by issue 4. */
public class ProcessUtils {

    public static PlatformProvider P() {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getUserName(long userId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getUserName(long userId, boolean realName) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getUserNameById(long userId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getUserNameText(String key, boolean realName) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static long getUserIdFromStr(String s) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static long getIdFromStr(String s) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getUserEmail(long userId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getUserDepartmentName(long userId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static long[] getUserDepartmentIds(long userId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static boolean invalidUser(long userId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static long[] unique(long[] ids) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static long getTreatedTaskId(long taskId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
