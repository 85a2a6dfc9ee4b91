/*
 * Drives tasks issued through ProcessManager and checks how work items move between users. Users
 * report, pass, send back, close and distribute subtasks. Each test starts from a fresh host with
 * four users whose ids 1 to 4 match the constants. The open helper filters saved, unclosed items
 * by undertaker. The only helper asserts there is exactly one and reloads it through
 * ProcessManager.getTask, so each action runs on the managed item. The states the tests expect are
 * 0 at a report node and 1 at a review node. They also expect 3 for an item sent back and 4 once
 * the process finishes.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.platform.PlatformProvider;
import com.fr.general.Inter;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.fr.web.core.process.reportprocess.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** Tasks issued through ProcessManager, work items moved by the users' actions. */
public class FlowTest {

    /**
     * These ids follow the order of the names given to users in setUp.
     */
    private static final long ALICE = 1, BOB = 2, CAROL = 3, DAVE = 4;

    @BeforeEach
    public void setUp() throws Exception {
        // reset clears the user directory, so users must be added after it.
        reset();
        users("alice", "bob", "carol", "dave");
    }

    /** The saved items of user's that are not closed. */
    private static List<ProcessTaskImpl> open(long userId) throws Exception {
        List<ProcessTaskImpl> result = new ArrayList<ProcessTaskImpl>();
        // Lists every saved item, then keeps only those that are still open and undertaken by the
        // user.
        for (ProcessTaskImpl impl : ProcessTaskImplDAO.getInstance().listAndSort(null, true)) {
            if (!impl.isClosed() && impl.isUnderTakeBy(userId)) {
                result.add(impl);
            }
        }
        return result;
    }

    private static ProcessTaskImpl only(long userId) throws Exception {
        List<ProcessTaskImpl> items = open(userId);
        assertEquals(1, items.size());
        // Fails unless the user has exactly one open item, then returns the managed copy of it.
        return ProcessManager.getTask(items.get(0).getId());
    }

    /**
     * Builds the given first node plus a review node where carol must pass b.cpt, issues the task
     * at once and returns it.
     */
    private static ProcessTask issueTwoNodes(ProcessNode first) throws Exception {
        ProcessTask task = task("t", ALICE, process("p", ALICE, first,
                node(REVIEW, true, control("b.cpt", op(0, 1, "carol")))));
        issueNow(task);
        return task;
    }

    @Test
    public void reportThenPassClosesOnTheLastNode() throws Exception {
        issueTwoNodes(node(REPORT, true, control("a.cpt", op(0, 1, "alice"))));
        ProcessTaskImpl first = only(ALICE);
        assertEquals(0, first.getState());
        first.taskReport(ALICE, "a.cpt", -1);
        assertTrue(open(ALICE).isEmpty());
        ProcessTaskImpl second = only(CAROL);
        assertEquals(1, second.getCurrentNodeIdx());
        assertEquals(1, second.getState());
        second.taskPass(CAROL, "b.cpt", -1);
        // The item is reloaded from the DAO to see state 4 after the last node passes.
        assertEquals(4, ProcessTaskImplDAO.getInstance().findByID(second.getId()).getState());
    }

    @Test
    public void aNodeThatNeedsAllMovesAfterTheLastReport() throws Exception {
        issueTwoNodes(node(REPORT, true, control("a.cpt", op(0, 1, "alice", "bob"))));
        only(ALICE).taskReport(ALICE, "a.cpt", -1);
        // On a need-all node, the first report alone moves nothing forward: carol has no item yet
        // and bob still has his.
        assertTrue(open(CAROL).isEmpty());
        assertTrue(open(ALICE).isEmpty());
        only(BOB).taskReport(BOB, "a.cpt", -1);
        assertEquals(1, only(CAROL).getCurrentNodeIdx());
    }

    @Test
    public void aNodeThatDoesNotNeedAllMovesEachUsersOwnItem() throws Exception {
        ProcessTask task = issueTwoNodes(node(REPORT, false, control("a.cpt", op(0, 1, "alice", "bob"))));
        only(ALICE).taskReport(ALICE, "a.cpt", -1);
        ProcessTaskImpl carols = only(CAROL);
        // On a node that does not need all, the next item's task id joins the task id, "00000" and
        // the reporter's id; for task 7 and alice (1) that is 7000001.
        assertEquals(Long.parseLong(task.getId() + "00000" + ALICE), carols.getTaskId());
        assertEquals(1, open(BOB).size());
        only(BOB).taskReport(BOB, "a.cpt", -1);
        // Each reporter produces a separate item for carol, so she ends with two.
        assertEquals(2, open(CAROL).size());
    }

