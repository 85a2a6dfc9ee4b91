package com.fr.general;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the hosting platform's list type; its text is the elements joined by ",". */
public class FArray {

    private final List<Object> items = new ArrayList<Object>();

    public void simpleAdd(Object item) {
        items.add(item);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
