/*
 * Exercises the process DAOs and the manager's restart path against an HSQLDB database, after
 * setUp calls reset() and users("ann") before each test. Tests build a one-node process with the
 * TestHost helpers, save tasks and work items, then check filtering, sort order, updates, notes,
 * deletion, toast handling and reinitialisation. Short sleeps put a few milliseconds between
 * creation times, so time filters and time sorts have one expected order. The last test points the
 * DAOs at a file database, shuts it down and runs ProcessManager.init again to see which items and
 * schedules come back.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.web.core.process.reportprocess.AlertToast;
import com.fr.web.core.process.reportprocess.AlertToastDeal;
import com.fr.web.core.process.reportprocess.ProcessElement;
import com.fr.web.core.process.reportprocess.ProcessLog;
import com.fr.web.core.process.reportprocess.ProcessManager;
import com.fr.web.core.process.reportprocess.ProcessTask;
import com.fr.web.core.process.reportprocess.ProcessTaskImpl;
import com.fr.web.core.process.reportprocess.ReportProcess;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static com.fr.web.core.process.reportprocess.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** Persistence: tasks, work items and toasts stored, listed, changed, and resumed after a restart. */
class DaoTest {

    /**
     * Static DAO singletons shared by every test; setUp's reset() runs before each test.
     */
    private static final ProcessTaskImplDAO IMPLS = ProcessTaskImplDAO.getInstance();
    private static final ProcessTaskDAO TASKS = ProcessTaskDAO.getInstance();

    @BeforeEach
    void setUp() throws Exception {
        reset();
        users("ann");
    }

    /** A saved process of one node that ann reports alone. */
    private static ReportProcess flow() throws Exception {
        return process("p", 1, node(REPORT, true, control("a.cpt", op(0, 1, "ann"))));
    }

    /** A saved work item of that task, created a few ms after the previous one. */
    private static ProcessTaskImpl impl(ProcessTask task, int state, long sendTime) throws Exception {
        Thread.sleep(5);
        ProcessTaskImpl impl = new ProcessTaskImpl();
        impl.setTaskId(task.getId());
        impl.setState(state);
        impl.setSendTime(new Date(sendTime));
        IMPLS.saveOrUpdate(impl);
        return impl;
    }

    /**
     * Turns a listed result into ids: ProcessElement values give their own id, and every other
     * element is cast to ProcessTaskImpl, so any other type fails the cast.
     */
    private static List<Long> ids(List<?> list) {
        return list.stream().map(o -> o instanceof ProcessElement ? ((ProcessElement) o).getId()
                : ((ProcessTaskImpl) o).getId()).collect(Collectors.toList());
    }

    private static List<Long> ids(ProcessTaskImpl... impls) {
        return ids(List.of(impls));
    }

    @Test
    void listsByEachJudgeAndSortsBothWays() throws Exception {
        ReportProcess p = flow();
        ProcessTask a = task("a", 1, p);
        // The sleeps on both sides put `between` strictly after a's createTime and strictly before
        // b's, so judge 2 (on or after) finds only b and judge 4 (on or before) finds only a.
        Thread.sleep(5);
        Date between = new Date();
        Thread.sleep(5);
        ProcessTask b = task("b", 2, p);
        // Marks only b, so the issueOver=false lookup below returns a alone.
        b.makeIssueOver();
        String[] created = {"createTime"};
        assertEquals(List.of(b.getId()), ids(TASKS.listByFieldsAndSort(created, new Object[]{between}, new int[]{2}, null, true)));
        assertEquals(List.of(a.getId()), ids(TASKS.listByFieldsAndSort(created, new Object[]{between}, new int[]{4}, null, true)));
        assertEquals(List.of(b.getId()), ids(TASKS.listByFieldValue("creatorId", 2L)));
        assertEquals(List.of(a.getId()), ids(TASKS.listByFieldValue("issueOver", false)));
        assertEquals(List.of(b.getId(), a.getId()), ids(TASKS.listByFieldsAndSort(null, null, null, "createTime", false)));
        assertEquals(List.of(a.getId(), b.getId()), ids(TASKS.listByFieldsAndSort(null, null, null, "createTime", true)));

        // i1 is state 1 sent at 2000, i2 is state 4 sent at 1000, i3 is state 1 sent at 3000.
        ProcessTaskImpl i1 = impl(a, 1, 2000), i2 = impl(a, 4, 1000), i3 = impl(b, 1, 3000);
        // Judge 1 is "not equal": state not 4 keeps i1 and i3 in id order, and judge 0 keeps i2
        // alone.
        assertEquals(ids(i1, i3), ids(IMPLS.listByFieldValue("state", 4, 1)));
        assertEquals(ids(i2), ids(IMPLS.listByFieldValue("state", 4, 0)));
        // Both bounds on the same field, at least 2000 and at most 2000, leave exactly the item
        // sent at 2000, i1.
        assertEquals(ids(i1), ids(IMPLS.listByFieldsAndSort(new String[]{"sendTime", "sendTime"},
                new Object[]{new Date(2000), new Date(2000)}, new int[]{2, 4}, null, true)));
        // Ascending sendTime 1000, 2000, 3000 gives i2, i1, i3; descending reverses it.
        assertEquals(ids(i2, i1, i3), ids(IMPLS.listAndSort("sendTime", true)));
        assertEquals(ids(i3, i1, i2), ids(IMPLS.listAndSort("sendTime", false)));
        // not a stored field: database (id) order for a sort, an error for a filter
        assertEquals(ids(i1, i2, i3), ids(IMPLS.listAndSort("name", false)));
        assertThrows(IllegalArgumentException.class, () -> IMPLS.listByFieldValue("name", "x", 0));
    }

