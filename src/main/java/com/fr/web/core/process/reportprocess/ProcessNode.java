/*
 * A saved node of a process and the ways it is read: getAllProcessOperator parses reportControl on
 * each call into one operator per control, in array order. getAllRelatedUsers flattens those
 * operators into a deduplicated list of user ids. needAllComplete decides how ProcessTask splits
 * the node into work items: with it, one item holds every operator key; without it, each key gets
 * its own item. TABLE_MAPPER stores every field under a column of the same name.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.json.JSONArray;
import com.fr.stable.ArrayUtils;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.operator.ProcessOperator;

import java.sql.Types;

/**
 * A node of a process. authority: 11 '0'/'1' flags;
 * reportControl: JSON array of {"reportPath", "operator", "parameters"}; alertControl: the
 * alert-control JSON or null.
 */
public class ProcessNode {

    private long id = -1;
    private String name;
    private String authority;
    /**
     * Defaults to an empty array, so a node built without arguments yields no operators and no
     * users.
     */
    private String reportControl = "[]";
    private String alertControl;
    /**
     * True by default, so ProcessTask builds one shared work item for the node unless told
     * otherwise.
     */
    private boolean needAllComplete = true;
    private boolean needOfflineReport = false;

    public ProcessNode() {
    }

    /** The host's part. */
    public ProcessNode(String name, String authority, String reportControl, String alertControl,
                       boolean needAllComplete, boolean needOfflineReport) {
        this.name = name;
        this.authority = authority;
        this.reportControl = reportControl;
        this.alertControl = alertControl;
        this.needAllComplete = needAllComplete;
        this.needOfflineReport = needOfflineReport;
    }

    public long getId() {
        return id;
    }

    public String getAuthority() {
        return authority;
    }

    public String getReportControl() {
        return reportControl;
    }

    public String getAlertControl() {
        return alertControl;
    }

    public boolean isNeedAllComplete() {
        return needAllComplete;
    }

    public boolean isNeedOfflineReport() {
        return needOfflineReport;
    }

    /** The operator of each report control, in order. */
    public ProcessOperator[] getAllProcessOperator() throws Exception {
        // Malformed JSON throws here, during the parse, before any operator is built.
        JSONArray controls = new JSONArray(reportControl);
        ProcessOperator[] operators = new ProcessOperator[controls.length()];
        for (int i = 0; i < operators.length; i++) {
            // Each entry goes through ReportControl, which extracts its operator.
            operators[i] = new ReportControl(controls.getJSONObject(i)).getOperator();
        }
        return operators;
    }

    /**
     * The users of this node whose entries reach the holder of key on the next node: every user
     * the node's operators name, since each of them hands on to every next-node key.
     */
    public long[] getAllRelatedUsers(String key) {
        long[] ids = new long[0];
        // A failure is logged rather than thrown, and the ids gathered before it, often none, are
        // still returned.
        try {
            for (ProcessOperator operator : getAllProcessOperator()) {
                ids = ArrayUtils.addAll(ids, operator.getAllUserId());
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
        // Keeps first occurrences in order: operators naming [3, 5] and [5, 7] give [3, 5, 7].
        return ProcessUtils.unique(ids);
    }

    /**
     * authority is limited to 32 characters, and reportControl is a long text column of 10240.
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(ProcessNode.class,
            new Table("FR_PROCESS_NODE"), new FieldColumnMapper[]{
            new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
            new CommonFieldColumnMapper("name", Types.VARCHAR, new ColumnSize(255), true),
            new CommonFieldColumnMapper("authority", Types.VARCHAR, new ColumnSize(32), false),
            new CommonFieldColumnMapper("reportControl", Types.LONGVARCHAR, new ColumnSize(10240), false),
            new CommonFieldColumnMapper("alertControl", Types.VARCHAR, new ColumnSize(1024), true),
            new CommonFieldColumnMapper("needAllComplete", Types.BOOLEAN, new ColumnSize(1), false),
            new CommonFieldColumnMapper("needOfflineReport", Types.BOOLEAN, new ColumnSize(1), false)
    }, 0);
}
