/*
 * Tests user, role and operator handling against a test host. The tests cover key and name
 * lookups, how role keys expand to member ids, undertaking and completing a role-assigned work
 * item, task id reduction, and the back targets that ProcessOperator.toJSONArray offers. Each test
 * starts from the same fixture, built after reset.
 */
package com.fr.web.core.process;

import com.fr.base.platform.PlatformProvider;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.process.reportprocess.ProcessManager;
import com.fr.web.core.process.reportprocess.ProcessTaskImpl;
import com.fr.web.core.process.reportprocess.operator.ProcessOperator;
import com.fr.web.core.process.reportprocess.operator.ProcessOperatorManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.fr.web.core.process.reportprocess.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

class UserOperatorTest {

    private static final PlatformProvider P = PlatformProvider.getInstance();

    /** alice 1, bob 2, carol 3, dave 4, erin 5; role 1_5 Manager: alice, carol; 2_6 Auditors: bob, carol. */
    @BeforeEach
    void setUp() throws Exception {
        reset();
        users("alice", "bob", "carol", "dave", "erin");
        P.addDepartment(10, "Sales");
        P.addDepartment(20, "Finance");
        // alice is in two departments, so her department names come back joined by a comma in the
        // order Sales, Finance.
        P.addUserToDepartment(1, 10);
        P.addUserToDepartment(1, 20);
        P.addUserToDepartment(3, 20);
        P.addCompanyRole(5, "Manager");
        P.addUserToCompanyRole(1, 5);
        P.addUserToCompanyRole(3, 5);
        P.addCustomRole(6, "Auditors");
        P.addUserToCustomRole(2, 6);
        P.addUserToCustomRole(3, 6);
    }

    @Test
    void userOpsAndDepartments() {
        // carol's ops list her name first, then company role 1_5, then custom role 2_6; dave has
        // no role, so his list holds only his name.
        assertEquals(List.of("carol", "1_5", "2_6"), ProcessManager.getUserOps(3));
        assertEquals(List.of("bob", "2_6"), ProcessManager.getUserOps(2));
        assertEquals(List.of("dave"), ProcessManager.getUserOps(4));
        assertEquals("Sales,Finance", ProcessUtils.getUserDepartmentName(1));
        // A user in no department gets an empty string rather than null.
        assertEquals("", ProcessUtils.getUserDepartmentName(4));
        assertArrayEquals(new long[]{20}, ProcessUtils.getUserDepartmentIds(3));
    }

    @Test
    void roleItemUndertakenByMembersBeforeAndAfterReport() throws Exception {
        // Node 0 names both roles (kind 1), so alice and carol undertake it through 1_5 and bob
        // and carol through 2_6; node 1 names dave alone.
        issueNow(task("t", 5, process("p", 5,
                node(REPORT, true, control("r0", op(1, 1, "1_5", "2_6"))),
                node(REVIEW, true, control("r1", op(0, 1, "dave"))))));
        assertEquals(1, ProcessManager.REPORT_PROCESS_TABLE.size());
        ProcessTaskImpl impl = ProcessManager.REPORT_PROCESS_TABLE.values().iterator().next();
        for (long u = 1; u <= 5; u++) {
            // Users 1 to 3 undertake node 0. dave (4) is related only through the later node, and
            // erin (5) is neither an undertaker nor related.
            assertEquals(u <= 3, impl.isUnderTakeBy(u), "user " + u);
            assertEquals(u <= 4, impl.isRelatedWith(u), "user " + u);
            assertFalse(impl.isCompletedBy(u), "user " + u);
        }
        // The ids expand from 1_5 first, giving 1 and 3, then from 2_6, adding 2; carol's repeat
        // is dropped because unique keeps first occurrences.
        assertArrayEquals(new long[]{1, 3, 2}, impl.getCurrentUnderTakerIds());

        // alice reports r0, and the item is fetched again afterwards to see the new state.
        ProcessManager.getTask(impl.getId()).taskReport(1, "r0", -1);
        impl = ProcessManager.getTask(impl.getId());
        // Other undertakers are still pending, so the item stays on node 0.
        assertEquals(0, impl.getCurrentNodeIdx());
        // alice leaves the undertaker list, and bob and carol remain in that order.
        assertArrayEquals(new long[]{2, 3}, impl.getCurrentUnderTakerIds());
        assertTrue(impl.isCompletedBy(1));
        assertFalse(impl.isCompletedBy(3), "carol still undertakes by her custom role");
        assertFalse(impl.isCompletedBy(2));
        assertFalse(impl.isUnderTakeBy(1));
        assertTrue(impl.isRelatedWith(1));
    }

