package com.fr.web.core.process.reportprocess;

import com.fr.base.platform.PlatformProvider;
import com.fr.web.core.A.SC;
import com.fr.web.core.process.reportprocess.dao.ProcessNodeDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The host's part in the tests: a fresh database, outbox and user directory; nodes, processes, tasks. */
public class TestHost {

    private static final AtomicInteger COUNT = new AtomicInteger();

    /**
     * The two differ only in the first character. Tests use REPORT for first nodes and REVIEW for
     * later ones.
     */
    public static final String REPORT = "11111111111";
    public static final String REVIEW = "01111111111";

    /** A fresh in-memory database and outbox, an empty directory and cache; returns the outbox. */
    public static File reset() throws Exception {
        // A new database name on every call, so each test starts with empty tables.
        System.setProperty("process.db.url", "jdbc:hsqldb:mem:test" + COUNT.incrementAndGet());
        File outbox = Files.createTempDirectory("outbox").toFile();
        System.setProperty("process.mail.outbox", outbox.getPath());
        // ProcessManager state is static and would otherwise leak from one test into the next.
        ProcessManager.REPORT_PROCESS_TABLE.clear();
        ProcessManager.cacheTask = true;
        ProcessManager.initialized = false;
        PlatformProvider.getInstance().clear();
        SC.j = null;
        SC.k = null;
        return outbox;
    }

    /** Adds users with ids 1, 2, ... named as given, real name upper case, mail name@example.com. */
    public static void users(String... names) {
        for (int i = 0; i < names.length; i++) {
            PlatformProvider.getInstance().addUser(i + 1, names[i], names[i].toUpperCase(), names[i] + "@example.com");
        }
    }

    /** An operator string: text, kind (0 users, 1 roles), type (1 current, 3 data source), keys. */
    public static String op(int kind, int type, String... keys) {
        // The text before ":" is the keys joined by ",", and the rest is joined by "##". For
        // example, op(0, 1, "alice", "bob") gives "alice,bob:0##1##alice##bob".
        return String.join(",", keys) + ":" + kind + "##" + type + "##" + String.join("##", keys);
    }

    public static String control(String reportPath, String operator) {
        return "{\"reportPath\":\"" + reportPath + "\",\"operator\":\"" + operator
                + "\",\"parameters\":[{\"name\":\"__cutpage__\",\"value\":\"v\"}]}";
    }

    public static ProcessNode node(String authority, boolean needAllComplete, String... controls) throws Exception {
        return node(authority, needAllComplete, null, false, controls);
    }

    public static ProcessNode node(String authority, boolean needAllComplete, String alertControl,
                                   boolean needOfflineReport, String... controls) throws Exception {
        // The controls are joined into one JSON array.
        ProcessNode node = new ProcessNode("node", authority, "[" + String.join(",", controls) + "]",
                alertControl, needAllComplete, needOfflineReport);
        // Saved here, so the node has an id before process reads it.
        ProcessNodeDAO.getInstance().saveOrUpdate(node);
        return node;
    }

    public static ReportProcess process(String name, long creatorId, ProcessNode... nodes) throws Exception {
        long[] ids = new long[nodes.length];
        // Node ids in argument order, so the first node is node index 0.
        for (int i = 0; i < nodes.length; i++) {
            ids[i] = nodes[i].getId();
        }
        ReportProcess process = new ReportProcess(name, creatorId, ids);
        ReportProcessDAO.getInstance().saveOrUpdate(process);
        return process;
    }

    public static ProcessTask task(String name, long creatorId, ReportProcess process) throws Exception {
        ProcessTask task = new ProcessTask(name, creatorId, process.getId());
        ProcessTaskDAO.getInstance().saveOrUpdate(task);
        return task;
    }

    /** Issues the task at once, as the host does with empty start and onlyOnce. */
    public static void issueNow(ProcessTask task) {
        ProcessManager.issue("{\"startTime\":\"\",\"onlyOnce\":true}", task);
    }
}
