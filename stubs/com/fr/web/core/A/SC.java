package com.fr.web.core.A;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the hosting platform's holder of the request being served: the host's web layer
 * sets {@code j} (the request) and {@code k} (its response) while it serves one.
 */
public class SC {

    public static HttpServletRequest j;

    public static HttpServletResponse k;
}
