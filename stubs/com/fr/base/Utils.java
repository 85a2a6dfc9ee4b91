package com.fr.base;

/** Stand-in for the hosting platform's general helper. */
public class Utils {

    public static String objectToString(Object o) {
        return o == null ? "" : o.toString();
    }
}
