package com.fr.stable.web;

/** Stand-in for the hosting platform's servlet life-cycle listener; override what you need. */
public class ServletContextAdapter {

    public void onServletStop() {
    }
}