    @Test
    void itemIsLoadedWithItsTaskUpdatedNotedAndDeleted() throws Exception {
        ProcessTask task = task("t", 1, flow());
        long id = impl(task, 1, 1000).getId();
        // Loads the item with its task attached, which the next line checks through getTask().
        ProcessTaskImpl found = ProcessManager.getTask(id);
        assertEquals(task.getId(), found.getTask().getId());
        assertEquals(new Date(1000), found.getSendTime());

        found.setState(2);
        IMPLS.update(found);
        assertEquals(2, IMPLS.findByID(id).getState());
        // Writes the state straight to the row while `found` still holds 2.
        IMPLS.updateState(id, 3);
        assertTrue(found.addNote(0, "ann", "hi"));
        // The reload shows state 3 as well as the note, so addNote on the stale `found` did not
        // write its older state back.
        ProcessTaskImpl again = IMPLS.findByID(id);
        assertEquals(3, again.getState());
        assertTrue(again.getNote().contains("\"hi\""));

        IMPLS.delete(again);
        assertNull(IMPLS.findByID(id));
        // With the row deleted, adding a note reports false.
        assertFalse(again.addNote(0, "ann", "no row"));
        IMPLS.saveOrUpdate(again); // a saved id whose row is gone is inserted again
        assertEquals(id, IMPLS.findByID(id).getId());
    }

    @Test
    void clearingAnItemMarksItsToastsProcessed() throws Exception {
        ProcessTask task = task("t", 1, flow());
        ProcessTaskImpl gone = impl(task, 1, 1000), kept = impl(task, 1, 1000);
        new AlertToastDeal().save(new AlertToast(gone.getId(), task.getId(), 1, "ann", "m", "a.cpt", null, false));
        new AlertToastDeal().save(new AlertToast(kept.getId(), task.getId(), 1, "ann", "m", "a.cpt", null, false));
        // Deletes the item's row; its toast stays stored but drops out of ann's unprocessed list,
        // while kept's toast is unchanged.
        gone.clear();
        assertNull(IMPLS.findByID(gone.getId()));
        List<?> open = AlertToastDAO.getInstance().listUnprocessed(1);
        assertEquals(1, open.size());
        assertEquals(kept.getId(), ((AlertToast) open.get(0)).getTaskImplId());
        assertEquals(2, AlertToastDAO.getInstance().findAll().size());
        // Saving a log returns a positive id.
        assertTrue(ProcessLogDAO.getInstance().save(new ProcessLog("ann", "p", "t", "log")) > 0);
    }

    /**
     * Items of a repeated issue appear asynchronously, so this polls up to 100 times at 50 ms,
     * about five seconds, then asserts the exact count.
     */
    private static void awaitImpls(ProcessTask task, int count) throws Exception {
        for (int i = 0; i < 100 && IMPLS.listByFieldValue("taskId", task.getId(), 0).size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, IMPLS.listByFieldValue("taskId", task.getId(), 0).size());
    }

    @Test
    void restartOnAFileDatabaseResumesOpenItemsAndTasks() throws Exception {
        // A file database keeps its rows across the SHUTDOWN below, unlike the default in-memory
        // one.
        String url = "jdbc:hsqldb:file:" + Files.createTempDirectory("db") + "/process";
        System.setProperty("process.db.url", url);
        ReportProcess p = flow();
        ProcessTask once = task("once", 1, p), done = task("done", 1, p), repeated = task("repeated", 1, p);
        issueNow(once);
        issueNow(done);
        // A start time in the past with onlyOnce false makes a repeating issue whose first item
        // arrives soon.
        ProcessManager.issue("{\"startTime\":\"2000-01-01 00:00\",\"onlyOnce\":false}", repeated);
        long open = IMPLS.listByFieldValue("taskId", once.getId(), 0).get(0).getId();
        long closed = IMPLS.listByFieldValue("taskId", done.getId(), 0).get(0).getId();
        // State 4 closes this item, and the restart check expects it to stay out of the process
        // table.
        IMPLS.updateState(closed, 4);
        awaitImpls(repeated, 1);

        try (Connection conn = DriverManager.getConnection(url, "SA", "")) {
            conn.createStatement().execute("SHUTDOWN"); // the next connection reads the files again
        }
        // Emptying the in-memory table and the initialized flag makes init() rebuild both from the
        // database.
        ProcessManager.REPORT_PROCESS_TABLE.clear();
        ProcessManager.initialized = false;
        ProcessManager.init();
        assertTrue(ProcessManager.REPORT_PROCESS_TABLE.containsKey(open));
        assertFalse(ProcessManager.REPORT_PROCESS_TABLE.containsKey(closed));
        awaitImpls(repeated, 2); // not issued over: its repeated issue was scheduled again
    }
}
