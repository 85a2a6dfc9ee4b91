/*
 * Tests offline report mail, the zip download and stashed report data. The process has two nodes,
 * and on node 0 ann and bob must both report a.cpt offline. issue resets the host and, when
 * serving, puts mock request and response objects in SC.j and SC.k. reset clears those again.
 * issue then issues the task and returns user 1's first to-do item, reloaded through
 * ProcessManager.getTask. The tests read the outbox for mails and zip files, count offline-report
 * log rows, and check the stash rows in StashData.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.general.Inter;
import com.fr.json.JSONArray;
import com.fr.web.core.A.SC;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.process.reportprocess.dao.StashData;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Offline report mail and stashed report data. */
class OfflineStashTest {

    /**
     * Set by issue; mails reads it without polling.
     */
    private File outbox;

    /** ann and bob must both report a.cpt on node 0 (offline report); cat reviews on node 1. */
    private ProcessTaskImpl issue(boolean serving) throws Exception {
        outbox = TestHost.reset();
        TestHost.users("ann", "bob", "cat");
        // The tests expect mail only when a mock request and response are in place.
        if (serving) {
            SC.j = new MockHttpServletRequest();
            SC.k = new MockHttpServletResponse();
        }
        ProcessNode n0 = TestHost.node(TestHost.REPORT, true, null, true,
                TestHost.control("a.cpt", TestHost.op(0, 1, "ann", "bob")));
        ProcessNode n1 = TestHost.node(TestHost.REVIEW, true, TestHost.control("b.cpt", TestHost.op(0, 1, "cat")));
        TestHost.issueNow(TestHost.task("Sales", 1, TestHost.process("p", 1, n0, n1)));
        // Type 2 lists user 1's to-do items by send time; the first row's id is reloaded as the
        // live item.
        JSONArray todo = ProcessManager.getAllTaskImpl(2, 1, null, "sendTime", true);
        return ProcessManager.getTask(todo.getJSONObject(0).getLong("id"));
    }

    private List<String> mails() throws Exception {
        List<String> mails = new ArrayList<String>();
        // Read once right after issue, so the tests expect the mails to be written by then.
        for (File f : outbox.listFiles()) {
            if (f.getName().endsWith(".txt")) {
                mails.add(Files.readString(f.toPath()));
            }
        }
        return mails;
    }

    private static boolean isZip(byte[] bytes) throws Exception {
        // True when the bytes hold at least one zip entry.
        return new ZipInputStream(new ByteArrayInputStream(bytes)).getNextEntry() != null;
    }

    @Test
    void issuingWhileServingMailsEachCurrentUserTheZipAndLogs() throws Exception {
        issue(true);
        List<String> mails = mails();
        assertEquals(2, mails.size());
        String all = String.join("\n", mails);
        assertTrue(all.contains("To: ann@example.com") && all.contains("To: bob@example.com"), all);
        for (String mail : mails) {
            assertTrue(mail.contains("Attachment: Sales.zip"), mail);
        }
        // One zip file per mailed user is expected, each with a name ending in "-Sales.zip".
        File[] zips = outbox.listFiles((d, n) -> n.endsWith("-Sales.zip"));
        assertEquals(2, zips.length);
        assertTrue(isZip(Files.readAllBytes(zips[0].toPath())));
        // One offline-report log row is expected per mailed user, so two.
        long logged = ProcessLog.TABLE_MAPPER.list(null, null, null, null, true).stream()
                .filter(l -> Inter.getLocText("FR-Engine_RP_Send_Offline_Report").equals(((ProcessLog) l).getLog())).count();
        assertEquals(2, logged);
    }

    @Test
    void issuingWithNoRequestServedSendsNoMail() throws Exception {
        issue(false);
        assertEquals(0, mails().size());
    }

    @Test
    void makeOfflineReportDataWritesTheZipDownload() throws Exception {
        ProcessTaskImpl impl = issue(true);
        MockHttpServletResponse response = new MockHttpServletResponse();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip is written to out, while the content type and the download file name are set on
        // the response.
        impl.makeOfflineReportData(new MockHttpServletRequest(), response, 1, out);
        assertTrue(isZip(out.toByteArray()));
        assertEquals("application/zip", response.getContentType());
        assertTrue(response.getHeader("Content-Disposition").contains("Sales.zip"));
    }

    @Test
    void validOfflineOperatorIsACurrentUserOfThatNode() throws Exception {
        ProcessTaskImpl impl = issue(true);
        // Only a current user of the given node counts: user 3 is not an undertaker, and node 1 is
        // not the item's node.
        assertTrue(impl.isValidOfflineOperator(1, 0));
        assertFalse(impl.isValidOfflineOperator(3, 0));
        assertFalse(impl.isValidOfflineOperator(1, 1));
    }

    @Test
    void stashKeepsTheSessionDataUntilTheItemMovesOn() throws Exception {
        ProcessTaskImpl impl = issue(true);
        String sid = SessionDealWith.addSessionIDInfor(new ReportSessionIDInfor("a.cpt", new JSONArray("[{\"A1\":5}]")));
        // The stash is looked up by user 2, this item and a.cpt; each of the three filters uses
        // the same eq code, 0.
        String[] key = {"userId", "taskImplId", "bookPath"};
        Object[] values = {2L, impl.getId(), "a.cpt"};
        int[] eq = {0, 0, 0};
        // User 3 does not undertake the item, so stashing fails with the localized no-property
        // message.
        Exception e = assertThrows(Exception.class, () -> impl.taskStash(3, sid));
        assertEquals(Inter.getLocText("FR-Engine_RP_No_Property"), e.getMessage());
        impl.taskStash(2, sid);
        // Stashing twice for the same user still leaves a single row.
        impl.taskStash(2, sid);
        List<?> rows = StashData.TABLE_MAPPER.list(key, values, eq, null, true);
        assertEquals(1, rows.size());
        assertEquals("[{\"A1\":5}]", ((StashData) rows.get(0)).getData());
        impl.taskReport(1, "a.cpt", -1);
        // Once both undertakers have reported and the item moves on, the stash row is expected to
        // be gone.
        impl.taskReport(2, "a.cpt", -1);
        assertEquals(0, StashData.TABLE_MAPPER.list(key, values, eq, null, true).size());
    }
}
