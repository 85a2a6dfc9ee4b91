package com.fr.web;

import javax.servlet.http.HttpServletRequest;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Stand-in for the hosting platform's browser detection: gives the download name of a file. */
public class Browser {

    /**
     * The request is ignored here, unlike the platform's class, which detects the browser from it.
     */
    public static Browser resolve(HttpServletRequest request) {
        return new Browser();
    }

    /** The name URL-encoded in UTF-8, spaces as %20. */
    public String getEncodedFileName4Download(String fileName) {
        return URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
