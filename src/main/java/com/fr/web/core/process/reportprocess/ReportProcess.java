package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.dao.ProcessNodeDAO;
import com.fr.web.core.process.reportprocess.operator.ProcessOperator;

import java.sql.Types;

/**
 * A process: an ordered list of nodes. nodes: JSON array of the node ids, in order, e.g. "[3,4]";
 * each entry is read back as the node id (ProcessUtils.getIdFromStr).
 */
public class ReportProcess extends ProcessElement {

    /**
     * Starts as an empty array, so a process with no nodes has a node count of zero.
     */
    private String nodes = "[]";

    public ReportProcess() {
    }

    /** The host's part: a process of those saved nodes. */
    public ReportProcess(String name, long creatorId, long[] nodeIds) {
        this.name = name;
        this.creatorId = creatorId;
        JSONArray ja = new JSONArray();
        // The order of nodeIds is the node order; e.g. {3, 4} is stored as "[3,4]".
        for (long nodeId : nodeIds) {
            ja.put(nodeId);
        }
        this.nodes = ja.toString();
    }

    /** The node at that index, null outside the list or when it cannot be loaded. */
    public ProcessNode getNode(int idx) {
        // Parses the nodes text again on each call.
        String[] arr = getNodesArr();
        if (idx < 0 || idx >= arr.length) {
            return null;
        }
        try {
            // A non-numeric entry gives id -1 from getIdFromStr. Any exception from the lookup is
            // logged, and then null is returned.
            return ProcessNodeDAO.getInstance().findByID(ProcessUtils.getIdFromStr(arr[idx]));
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    public int getNodeCount() {
        return getNodesArr().length;
    }

    /**
     * Malformed nodes text yields an empty array, so the process then counts as having no nodes.
     */
    public String[] getNodesArr() {
        try {
            JSONArray ja = new JSONArray(nodes);
            String[] arr = new String[ja.length()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = ja.getString(i);
            }
            return arr;
        } catch (JSONException e) {
            return new String[0];
        }
    }

    /** True when every node has one report control whose operator names one user or role. */
    public boolean isStraightLineProcess() {
        // A process with no nodes counts as straight-line. A node that cannot be loaded makes
        // getNode return null. The resulting exception is caught, and the answer is false.
        for (int i = 0; i < getNodeCount(); i++) {
            try {
                ProcessOperator[] operators = getNode(i).getAllProcessOperator();
                if (operators.length != 1 || operators[0].getOperatorCount() != 1) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /** The list entry plus "nodes": each node's authority, report controls and options. */
    public JSONObject createDetailedJSONObject() throws Exception {
        JSONObject jo = createJSONObject();
        JSONArray nodeArr = new JSONArray();
        for (int i = 0; i < getNodeCount(); i++) {
            ProcessNode node = getNode(i);
            JSONObject nodeJSON = new JSONObject();
            nodeJSON.put("id", node.getId());
            nodeJSON.put("authority", node.getAuthority());
            // The node's report control text must be a JSON array, or this constructor throws.
            nodeJSON.put("reportControl", new JSONArray(node.getReportControl()));
            nodeJSON.put("needAllComplete", node.isNeedAllComplete());
            nodeJSON.put("needOfflineReport", node.isNeedOfflineReport());
            nodeArr.put(nodeJSON);
        }
        jo.put("nodes", nodeArr);
        return jo;
    }

    /**
     * The nodes column holds up to 1024 characters of JSON. Only createTime may be null.
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(ReportProcess.class,
            new Table("FR_REPORT_PROCESS"), new FieldColumnMapper[]{
            new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
            new CommonFieldColumnMapper("name", Types.VARCHAR, new ColumnSize(255), false),
            new CommonFieldColumnMapper("creatorId", Types.BIGINT, new ColumnSize(8), false),
            new CommonFieldColumnMapper("createTime", Types.TIMESTAMP, new ColumnSize(10), true),
            new CommonFieldColumnMapper("nodes", Types.VARCHAR, new ColumnSize(1024), false)
    }, 0);
}
