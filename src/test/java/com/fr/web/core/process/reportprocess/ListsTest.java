/*
 * Checks ProcessManager's list and search queries over a fixed set built in setUp. The set has two
 * processes, plan and check, and three tasks: q1 mid-flow, x2 closed and x3 never issued. pause
 * separates each step, so creation and send times are strictly ordered, and the Dates it returns
 * fall between neighbouring steps. The Dates serve as bounds for the queries. col joins one field
 * of the returned rows with commas, so each expected order is compared as one string.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.platform.PlatformProvider;
import com.fr.json.JSONArray;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.fr.web.core.process.reportprocess.ProcessManager.getAllTask;
import static com.fr.web.core.process.reportprocess.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Lists over processes plan (alice's) and check (bob's) and tasks q1 on plan (alice
 * reported, bob not, carol and bob check), x2 on check (closed), x3 (not issued).
 */
public class ListsTest {

    /**
     * ADMIN is no registered user; the tests expect this id to see every item.
     */
    private static final long ALICE = 1, BOB = 2, CAROL = 3, DAVE = 4, ADMIN = -999;
    private static final String CT = "createTime";

    /** Item ids: bob's on q1 node 0, alice's entry at carol's, x2's closed one. */
    private String bobs, carols, closed;
    /**
     * Timestamps taken between setup steps, used as date bounds by the advanced and long searches.
     */
    private Date afterQ1, afterX2, beforeReport;

    @BeforeEach
    public void setUp() throws Exception {
        reset();
        users("alice", "bob", "carol", "dave");
        PlatformProvider pp = PlatformProvider.getInstance();
        // Alice is in Sales, bob and carol are in Audit, and dave has no department.
        pp.addDepartment(1, "Sales");
        pp.addDepartment(2, "Audit");
        pp.addUserToDepartment(ALICE, 1);
        pp.addUserToDepartment(BOB, 2);
        pp.addUserToDepartment(CAROL, 2);
        ReportProcess plan = process("plan", ALICE,
                node(REPORT, false, control("a.cpt", op(0, 1, "alice", "bob"))),
                node(REVIEW, true, control("b.cpt", op(0, 1, "carol", "bob"))));
        ReportProcess check = process("check", BOB, node(REPORT, true, control("c.cpt", op(0, 1, "carol"))),
                node(REVIEW, true, control("d.cpt", op(0, 1, "dave"))));
        ProcessTask q1 = task("q1", ALICE, plan);
        // A two-day deadline on q1, saved again since task already stored it.
        q1.setDeadLine(2, "d");
        ProcessTaskDAO.getInstance().saveOrUpdate(q1);
        afterQ1 = pause();
        ProcessTask x2 = task("x2", BOB, check);
        afterX2 = pause();
        task("x3", CAROL, check);
        issueNow(q1);
        // Bob's node-0 item id is taken before alice reports, while q1 is still on node 0.
        bobs = "" + item(BOB).getId();
        beforeReport = pause();
        // Node 0 does not need all, so alice's report creates carol's review item at once, while
        // bob's stays open.
        item(ALICE).taskReport(ALICE, "a.cpt", -1);
        carols = "" + item(CAROL).getId();
        pause();
        issueNow(x2);
        // x2 has one item after issue; carol reports it, then dave passes the last node, which
        // closes it.
        x2.getAllTaskImpl().get(0).taskReport(CAROL, "c.cpt", -1);
        ProcessTaskImpl last = item(DAVE);
        last.taskPass(DAVE, "d.cpt", -1);
        closed = "" + last.getId();
    }

    private static Date pause() throws InterruptedException {
        // Sleeping 10 ms on each side puts the returned Date strictly between the times of the
        // steps around it, even at millisecond resolution.
        Thread.sleep(10);
        Date now = new Date();
        Thread.sleep(10);
        return now;
    }

    private static ProcessTaskImpl item(long user) throws Exception {
        for (ProcessTaskImpl impl : ProcessTaskImplDAO.getInstance().listAndSort(null, true)) {
            // Returns the managed copy of the first open item the user undertakes, or null when
            // there is none.
            if (!impl.isClosed() && impl.isUnderTakeBy(user)) {
                return ProcessManager.getTask(impl.getId());
            }
        }
        return null;
    }

