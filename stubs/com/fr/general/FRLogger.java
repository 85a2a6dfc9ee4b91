package com.fr.general;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the hosting platform's logger: writes through java.util.logging, and its record
 * manager keeps the error records that the platform would show in its error list.
 */
public class FRLogger {

    private static final FRLogger INSTANCE = new FRLogger();

    private final Logger logger = Logger.getLogger("com.fr.process");

    private final RecordManager recordManager = new RecordManager();

    public static FRLogger getLogger() {
        return INSTANCE;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public RecordManager getRecordManager() {
        return recordManager;
    }

    /** Keeps each recorded error as "title|type|message". */
    public static class RecordManager {

        private final List<String> records = new ArrayList<String>();

        public synchronized void recordErrorInfo(String title, short type, Object detail, String message, Object extra) {
            records.add(title + "|" + type + "|" + message);
        }

        public synchronized List<String> getRecords() {
            return new ArrayList<String>(records);
        }
    }
}