    @Test
    void treatedTaskId() {
        // These are worked values for the reduction that ProcessTaskImplDAO applies before it
        // loads a task; short ids such as 100000 and 12 pass through unchanged.
        assertEquals(10, ProcessUtils.getTreatedTaskId(10000007L));
        assertEquals(12, ProcessUtils.getTreatedTaskId(1200000100000L));
        assertEquals(100000, ProcessUtils.getTreatedTaskId(100000000007L));
        assertEquals(100000, ProcessUtils.getTreatedTaskId(100000L));
        assertEquals(12, ProcessUtils.getTreatedTaskId(12L));
    }

    @Test
    void namesAndIds() {
        // Id -999 resolves to admin, and getUserName upper-cases by default. The unknown id 99
        // gives an empty name, is reported invalid and has a null email.
        assertEquals("admin", ProcessUtils.getUserNameById(-999));
        assertEquals("alice", ProcessUtils.getUserName(1, false));
        assertEquals("ALICE", ProcessUtils.getUserName(1));
        assertEquals("", ProcessUtils.getUserName(99));
        assertEquals("Auditors", ProcessUtils.getUserNameText("2_6", true));
        assertEquals("BOB", ProcessUtils.getUserNameText("bob", true));
        // getUserIdFromStr takes a digit string as the id itself, looks a name up, and gives -1
        // for an unknown name; getIdFromStr gives -1 for text that is not a number.
        assertEquals(7, ProcessUtils.getUserIdFromStr("7"));
        assertEquals(2, ProcessUtils.getUserIdFromStr("bob"));
        assertEquals(-1, ProcessUtils.getUserIdFromStr("nobody"));
        assertEquals(-1, ProcessUtils.getIdFromStr(""));
        assertEquals(-1, ProcessUtils.getIdFromStr("x"));
        assertEquals(42, ProcessUtils.getIdFromStr("42"));
        assertTrue(ProcessUtils.invalidUser(99));
        assertNull(ProcessUtils.getUserEmail(99));
        // unique keeps the first occurrence of each id in its original order: 3, 1, 3, 2, 1
        // becomes 3, 1, 2.
        assertArrayEquals(new long[]{3, 1, 2}, ProcessUtils.unique(new long[]{3, 1, 3, 2, 1}));
    }

    @Test
    void operatorKeysAndTypes() {
        // Text up to the last colon is dropped, which leaves kind 1 (role), type 3 and two keys.
        ProcessOperator op = ProcessOperatorManager.createOperator("Manager,Auditors:1##3##1_5##2_6");
        assertTrue(op.isRole());
        assertEquals(3, op.getType());
        assertEquals(2, op.getOperatorCount());
        // Manager contributes 1 and 3, Auditors adds 2, and carol's repeat is removed.
        assertArrayEquals(new long[]{1, 3, 2}, op.getAllUserId());
        assertFalse(op.isUnderTakeBy(4));
        assertEquals(0, ProcessOperatorManager.getOperatorType("dave"));
        assertEquals(1, ProcessOperatorManager.getOperatorType("1_5"));
        assertEquals(-1, ProcessOperatorManager.getOperatorType("nobody"));
        // A user name and its digit string expand to the same id, while an unknown name expands to
        // an empty array.
        assertArrayEquals(new long[]{4}, ProcessOperatorManager.getAllUserId("dave"));
        assertArrayEquals(new long[]{4}, ProcessOperatorManager.getAllUserId("4"));
        assertArrayEquals(new long[0], ProcessOperatorManager.getAllUserId("nobody"));
    }

    @Test
    void backTargetsOfToJSONArray() throws Exception {
        ProcessOperator op = ProcessOperatorManager.createOperator("0##1##alice##bob##carol");
        JSONArray prior = new JSONArray("[{\"value\":\"x\",\"text\":\"X\"}]");
        // With op bob, only bob is appended, after the prior entry, to the array passed in; alice
        // is ignored even though she is in operateJSON.
        JSONArray route = op.toJSONArray(new JSONObject("{\"alice\":\"0\"}"), true, prior, "bob");
        assertSame(prior, route);
        assertEquals(2, route.length());
        assertEquals("bob", route.getJSONObject(1).getString("value"));
        assertEquals("BOB", route.getJSONObject(1).getString("text"));
        // An op that is not one of the keys appends nothing.
        assertEquals(0, op.toJSONArray(new JSONObject(), true, new JSONArray(), "dave").length());
        // With no op, only keys present in operateJSON are taken; dave is in the JSON but is not
        // one of the keys.
        JSONArray gathered = op.toJSONArray(new JSONObject("{\"carol\":\"0\",\"dave\":\"0\"}"), false, new JSONArray(), "");
        assertEquals(1, gathered.length());
        assertEquals("carol", gathered.getJSONObject(0).getString("value"));
        // An empty operateJSON and no op yield all three keys in order, each with its upper-cased
        // name as text.
        JSONArray all = op.toJSONArray(new JSONObject(), false, new JSONArray(), "");
        assertEquals(3, all.length());
        assertEquals("CAROL", all.getJSONObject(2).getString("text"));
    }
}
