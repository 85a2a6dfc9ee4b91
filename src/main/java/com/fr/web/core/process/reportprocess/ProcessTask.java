package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;
import com.fr.web.core.process.reportprocess.operator.ProcessOperator;
import com.fr.web.core.process.reportprocess.operator.ProcessOperatorManager;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A process sent out by its creator. Issuing it creates the work items (ProcessTaskImpl) of node
 * 0. deadLineDate -1 means no deadline, deadLineType "d", "w" or "m"; remindControl: the
 * remind-control JSON or null; issueControl: the issue settings last given to
 * ProcessManager.issue, run again by onResume while the task is not issued over.
 */
public class ProcessTask extends ProcessElement {

    private long processId = -1;
    private long parentId = -1;
    private int deadLineDate = -1;
    private String deadLineType;
    private String remindControl;
    private boolean leapfrogBack = false;
    private boolean issueOver = false;
    private String issueControl;

    /**
     * Not a column; getProcess loads it on first use and keeps it.
     */
    private ReportProcess process;

    public ProcessTask() {
    }

    /** The host's part. */
    public ProcessTask(String name, long creatorId, long processId) {
        this.name = name;
        this.creatorId = creatorId;
        this.processId = processId;
    }

    public long getProcessId() {
        return processId;
    }

    public long getParentId() {
        return parentId;
    }

    public int getDeadLineDate() {
        return deadLineDate;
    }

    public String getDeadLineType() {
        return deadLineType;
    }

    /** The host's part: a deadline of that many days ("d"), weeks ("w") or months ("m"). */
    public void setDeadLine(int deadLineDate, String deadLineType) {
        this.deadLineDate = deadLineDate;
        this.deadLineType = deadLineType;
    }

    public String getRemindControl() {
        return remindControl;
    }

    /** The host's part. */
    public void setRemindControl(String remindControl) {
        this.remindControl = remindControl;
    }

    public boolean isLeapfrogBack() {
        return leapfrogBack;
    }

    /** The host's part. */
    public void setLeapfrogBack(boolean leapfrogBack) {
        this.leapfrogBack = leapfrogBack;
    }

    public boolean isIssueOver() {
        return issueOver;
    }

    public ReportProcess getProcess() throws Exception {
        // A null result is not cached, so the next call queries again.
        if (process == null) {
            process = ReportProcessDAO.getInstance().findByID(processId);
        }
        return process;
    }

    /** Builds node 0's work items, writes their first route entry and issues each. */
    public void issue() throws Exception {
        // The int literal 0 selects the node-index overload; 0L would list saved items by task id
        // instead.
        for (ProcessTaskImpl impl : getAllProcessTaskImpl(0)) {
            JSONObject first = new JSONObject();
            // The route starts as [{"0": last key}]. For example, completeState {"sales.cpt":
            // {"ann": …}} gives [{"0": "ann"}].
            first.put("0", getLastKey(new JSONObject(impl.getCompleteState())));
            impl.setNodeRoute(new JSONArray().put(first).toString());
            // The route is set before issueTask saves, so the saved row carries it.
            issueTask(impl);
        }
    }

    /** Saves the work item, adds it to the live ones and lets it start. */
    public void issueTask(ProcessTaskImpl impl) throws Exception {
        // Saved first, so the row exists before the item joins the live ones and onIssue runs.
        ProcessTaskImplDAO.getInstance().saveOrUpdate(impl);
        ProcessManager.addTask(impl);
        impl.onIssue();
    }

    public void makeIssueOver() throws Exception {
        issueOver = true;
        ProcessTaskDAO.getInstance().saveOrUpdate(this);
    }

    void saveIssueControl(String settings) throws Exception {
        issueControl = settings;
        ProcessTaskDAO.getInstance().saveOrUpdate(this);
    }

    public void onResume() {
        // A task never given to ProcessManager.issue has no settings; one issued over is not
        // rescheduled.
        if (!issueOver && issueControl != null) {
            ProcessManager.issue(issueControl, this);
        }
    }