    @Test
    public void aDataSourceNodeGetsOneItemPerEntry() throws Exception {
        // Type 3 on the review node's operator: carol's item carries the reporter's entry,
        // {"alice":"0"}, and a second report gives a second item with different operate JSON.
        ProcessTask task = task("t", ALICE, process("p", ALICE,
                node(REPORT, false, control("a.cpt", op(0, 1, "alice", "bob"))),
                node(REVIEW, true, control("b.cpt", op(0, 3, "carol")))));
        issueNow(task);
        only(ALICE).taskReport(ALICE, "a.cpt", -1);
        assertEquals("{\"alice\":\"0\"}", only(CAROL).getOperateJSON().toString());
        only(BOB).taskReport(BOB, "a.cpt", -1);
        List<ProcessTaskImpl> carols = open(CAROL);
        assertEquals(2, carols.size());
        assertNotEquals(carols.get(0).getOperateJSON().toString(), carols.get(1).getOperateJSON().toString());
    }

    @Test
    public void theLastNodeThatNeedsAllClosesOnlyWhenEveryEarlierItemIsDone() throws Exception {
        // Roles 5 and 6 hold carol and dave, so the role keys "1_5" and "1_6" on the last node
        // (kind 1) reach them.
        PlatformProvider.getInstance().addCompanyRole(5, "r5");
        PlatformProvider.getInstance().addUserToCompanyRole(CAROL, 5);
        PlatformProvider.getInstance().addCompanyRole(6, "r6");
        PlatformProvider.getInstance().addUserToCompanyRole(DAVE, 6);
        issueNow(task("t", ALICE, process("p", ALICE,
                node(REPORT, true, control("a.cpt", op(0, 1, "alice"))),
                node(REVIEW, false, control("b.cpt", op(0, 1, "alice", "bob"))),
                node(REVIEW, true, control("c.cpt", op(1, 1, "1_5", "1_6"))))));
        only(ALICE).taskReport(ALICE, "a.cpt", -1);
        only(ALICE).taskPass(ALICE, "b.cpt", -1);
        only(CAROL).taskPass(CAROL, "c.cpt", -1);
        ProcessTaskImpl last = only(DAVE);
        last.taskPass(DAVE, "c.cpt", -1);
        // Even though both role members passed the last node, bob's node-1 item is still open, so
        // the task must not reach state 4.
        assertNotEquals(4, ProcessTaskImplDAO.getInstance().findByID(last.getId()).getState(), "bob has not passed");
        assertEquals(1, only(BOB).getCurrentNodeIdx());
    }

    @Test
    public void sendBackToTheStartAndReportAgain() throws Exception {
        ProcessTask task = task("t", ALICE, process("p", ALICE,
                node(REPORT, true, control("a.cpt", op(0, 1, "alice"))),
                node(REVIEW, true, control("b.cpt", op(0, 1, "bob"))),
                node(REVIEW, true, control("c.cpt", op(0, 1, "carol")))));
        // The flag is saved before issuing so the issued task has it.
        task.setLeapfrogBack(true);
        ProcessTaskDAO.getInstance().saveOrUpdate(task);
        issueNow(task);
        only(ALICE).taskReport(ALICE, "a.cpt", -1);
        ProcessTaskImpl bobs = only(BOB);
        JSONObject back = bobs.getBackTarget();
        assertEquals("alice", back.getJSONArray("a.cpt").getJSONObject(0).getString("value"));
        bobs.getStartTarget(back);
        // At node 1 the back target is one step to alice, and getStartTarget adds no "startTarget"
        // key.
        assertFalse(back.has("startTarget"), "node 1 sends back only one step");
        bobs.taskPass(BOB, "b.cpt", -1);

        ProcessTaskImpl carols = only(CAROL);
        JSONObject target = carols.getBackTarget();
        // From node 2, getStartTarget adds a "startTarget" entry pointing at alice on node 0,
        // which taskBack receives as a string with its key.
        carols.getStartTarget(target);
        assertEquals("alice", target.getJSONObject("startTarget").getJSONArray("a.cpt").getJSONObject(0).getString("value"));
        carols.taskBack(CAROL, "c.cpt", target.getJSONObject("startTarget").toString(), "startTarget");
        assertTrue(ProcessManager.getLockedProcessMap().containsKey(task.getProcessId()), "the returned item is live");
        ProcessTaskImpl again = only(ALICE);
        // The returned item is expected in state 3 on node 0, with carol's item gone; reporting
        // again sends it to bob on node 1.
        assertEquals(3, again.getState());
        assertEquals(0, again.getCurrentNodeIdx());
        assertTrue(open(CAROL).isEmpty());
        again.taskReport(ALICE, "a.cpt", -1);
        assertEquals(1, only(BOB).getCurrentNodeIdx());
    }

