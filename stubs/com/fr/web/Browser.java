package com.fr.web;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the hosting platform's browser detection. PLACEHOLDER: filled by issue 8. */
public class Browser {

    public static Browser resolve(HttpServletRequest request) {
        throw new UnsupportedOperationException("issue 8");
    }

    public String getEncodedFileName4Download(String fileName) {
        throw new UnsupportedOperationException("issue 8");
    }
}
