package com.fr.base;

import com.fr.general.FRLogger;

import java.io.File;

/**
 * Stand-in for the hosting platform's context: its logger and its environment, whose web report
 * folder is the setting {@code process.web.report.path} (default: report-process in the temp folder).
 */
public class FRContext {

    private static final Env ENV = new Env();

    public static FRLogger getLogger() {
        return FRLogger.getLogger();
    }

    public static Env getCurrentEnv() {
        return ENV;
    }

    public static class Env {

        public String getWebReportPath() {
            String path = System.getProperty("process.web.report.path",
                    new File(System.getProperty("java.io.tmpdir"), "report-process").getPath());
            new File(path).mkdirs();
            return path;
        }
    }
}
