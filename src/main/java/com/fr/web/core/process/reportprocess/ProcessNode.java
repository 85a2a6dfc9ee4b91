package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.web.core.process.reportprocess.operator.ProcessOperator;

import java.sql.Types;

/**
 * A node of a process. PLACEHOLDER: filled by issue 5. authority: 11 '0'/'1' flags;
 * reportControl: JSON array of {"reportPath", "operator", "parameters"}; alertControl: the
 * alert-control JSON or null.
 */
public class ProcessNode {

    private long id = -1;
    private String name;
    private String authority;
    private String reportControl = "[]";
    private String alertControl;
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

    public ProcessOperator[] getAllProcessOperator() throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public long[] getAllRelatedUsers(String key) {
        throw new UnsupportedOperationException("issue 5");
    }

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
