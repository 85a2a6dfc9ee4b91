package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.json.JSONObject;

import java.sql.Types;

/**
 * A process: an ordered list of nodes. PLACEHOLDER: filled by issue 5.
 * nodes: JSON array of the node ids, in order, e.g. "[3,4]".
 */
public class ReportProcess extends ProcessElement {

    private String nodes = "[]";

    public ReportProcess() {
    }

    /** The host's part: a process of those saved nodes. */
    public ReportProcess(String name, long creatorId, long[] nodeIds) {
        throw new UnsupportedOperationException("issue 5");
    }

    public ProcessNode getNode(int idx) {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getNodeCount() {
        throw new UnsupportedOperationException("issue 5");
    }

    public String[] getNodesArr() {
        throw new UnsupportedOperationException("issue 5");
    }

    public boolean isStraightLineProcess() {
        throw new UnsupportedOperationException("issue 5");
    }

    public JSONObject createDetailedJSONObject() throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(ReportProcess.class,
            new Table("FR_REPORT_PROCESS"), new FieldColumnMapper[]{
            new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
            new CommonFieldColumnMapper("name", Types.VARCHAR, new ColumnSize(255), false),
            new CommonFieldColumnMapper("creatorId", Types.BIGINT, new ColumnSize(8), false),
            new CommonFieldColumnMapper("createTime", Types.TIMESTAMP, new ColumnSize(10), true),
            new CommonFieldColumnMapper("nodes", Types.VARCHAR, new ColumnSize(1024), false)
    }, 0);
}
