package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.web.core.process.reportprocess.operator.ProcessOperator;

import java.sql.Types;
import java.util.List;

/**
 * A process sent out by its creator. PLACEHOLDER: filled by issue 5. deadLineDate -1 means no
 * deadline, deadLineType "d", "w" or "m"; remindControl: remind-control JSON or null;
 * issueControl: the issue settings last given to ProcessManager.issue.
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

    public ProcessTask() {
    }

    /** The host's part. */
    public ProcessTask(String name, long creatorId, long processId) {
        throw new UnsupportedOperationException("issue 5");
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

    public String getRemindControl() {
        return remindControl;
    }

    public boolean isLeapfrogBack() {
        return leapfrogBack;
    }

    public boolean isIssueOver() {
        return issueOver;
    }

    public ReportProcess getProcess() throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public void issue() throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public void issueTask(ProcessTaskImpl impl) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public void makeIssueOver() throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public void onResume() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void clear() {
        throw new UnsupportedOperationException("issue 5");
    }

    public List<ProcessTaskImpl> getAllProcessTaskImpl(int nodeIdx) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public List<ProcessTaskImpl> getAllProcessTaskImpl(long taskId) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public List<ProcessTaskImpl> getAllTaskImpl() throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public List<ProcessTaskImpl> getProcessTaskImplByUsername(String key, int nodeIdx) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public List<ProcessTaskImpl> getProcessTaskImplByRole(String key, int nodeIdx) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public ProcessOperator getAllProcessOperator(int nodeIdx) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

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
