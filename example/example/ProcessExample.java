/*
 * Runs one workflow end to end against the platform: registers three users, saves two nodes and a
 * process that orders them report then review, and saves a task of that process. It then starts
 * ProcessManager and issues the task once with an empty start time, which IssueControl reads as
 * now. Next it takes the first item on user 1's list, reports it and prints user 2's list. The
 * nodes are saved before the process because the process stores their ids.
 */
package example;

import com.fr.base.platform.PlatformProvider;
import com.fr.json.JSONArray;
import com.fr.stable.web.ServletContext;
import com.fr.web.core.process.reportprocess.ProcessManager;
import com.fr.web.core.process.reportprocess.ProcessNode;
import com.fr.web.core.process.reportprocess.ProcessTask;
import com.fr.web.core.process.reportprocess.ReportProcess;
import com.fr.web.core.process.reportprocess.dao.ProcessNodeDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;

/**
 * The host's part, once: fills the user directory, saves a process of two nodes (ann reports,
 * bob reviews) and a task, starts the module, issues the task, lets ann report and prints bob's
 * to-do list.
 */
public class ProcessExample {

    private static final String REPORT = "sales.cpt";

    public static void main(String[] args) throws Exception {
        PlatformProvider users = PlatformProvider.getInstance();
        users.addUser(1, "ann", "Ann", "ann@example.com");
        users.addUser(2, "bob", "Bob", "bob@example.com");
        users.addUser(3, "cat", "Cat", "cat@example.com");

        ProcessNode report = node("report", "11111111111", "ann");
        ProcessNode review = node("review", "01111111111", "bob");
        // The id array fixes the node order: index 0 is the report node, and ProcessTask.issue
        // builds the first work items from it.
        ReportProcess process = new ReportProcess("Monthly sales", 1, new long[]{report.getId(), review.getId()});
        ReportProcessDAO.getInstance().saveOrUpdate(process);
        ProcessTask task = new ProcessTask("Sales of May", 1, process.getId());
        ProcessTaskDAO.getInstance().saveOrUpdate(task);

        ProcessManager.init();
        ProcessManager.issue("{\"startTime\":\"\",\"onlyOnce\":true}", task);

        JSONArray annTodo = ProcessManager.getAllTaskImpl(2, 1, null, "sendTime", true);
        // getJSONObject(0) expects the issue to have produced at least one item on this user's
        // list.
        long id = annTodo.getJSONObject(0).getLong("id");
        ProcessManager.getTask(id).taskReport(1, REPORT, -1);
        System.out.println("ann reported item " + id + " (" + REPORT + ")");

        System.out.println("bob's to-do list: " + ProcessManager.getAllTaskImpl(2, 2, null, "sendTime", true));
        // Signals servlet stop first; System.exit then ends the JVM whatever threads remain.
        ServletContext.fireServletStop();
        System.exit(0);
    }

    /** A node on which one user works on the report with the given authority. */
    private static ProcessNode node(String name, String authority, String user) throws Exception {
        // user and REPORT go into the JSON unescaped, so neither may contain a quote or a
        // backslash.
        String control = "[{\"reportPath\":\"" + REPORT + "\",\"operator\":\"" + user + ":0##1##" + user
                + "\",\"parameters\":[{\"name\":\"__cutpage__\",\"value\":\"v\"}]}]";
        ProcessNode node = new ProcessNode(name, authority, control, null, true, false);
        ProcessNodeDAO.getInstance().saveOrUpdate(node);
        return node;
    }
}
