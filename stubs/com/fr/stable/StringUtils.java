package com.fr.stable;

/** Stand-in for the hosting platform's string helper; commons-lang3 does the work. */
public class StringUtils {

    public static boolean isEmpty(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isEmpty(cs);
    }
}
