/*
 * Tests alerts, reminders, overdue marking and error logging for process task items. Each test
 * builds a one-node report process through TestHost, issues it, and reads the effects from three
 * places: the mail outbox, the unprocessed toasts from MessageHelper, and the process log. The
 * issue helper resets the host and registers users 1 to 4. It puts user 2 in company role 5 and
 * returns the single live item from ProcessManager.REPORT_PROCESS_TABLE. Alert mails are sent on
 * other threads, so the mails helper polls the outbox instead of reading it once.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.base.platform.PlatformProvider;
import com.fr.base.platform.msg.MessageHelper;
import com.fr.web.core.process.SystemToast;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Alerts, reminds, overtime, toasts and the process log. */
class AlertRemindTest {

    /**
     * Set by issue, so mails can only be called after issue has run.
     */
    private File outbox;

    /** ann and bob (company role 5: bob) both report node 0; cat and dan are outside it. */
    private ProcessTaskImpl issue(String alert, String remind) throws Exception {
        // Each reset gives a new outbox directory, so mails from an earlier test are never counted
        // here.
        outbox = TestHost.reset();
        TestHost.users("ann", "bob", "cat", "dan");
        // User 2 joins role 5; the remind test expects this role's key "1_5" to reach that user.
        PlatformProvider.getInstance().addCompanyRole(5, "r");
        PlatformProvider.getInstance().addUserToCompanyRole(2, 5);
        ProcessNode n0 = TestHost.node(TestHost.REPORT, true, alert, false,
                TestHost.control("a.cpt", TestHost.op(0, 1, "ann", "bob")));
        ProcessTask task = TestHost.task("Sales", 1, TestHost.process("p", 1, n0));
        // The task is already saved by TestHost.task, so after setting a remind control it is
        // saved again.
        if (remind != null) {
            task.setRemindControl(remind);
            ProcessTaskDAO.getInstance().saveOrUpdate(task);
        }
        ProcessManager.init();
        TestHost.issueNow(task);
        // The test expects one live item to cover both undertakers of this need-all node.
        assertEquals(1, ProcessManager.REPORT_PROCESS_TABLE.size());
        return ProcessManager.REPORT_PROCESS_TABLE.values().iterator().next();
    }

    /** The mails in the outbox, once there are n of them (the alert mails are sent on threads). */
    private List<String> mails(int n) throws Exception {
        List<String> mails = new ArrayList<String>();
        // Polls at most 50 times, 100 ms apart, which is about five seconds. It returns fewer than
        // n mails when time runs out, so callers assert the size; mails(1) waits the full five
        // seconds when nothing arrives.
        for (int i = 0; i < 50 && mails.size() < n; i++) {
            Thread.sleep(100);
            // Clears before each re-read so the same file is not counted twice.
            mails.clear();
            for (File f : outbox.listFiles((d, name) -> name.endsWith(".txt"))) {
                mails.add(Files.readString(f.toPath()));
            }
        }
        return mails;
    }

    private static List toasts(String kind, long userId) throws Exception {
        return MessageHelper.listUnprocessed(userId).get(kind);
    }

    @Test
    void dueAlertMailsAndToastsEachCurrentUserAndClosingProcessesThem() throws Exception {
        // An alert of 0 minutes with type all is due at once, so the test expects both a mail and
        // a toast, and the text "0 minute(s)".
        ProcessTaskImpl impl = issue("{\"time\":0,\"unit\":\"m\",\"type\":\"all\"}", null);
        List<String> mails = mails(2);
        assertEquals(2, mails.size());
        String all = String.join("\n", mails);
        assertTrue(all.contains("To: ann@example.com") && all.contains("To: bob@example.com"), all);
        assertTrue(all.contains("Sales has been waiting for you for 0 minute(s)"), all);
        // Users 1 and 2 are the undertakers; user 3 is outside the node and must get no toast.
        for (long user = 1; user <= 2; user++) {
            List toasts = toasts("process_alert", user);
            assertEquals(1, toasts.size());
            assertEquals(impl.getId(), ((SystemToast) toasts.get(0)).getTaskImplId());
        }
        assertEquals(0, toasts("process_alert", 3).size());

        // Closing by one user is expected to clear the alert toasts of both undertakers.
        impl.taskClose(1);
        assertEquals(0, toasts("process_alert", 1).size());
        assertEquals(0, toasts("process_alert", 2).size());
    }

