package com.fr.web.core.utils;

import javax.servlet.http.HttpServletResponse;

/** Stand-in for the hosting platform's export headers: a zip download of the given name. */
public class ExportUtils {

    public static void setZipContext(HttpServletResponse response, String fileName, boolean attachment) {
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition",
                (attachment ? "attachment" : "inline") + "; filename=\"" + fileName + ".zip\"");
    }
}