    @Test
    public void onlyACurrentUserCloses() throws Exception {
        issueTwoNodes(node(REPORT, true, control("a.cpt", op(0, 1, "alice"))));
        ProcessTaskImpl item = only(ALICE);
        // dave is no current user of the item, so closing fails with the localized no-privilege
        // message.
        Exception e = assertThrows(Exception.class, () -> item.taskClose(DAVE));
        assertEquals(Inter.getLocText("FR-Engine_RP_NO_Privilege"), e.getMessage());
        item.taskClose(ALICE);
        assertTrue(ProcessTaskImplDAO.getInstance().findByID(item.getId()).isClosed());
    }

    @Test
    public void aSubTaskBlocksTheReportUntilItIsDoneAndIsClearedWithItsItem() throws Exception {
        issueTwoNodes(node(REPORT, true, control("a.cpt", op(0, 1, "alice"))));
        // The subtask is created and saved but not yet issued when it is distributed.
        ProcessTask sub = task("sub", ALICE, process("sp", ALICE, node(REPORT, true, control("s.cpt", op(0, 1, "dave")))));
        ProcessTaskImpl item = only(ALICE);
        item.taskDistribute(ALICE, sub.getId());
        Exception e = assertThrows(Exception.class, () -> item.taskReport(ALICE, "a.cpt", -1));
        assertEquals(Inter.getLocText("FR-Engine_RP_Son_Task_Not_Complete"), e.getMessage());
        issueNow(sub);
        // Issuing the subtask is not enough; the report stays blocked until dave closes the
        // subtask's item.
        assertThrows(Exception.class, () -> item.taskReport(ALICE, "a.cpt", -1));
        only(DAVE).taskClose(DAVE);
        item.taskReport(ALICE, "a.cpt", -1);
        // After the parent reports, the subtask record is expected to be deleted.
        assertNull(ProcessTaskDAO.getInstance().findByID(sub.getId()));
    }

    @Test
    public void aNoteShowsInTheDetails() throws Exception {
        issueTwoNodes(node(REPORT, true, control("a.cpt", op(0, 1, "alice"))));
        ProcessTaskImpl item = only(ALICE);
        // addNote returns true, and the note's message shows up in the detail JSON's "note" array.
        assertTrue(item.addNote(0, "alice", "checked"));
        JSONObject detail = ProcessManager.getTask(item.getId()).createDetailedJSONObject();
        assertEquals("checked", ((JSONArray) detail.get("note")).getJSONObject(0).getString("message"));
        assertEquals(2, detail.getJSONObject("process").getJSONArray("nodes").length());
        // The item for node 1, which has not been sent yet, is expected to have an empty
        // "nodeRoute".
        JSONObject unsent = item.getTask().getAllProcessTaskImpl(1).get(0).createDetailedJSONObject();
        assertEquals(0, ((JSONArray) unsent.get("nodeRoute")).length(), "an item not yet sent has no route");
    }

    @Test
    public void issueSettingsScheduleTheIssue() throws Exception {
        ProcessTask now = issueTwoNodes(node(REPORT, true, control("a.cpt", op(0, 1, "alice"))));
        assertTrue(ProcessTaskDAO.getInstance().findByID(now.getId()).isIssueOver());
        ProcessTask unset = task("unset", ALICE, process("p3", ALICE, node(REPORT, true, control("e.cpt", op(0, 1, "bob")))));
        // Null settings issue the task at once, like empty settings do.
        ProcessManager.issue(null, unset);
        assertEquals(1, open(BOB).size(), "no settings issue at once");

        ProcessTask later = task("later", ALICE, process("p2", ALICE, node(REPORT, true, control("d.cpt", op(0, 1, "dave")))));
        // Rounds up to the next whole minute, since the format keeps only minutes; at 12:00:30 the
        // start is 12:01:00.
        long start = (System.currentTimeMillis() / 60000 + 1) * 60000;
        String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(start));
        ProcessManager.issue("{\"startTime\":\"" + startTime + "\",\"onlyOnce\":true}", later);
        assertTrue(open(DAVE).isEmpty());
        long deadline = start + 10000;
        // Polls every 200 ms for up to ten seconds past the scheduled start.
        while (open(DAVE).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(1, open(DAVE).size());
        // Waits a little longer before reading isIssueOver, to give the flag time to be set after
        // the item appears.
        Thread.sleep(300);
        assertTrue(ProcessTaskDAO.getInstance().findByID(later.getId()).isIssueOver());
    }
}
