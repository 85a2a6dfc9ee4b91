package com.fr.web.core.process.reportprocess.operator;

import com.fr.base.platform.PlatformProvider;
import com.fr.report.utils.ReportDelimiter;
import com.fr.web.core.process.ProcessUtils;

/** Makes operators and expands keys to users. */
public class ProcessOperatorManager {

    /** Operator string "[text:]kind##type##id##id...". */
    public static ProcessOperator createOperator(String operator) {
        return new ProcessOperator(operator);
    }

    /** A user key: that user's id; a role key: the role's members; a digits-only string: that id. */
    public static long[] getAllUserId(String key) {
        // Digits are checked first, so "4" is always taken as user id 4, even if a user has that
        // name.
        if (key.matches("\\d+")) {
            return new long[]{Long.parseLong(key)};
        }
        if (getOperatorType(key) == ProcessOperator.KIND_ROLE) {
            // Part 0 is the role class (1 company, 2 custom) and part 1 is the role id.
            String[] parts = key.split(ReportDelimiter.getDelimiter());
            return ProcessUtils.getPlatformProvider().getRoleUserIds(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
        }
        PlatformProvider.User user = ProcessUtils.getPlatformProvider().getUserByName(key);
        // An unknown name gives an empty array, not an error.
        return user == null ? new long[0] : new long[]{user.id};
    }

    /** 0 for the key of a known user, 1 for a role key ("1_id" company, "2_id" custom), else -1. */
    public static int getOperatorType(String key) {
        // The role pattern is tested before the user lookup, so a user named like a role key
        // counts as a role.
        if (key.matches("[12]" + ReportDelimiter.getDelimiter() + "\\d+")) {
            return ProcessOperator.KIND_ROLE;
        }
        return ProcessUtils.getPlatformProvider().getUserByName(key) != null ? ProcessOperator.KIND_USER : -1;
    }
}
