package com.fr.general;

import java.util.Objects;

/** Stand-in for the hosting platform's comparison helper. */
public class ComparatorUtils {

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