    /** Removes this task (a sub task): its work items, its issue timer and its row. */
    public void clear() {
        // The timer is cleared first so no issue runs while items are removed. A failure is
        // logged, and the remaining items and the row stay.
        ProcessManager.clearIssue(id);
        try {
            for (ProcessTaskImpl impl : getAllTaskImpl()) {
                impl.clear();
            }
            ProcessTaskDAO.getInstance().deleteByID(id);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * New, unsaved work items for that node, from its report controls: on a DATA_SOURCE node one
     * per previous-node operator key (its operatorJSON); else one holding every operator key when
     * the node needs all to complete, or one per operator key when it does not.
     */
    public List<ProcessTaskImpl> getAllProcessTaskImpl(int nodeIdx) throws Exception {
        List<ProcessTaskImpl> list = new ArrayList<ProcessTaskImpl>();
        ProcessNode node = getProcess().getNode(nodeIdx);
        if (node == null) {
            return list;
        }
        JSONArray controls = new JSONArray(node.getReportControl());
        // Maps each report path to {key: NOT_COMPLETE}. Controls on the same path merge into one
        // object, and keys keeps first-seen order without repeats.
        JSONObject completeState = new JSONObject();
        List<String> keys = new ArrayList<String>();
        boolean dataSource = false;
        for (int i = 0; i < controls.length(); i++) {
            ReportControl control = new ReportControl(controls.getJSONObject(i));
            ProcessOperator operator = control.getOperator();
            // A single DATA_SOURCE operator makes the whole node a data-source node.
            dataSource = dataSource || operator.getType() == ProcessTaskImpl.DATA_SOURCE;
            JSONObject report = completeState.has(control.getReportPath())
                    ? completeState.getJSONObject(control.getReportPath()) : new JSONObject();
            for (String key : operator.getIds()) {
                report.put(key, ProcessTaskImpl.NOT_COMPLETE);
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
            completeState.put(control.getReportPath(), report);
        }
        if (dataSource) {
            // One item per key of the previous node, each with operatorJSON {"<key>": "0"} and the
            // full completeState.
            for (String previousKey : getAllProcessOperator(nodeIdx - 1).getIds()) {
                JSONObject operatorJSON = new JSONObject();
                operatorJSON.put(previousKey, "0");
                list.add(createImpl(nodeIdx, completeState, operatorJSON.toString(), node.isNeedAllComplete(), true));
            }
        } else if (node.isNeedAllComplete()) {
            list.add(createImpl(nodeIdx, completeState, "{}", true, false));
        } else {
            // Each item holds only the reports naming its key. For example, a.cpt {ann, bob} and
            // b.cpt {ann} give ann {a.cpt: {ann}, b.cpt: {ann}} and bob {a.cpt: {bob}}.
            for (String key : keys) {
                JSONObject own = new JSONObject();
                Iterator it = completeState.keys();
                while (it.hasNext()) {
                    String reportPath = (String) it.next();
                    if (completeState.getJSONObject(reportPath).has(key)) {
                        own.put(reportPath, new JSONObject().put(key, ProcessTaskImpl.NOT_COMPLETE));
                    }
                }
                list.add(createImpl(nodeIdx, own, "{}", false, false));
            }
        }
        return list;
    }

    private ProcessTaskImpl createImpl(int nodeIdx, JSONObject completeState, String operatorJSON,
                                       boolean needAllComplete, boolean useDataSource) {
        ProcessTaskImpl impl = new ProcessTaskImpl(this, operatorJSON, -1, -1, needAllComplete);
        impl.initCompleteState(completeState.toString());
        impl.setUseDataSource(useDataSource);
        impl.setCurrentNodeIdx(nodeIdx);
        return impl;
    }

    /** The saved work items whose taskId is that id. */
    public List<ProcessTaskImpl> getAllProcessTaskImpl(long taskId) throws Exception {
        // Reached only with a long argument, and matches taskId exactly, with no treatment of the
        // user suffix.
        return ProcessTaskImplDAO.getInstance().listByFieldValue(ProcessTaskImpl.TASK_ID, taskId, 0);
    }

    /** Every saved work item of this task. */
    public List<ProcessTaskImpl> getAllTaskImpl() throws Exception {
        // Loads every saved item and filters in memory. getTreatedTaskId lets items whose id
        // carries the user suffix match too.
        List<ProcessTaskImpl> list = ProcessTaskImplDAO.getInstance().listAndSort(null, true);
        Iterator<ProcessTaskImpl> it = list.iterator();
        while (it.hasNext()) {
            if (ProcessUtils.getTreatedTaskId(it.next().getTaskId()) != id) {
                it.remove();
            }
        }
        return list;
    }

    public List<ProcessTaskImpl> getProcessTaskImplByUsername(String key, int nodeIdx) throws Exception {
        return getProcessTaskImplByKey(key, nodeIdx);
    }

    public List<ProcessTaskImpl> getProcessTaskImplByRole(String key, int nodeIdx) throws Exception {
        return getProcessTaskImplByKey(key, nodeIdx);
    }

    /** Saved work items on that node whose completeState holds the key; one null when none. */
    private List<ProcessTaskImpl> getProcessTaskImplByKey(String key, int nodeIdx) throws Exception {
        List<ProcessTaskImpl> list = new ArrayList<ProcessTaskImpl>();
        for (ProcessTaskImpl impl : getAllTaskImpl()) {
            if (impl.getCurrentNodeIdx() != nodeIdx) {
                continue;
            }
            JSONObject completeState = new JSONObject(impl.getCompleteState());
            Iterator it = completeState.keys();
            while (it.hasNext()) {
                if (completeState.getJSONObject((String) it.next()).has(key)) {
                    list.add(impl);
                    break;
                }
            }
        }
        // The list is never empty; when nothing matches it holds one null, so callers must check
        // for null.
        if (list.isEmpty()) {
            list.add(null);
        }
        return list;
    }

    /** The node's operators merged into one, of the first one's kind and type. */
    public ProcessOperator getAllProcessOperator(int nodeIdx) throws Exception {
        // Needs at least one report control, since the merged kind and type come from operators[0]
        // alone.
        ProcessOperator[] operators = getProcess().getNode(nodeIdx).getAllProcessOperator();
        List<String> keys = new ArrayList<String>();
        for (ProcessOperator operator : operators) {
            for (String key : operator.getIds()) {
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        // Builds "<kind>##<type>##<key1>##<key2>…", the text form createOperator reads.
        return ProcessOperatorManager.createOperator((operators[0].isRole() ? ProcessOperator.KIND_ROLE : ProcessOperator.KIND_USER) + "##"
                + operators[0].getType() + "##" + String.join("##", keys));
    }

    /** The last user or role key of the last report, as the route records a node's operator. */
    private static String getLastKey(JSONObject completeState) throws Exception {
        // Gives "" when there is no report or no key. "Last" follows the order keys() yields.
        String key = "";
        Iterator reports = completeState.keys();
        while (reports.hasNext()) {
            Iterator users = completeState.getJSONObject((String) reports.next()).keys();
            while (users.hasNext()) {
                key = (String) users.next();
            }
        }
        return key;
    }

    /**
     * issueControl holds the issue settings JSON, at most 1024 characters. deadLineDate is
     * required, so -1 stands for no deadline.
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(ProcessTask.class,
            new Table("FR_PROCESS_TASK"), new FieldColumnMapper[]{
            new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
            new CommonFieldColumnMapper("name", Types.VARCHAR, new ColumnSize(255), false),
            new CommonFieldColumnMapper("creatorId", Types.BIGINT, new ColumnSize(8), false),
            new CommonFieldColumnMapper("createTime", Types.TIMESTAMP, new ColumnSize(10), true),
            new CommonFieldColumnMapper("processId", Types.BIGINT, new ColumnSize(8), false),
            new CommonFieldColumnMapper("parentId", Types.BIGINT, new ColumnSize(8), true),
            new CommonFieldColumnMapper("deadLineDate", Types.INTEGER, new ColumnSize(Types.INTEGER), false),
            new CommonFieldColumnMapper("deadLineType", Types.VARCHAR, new ColumnSize(8), true),
            new CommonFieldColumnMapper("remindControl", Types.VARCHAR, new ColumnSize(2048), true),
            new CommonFieldColumnMapper("leapfrogBack", Types.BOOLEAN, new ColumnSize(1), false),
            new CommonFieldColumnMapper("issueOver", Types.BOOLEAN, new ColumnSize(1), false),
            new CommonFieldColumnMapper("issueControl", Types.VARCHAR, new ColumnSize(1024), true)
    }, 0);
}