    @Test
    void alertWaitsForItsDelayAndSendsOnlyItsType() throws Exception {
        // A one-hour delay with type toast: right after issue there must be no toast yet.
        ProcessTaskImpl impl = issue("{\"time\":1,\"unit\":\"h\",\"type\":\"toast\"}", null);
        assertEquals(0, toasts("process_alert", 1).size());

        // Moves the send time two hours back, past the one-hour delay, and reschedules; only a
        // toast should follow, and mails(1) waits out its whole poll to show no mail came.
        impl.setSendTime(new Date(System.currentTimeMillis() - 2 * 3600000L));
        impl.startAlertSchedule();
        assertEquals(1, toasts("process_alert", 1).size());
        assertEquals(0, mails(1).size());
    }

    @Test
    void remindMailsNamedUndertakersRoleMembersAndAddressesAndToasts() throws Exception {
        // email_to mixes a user name, role key "1_5", a third user and a bare address; only three
        // mails are expected, to the first user, the role member and the bare address.
        ProcessTaskImpl impl = issue(null, "{\"useEmail\":true,\"email_to\":[\"ann\",\"1_5\",\"cat\",\"x@example.org\"],"
                + "\"email_title\":\"T\",\"email_context\":\"C\",\"useToast\":true,\"toast_to\":[\"2\",\"3\"],"
                + "\"toast_context\":\"go\"}");
        List<String> mails = mails(3);
        String all = String.join("\n", mails);
        assertEquals(3, mails.size(), all);
        for (String to : new String[]{"ann@example.com", "bob@example.com", "x@example.org"}) {
            // The trailing line break keeps one address from matching as the prefix of a longer
            // line.
            assertTrue(all.contains("To: " + to + "\n"), all);
        }
        assertTrue(all.contains("Subject: T") && all.contains("\nC\n"), all);
        // toast_to lists ids "2" and "3", yet only user 2 is expected to get a remind toast.
        assertEquals(0, toasts("process_remind", 1).size());
        assertEquals(1, toasts("process_remind", 2).size());
        assertEquals(0, toasts("process_remind", 3).size());

        impl.clear();
        assertEquals(0, toasts("process_remind", 2).size());
    }

    @Test
    void itemPastItsDeadlineTurnsOverdueOnResume() throws Exception {
        ProcessTaskImpl impl = issue(null, null);
        assertNotEquals(5, impl.getState());
        // Moves the stored deadline one minute into the past, then resumes a freshly loaded copy
        // and reloads it to read state 5.
        ProcessTaskImpl.TABLE_MAPPER.updateField(impl.getId(), "deadLine", new Date(System.currentTimeMillis() - 60000));
        ProcessTaskImplDAO.getInstance().findByID(impl.getId()).onResume();
        assertEquals(5, ProcessTaskImplDAO.getInstance().findByID(impl.getId()).getState());
    }

    @Test
    void errorIsLoggedAndRecorded() throws Exception {
        TestHost.reset();
        // Expects both a ProcessLog row with the message and the logger record "p|11|boom".
        ProcessManager.error("ann", "p", "t", "boom");
        assertTrue(ProcessLog.TABLE_MAPPER.list(null, null, null, null, true).stream()
                .anyMatch(l -> "boom".equals(((ProcessLog) l).getLog())));
        assertTrue(FRContext.getLogger().getRecordManager().getRecords().contains("p|11|boom"));
    }
}
