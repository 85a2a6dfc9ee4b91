package com.fr.web.core.utils;

import javax.servlet.http.HttpServletResponse;

/** Stand-in for the hosting platform's export headers. PLACEHOLDER: filled by issue 8. */
public class ExportUtils {

    public static void setZipContext(HttpServletResponse response, String fileName, boolean attachment) {
        throw new UnsupportedOperationException("issue 8");
    }
}
