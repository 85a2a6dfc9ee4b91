package com.fr.general;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the hosting platform's date helper. */
public class DateUtils {

    public static String getDate2Str(String format, Date date) {
        return new SimpleDateFormat(format).format(date);
    }
}