    /** The values of key in the rows, joined by ",". */
    private static String col(JSONArray rows, String key) throws Exception {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).getString(key));
        }
        return String.join(",", values);
    }

    private static String names(JSONArray rows) throws Exception {
        return col(rows, "name");
    }

    /** Item ids of the short getAllTaskImpl by send time. */
    private static String items(int type, long user, String word, boolean asc) throws Exception {
        return col(ProcessManager.getAllTaskImpl(type, user, word, "sendTime", asc), "id");
    }

    /** The same for the long getAllTaskImpl, with a send start and a deadline end. */
    private static String search(int type, long user, long creator, long sender, String word, Date sendStart,
                                 Date deadLineEnd, int state, int nodeResponsibleIdx, boolean asc) throws Exception {
        // The two other date bounds are always passed as null, and rows are sorted by sendTime.
        return col(ProcessManager.getAllTaskImpl(type, user, creator, sender, word, sendStart, null, null, deadLineEnd,
                state, nodeResponsibleIdx, "sendTime", asc), "id");
    }

    @Test
    public void listsWithABaseQuery() throws Exception {
        JSONArray processes = ProcessManager.getAllReportProcess(new BaseTaskQuery(CT, true, true, -1, BOB), null);
        // The test expects the caller's own process first, then the rest.
        assertEquals("check,plan", names(processes), "the caller's own first");
        // Only plan is locked: its task q1 is still open, while check's issued task x2 is closed.
        assertEquals("false,true", col(processes, "isLocked"));
        assertEquals("plan", names(ProcessManager.getAllReportProcess(new BaseTaskQuery(CT, true, false, ALICE, BOB), null)));
        // "Audit" finds check, whose creator bob is in that department.
        assertEquals("check", names(ProcessManager.getAllReportProcess(new BaseTaskQuery(CT, true, true, -1, DAVE), "Audit")));

        JSONArray tasks = getAllTask(new BaseTaskQuery(CT, false, true, -1, DAVE), null);
        // Descending by creation time gives x3, x2, q1, and only q1 is locked.
        assertEquals("x3,x2,q1", names(tasks));
        assertEquals("false,false,true", col(tasks, "isLocked"));
        // carol sees her own x3 first; the others follow by creator name, ALICE's q1 before BOB's
        // x2.
        assertEquals("x3,q1,x2", names(getAllTask(new BaseTaskQuery("creatorName", true, true, -1, CAROL), null)));
        // Descending by department puts q1's Sales before the Audit tasks.
        assertEquals("q1,x3,x2", names(getAllTask(new BaseTaskQuery("department", false, true, -1, DAVE), null)));
        // The word "BOB", bob's real name, finds only x2, which bob created.
        assertEquals("x2", names(getAllTask(new BaseTaskQuery(CT, true, true, -1, DAVE), "BOB")));
        assertEquals("", names(getAllTask(new BaseTaskQuery(CT, true, true, -1, DAVE), "zzz")));
    }

    @Test
    public void listsWithAnAdvancedQuery() throws Exception {
        // Creator BOB limits the processes to check.
        assertEquals("check", names(ProcessManager.getAllReportProcess(new AdvancedTaskQuery(CT, true, BOB, DAVE, null, null, -1), null)));
        assertEquals("x2,x3", names(getAllTask(new AdvancedTaskQuery(CT, true, -1, DAVE, null, null, 2), null)));
        // Only x2 was created between afterQ1 and afterX2.
        assertEquals("x2", names(getAllTask(new AdvancedTaskQuery(CT, true, -1, DAVE, afterQ1, afterX2, -1), null)));
        // Created before afterQ1 and matching "q": only q1.
        assertEquals("q1", names(getAllTask(new AdvancedTaskQuery(CT, true, -1, DAVE, null, afterQ1, -1), "q")));
        assertEquals("", names(getAllTask(new AdvancedTaskQuery(CT, true, -1, DAVE, null, null, -1), "Audit")),
                "only names are searched");
    }

    @Test
    public void toDoAllAndDoneForAUserAndForAdmin() throws Exception {
        // Type 2 gives carol's open review item; type 0 adds the closed x2 item she reported on.
        assertEquals(carols, items(2, CAROL, null, true));
        assertEquals(carols + "," + closed, items(0, CAROL, null, true), "need-all, bob on route");
        assertEquals(closed, items(1, CAROL, null, true), "reported, no longer undertaken");
        // Alice's report made carol's item, so it is listed among alice's items of type 1.
        assertEquals(carols, items(1, ALICE, null, true));
        // Descending by send time, the admin sees the closed x2 item, then carol's, then bob's.
        assertEquals(closed + "," + carols + "," + bobs, items(0, ADMIN, null, false));
        assertEquals(closed, items(0, ADMIN, "x2", true));
        assertEquals("", items(0, ADMIN, "zzz", true));
    }

    @Test
    public void theToDoListSortsByDeadlineWithItemsThatHaveNone() throws Exception {
        ReportProcess one = process("one", DAVE, node(REPORT, true, control("e.cpt", op(0, 1, "dave"))));
        // Deadlines of 2, -1 and 1 days; the test expects in1, then in2, then in-1, the case its
        // name treats as having none.
        int[] days = {2, -1, 1};
        for (int day : days) {
            ProcessTask t = task("in" + day, DAVE, one);
            t.setDeadLine(day, "d");
            ProcessTaskDAO.getInstance().saveOrUpdate(t);
            issueNow(t);
            pause();
        }
        assertEquals("in1,in2,in-1", names(ProcessManager.getAllTaskImpl(2, DAVE, null, "deadLine", true)));
    }

    @Test
    public void theLongSearchFilters() throws Exception {
        // With every filter off, the admin gets all three items in descending send order.
        assertEquals(closed + "," + carols + "," + bobs, search(0, ADMIN, -1, -1, null, null, null, -1, -1, false));
        assertEquals(closed, search(0, ADMIN, BOB, -1, null, null, null, -1, -1, true));
        assertEquals(bobs + "," + carols, search(0, ADMIN, -1, -1, "q", null, null, -1, -1, true));
        // Only bob's item is still on node 0.
        assertEquals(bobs, search(0, ADMIN, -1, -1, null, null, null, -1, 0, true), "on a report node");
        // Items sent after beforeReport are carol's and the x2 item.
        assertEquals(carols + "," + closed, search(0, ADMIN, -1, -1, null, beforeReport, null, -1, -1, true));
        // A deadline bound of one day ahead leaves out the q1 items, whose deadline is two days
        // out.
        assertEquals(closed, search(0, ADMIN, -1, -1, null, null, new Date(System.currentTimeMillis() + 86400000L), -1, -1, true));
        // State 1 matches carol's item on the review node.
        assertEquals(carols, search(0, ADMIN, -1, -1, null, null, null, 1, -1, true));
        assertEquals(closed, search(1, CAROL, -1, -1, null, null, null, -1, -1, true));
        assertEquals(carols, search(2, CAROL, -1, -1, null, null, null, -1, -1, true));
        assertEquals(closed, search(0, ADMIN, -1, DAVE, null, null, null, -1, -1, true), "sent by dave");
    }
}
