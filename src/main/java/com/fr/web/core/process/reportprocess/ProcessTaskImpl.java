/*
 * Holds one work item of a report approval process: a row mapped by TABLE_MAPPER that is tied to a
 * ProcessTask and a ReportProcess, and that records the node the item sits on, who must still act
 * and per-report completion flags, all kept as JSON strings. Callers move it forward with taskPass
 * or taskReport (taskForward, then checkLastAndToNext, then nodeToNext or taskClose) and backward
 * with taskBack (sendBackTo). Each step rewrites completeState, nodeRoute and the sender fields
 * and saves through ProcessTaskImplDAO. The task and process objects load lazily through
 * initProcessTask and initReportProcess, so most readers call one of these before using them.
 * Alert and overtime timers are started by onIssue and onResume and after each node change, and
 * are cancelled by fireTaskClose and clear.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.ConfigManager;
import com.fr.base.EmailManager;
import com.fr.base.FRContext;
import com.fr.base.Utils;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.general.ComparatorUtils;
import com.fr.general.DateUtils;
import com.fr.general.FArray;
import com.fr.general.FRLogger;
import com.fr.general.Inter;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.report.utils.ReportDelimiter;
import com.fr.stable.ArrayUtils;
import com.fr.web.Browser;
import com.fr.web.core.A.SC;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.SystemToast;
import com.fr.web.core.process.reportprocess.dao.AlertToastDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessNodeDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import com.fr.web.core.process.reportprocess.dao.RemindToastDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;
import com.fr.web.core.process.reportprocess.dao.StashDataDAO;
import com.fr.web.core.process.reportprocess.operator.ProcessOperator;
import com.fr.web.core.process.reportprocess.operator.ProcessOperatorManager;
import com.fr.web.core.utils.ExportUtils;
import com.fr.write.io.exporter.WriteHTMLExporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("all")
public class ProcessTaskImpl implements Cloneable {
    /**
     * Key names used in the JSON this class builds and in the son-task records. Several share one
     * string: TASK_ID and SON_TAG_ID both write "taskId".
     */
    public static final String TASK_ID = "taskId";
    public static final String FR_TASK_ID = "frTaskId";
    public static final String PROCESS_ID = "processId";
    public static final String CURRENT_NODE_IDX = "currentNodeIdx";
    public static final String OPERATOR_JSON = "operatorJSON";
    public static final String REPORT_OFFSET = "reportOffset";
    public static final String OPERATOR_OFFSET = "operatorOffset";
    public static final String OPERATOR_OFFSET_NAME = "operatorOffsetName";
    public static final String NEED_ALL_COMPLETE = "needAllComplete";
    public static final String COMPLETE_STATE = "completeState";
    public static final String STATE = "state";
    public static final String STATE_NAME = "stateName";
    public static final String SENDER_ID = "senderId";
    public static final String SENDER = "sender";
    public static final String SEND_TIME = "sendTime";
    public static final String CREATE_TIME = "createTime";
    public static final String NOTE = "note";
    public static final String NODE_ROUTE = "nodeRoute";
    public static final String CUTPAGE = "cutpage";

    public static final String SON_TASK_IDS = "sonTaskId";
    public static final String PARENT_ID = "parentId";
    public static final String SON_TAG_NODE_IDX = "nodeIdx";
    public static final String SON_TAG_USER_ID = "userId";
    public static final String SON_TAG_ID = "taskId";

    public static final String ALERTED = "alerted";
    public static final String DEADLINE = "deadLine";
    
    
    public static final String OPERATOR_DELIMITER = ":";                         //存入DB中的格式   
    public static final int CURRENT_OPERATOR = 1;      //当前节点的操作用户和角色
    public static final int DATA_SOURCE = 3;  //参照上一节点录入用户和角色

    /**
     * Length of the text "{}". When operatorJSON.length() is greater than this, the operator map
     * has at least one entry, and getAllSender and createJSONObject then take sender names from
     * that map.
     */
    public static final int EMPTY_OPERATORJSON = 2;

    public static final String OPERATOR = "operator";
    /**
     * Flag values stored for each operator inside completeState: 1 once that operator has acted, 0
     * while the operator is still pending.
     */
    public static int COMPLETE = 1;
    public static int NOT_COMPLETE = 0;

    /**
     * getSenderId compares the sender name with this value and maps a match to
     * ProcessUtils.ADMIN_ID.
     */
    public static final String ADMIN = "admin";
    public static final String ROLE_DIFF = "_";

    /**
     * Operator count at which isDirectToNext lets a node move on without waiting for other
     * operators.
     */
    public static final int SINGLE_OPERATOR = 1;
    private static final String PROCESS_ALERT = "process_alert";
    private static final String PROCESS_REMIND = "process_remind";
    /**
     * Step added to currentNodeIdx to reach the next node. The test currentNodeIdx > MIN_INDEX - 1
     * means the item is past node 0.
     */
    private static final int MIN_INDEX = 1;


	/*
     *designed fields in database
	 */
    private long id = -1;
    private long frTaskId = -1;  //将processTaskImpl与报表做关联
    private String name;
    private long taskId = -1;
    private ProcessTask task;
    private long processId = -1;
    private ReportProcess process;
    private int currentNodeIdx = -1;
    /**
     * JSON object keyed by user or role names. Only the keys are read, by the sender and
     * back-target code; getNewOperateJSON fills every value with "0".
     */
    private String operatorJSON = "{}";
    private boolean dataSource = true;
    /**
     * Nested JSON of the form {reportKey: {operatorName: 0 or 1}}, for example
     * {"r1":{"ann":1,"bob":0}}. It starts as "{}", which checkAllComplete treats as fully
     * complete.
     */
    private String completeState = "{}";
    private boolean needAllComplete = true;
    private int reportOffset = -1;
    /**
     * Id of the operator this item was routed to. isAllComplete groups items by this value or by
     * operatorOffsetName.
     */
    private long operatorOffset = -1;
    private String operatorOffsetName = "";
    /**
     * Stays -1 until getDefaultState or a caller sets it. The values written in this class are 2
     * (taskPass), 3 (sendBackTo), 4 (taskClose, tested by isClosed) and 5 (dealTaskOverTime).
     */
    private int state = -1;
    private long senderId = -1;
    private String sender = "";
    private Date sendTime = new Date();
    private Date createTime = new Date();
    private String note;
    private long parentId = -1;
    /**
     * JSON array of {nodeIdx, userId, taskId} records appended by taskDistribute. It stays null
     * until the first record is added.
     */
    private String sonTaskId;

    /**
     * Set only by startAlertSchedule and startOverTimeSchedule. Each one is cancelled before it is
     * replaced, and both are cancelled by fireTaskClose and clear.
     */
    private Timer alertTimer = null;
    private Timer overTimer = null;

    /**
     * JSON array of one-key objects {"nodeIdx": operatorName} in visit order, for example
     * [{"0":"ann"},{"1":"bob"}]. It starts as "[]".
     */
    private String nodeRoute;
    
    /**
     * Mirrors the alerted column. It stops startAlertSchedule from firing again for an alert time
     * that has already passed.
     */
    private boolean alerted = false;

    public boolean isNeedAllComplete() {                                       
        return needAllComplete;
    }

    public ProcessTaskImpl() {
    }

    /*
    *用于首次创建
    * task 上一级任务
    * operatorJSON reportOffset 条件对应的可录入用户和角色
    */
    public ProcessTaskImpl(ProcessTask task, String operatorJSON, int reportOffset, int defaultOffset, boolean needAllComplete) {
        // Copies the ids from the parent task and starts at node 0 with an empty route. The offset
        // name is resolved from defaultOffset and the sender from the task's creator.
        this.task = task;
        this.taskId = task.getId();
        this.processId = task.getProcessId();
        this.parentId = task.getParentId();
        this.currentNodeIdx = 0;
        this.nodeRoute = initNodeRoute();
        this.operatorJSON = operatorJSON;                  
        this.reportOffset = reportOffset;
        this.operatorOffset = defaultOffset;
        operatorOffsetName = ProcessUtils.getUserNameById(defaultOffset);
        this.needAllComplete = needAllComplete;
        // getDefaultState reads currentNodeIdx, so the index must already be 0 here. The state
        // comes from node 0's authority, or -1 when that lookup fails.
        this.state = getDefaultState();
        this.senderId = task.getCreatorId();
        this.sender = ProcessUtils.getUserNameById(task.getCreatorId());
        // deadLine is counted from the current time using the task's amount and unit; -1 gives no
        // deadline.
        deadLine = getDeadLineDate(task.getDeadLineDate(), task.getDeadLineType());

        // A failed process lookup is only logged. process stays null, and the next
        // initReportProcess call tries again.
        try {
            this.process = ReportProcessDAO.getInstance().findByID(task.getProcessId());
        } catch (Exception e) {
            FRContext.getLogger().error("error on init processTaskImpl");
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public long getTaskId() {
        return this.taskId;
    }

    public long getFrTaskId() {
        return frTaskId;
    }

    public void setFrTaskId(long frTaskId) {
        this.frTaskId = frTaskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getProcessId() {
        return this.processId;
    }

    public ProcessTask getTask() {
        return task;
    }

    public void setTask(ProcessTask task) {
        this.task = task;
    }

    public int getCurrentNodeIdx() {
        return currentNodeIdx;
    }

    public void setCurrentNodeIdx(int currentNodeIdx) {
        this.currentNodeIdx = currentNodeIdx;
    }

    public int getReportOffset() {
        return reportOffset;
    }

    public void setOperatorOffset(long operatorOffset) {
        this.operatorOffset = operatorOffset;
    }

    public void setOperatorOffsetName(String operatorOffsetName) {
        this.operatorOffsetName = operatorOffsetName;
    }

    public long getOperatorOffset() {
        return operatorOffset;
    }

    public String getOperatorOffsetName() {
        return operatorOffsetName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setNodeRoute(String nodeRoute) {
        this.nodeRoute = nodeRoute;
    }

    public long getParentId() {
        return parentId;
    }

    //用于初始化TaskImpl,设置OperatorJSON
    public void setOperateJSON(String operatorJSON) {
        this.operatorJSON = operatorJSON;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Loads the process on demand and returns null when it cannot be loaded, so callers of getNode
     * and getCurrentNode must handle null.
     */
    public ProcessNode getNode(int idx) {
        initReportProcess();
        return process != null ? process.getNode(idx) : null;
    }

    public ProcessNode getCurrentNode() {
        return getNode(currentNodeIdx);
    }

    public String getNodeRoute() {
        return this.nodeRoute;
    }

    /**
     * Returns the last index of the route array: "[]" gives -1, two entries give 1, and text that
     * cannot be parsed gives 0.
     */
    public int getCurrentRouteIdx() {
        try {
            JSONArray nodeRouteArray = new JSONArray(nodeRoute);
            return nodeRouteArray.length() - 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the highest node index recorded in the route. For example,
     * [{"0":"a"},{"2":"b"},{"1":"c"}] gives 2; an empty route or a parse failure gives 0.
     */
    public int getMaxRoutePoint() {
        try {
            int to = 0;
            JSONArray nodeRouteArray = new JSONArray(nodeRoute);
            for (int i = 0; i < nodeRouteArray.length(); i++) {
                JSONObject nodeJSON = nodeRouteArray.getJSONObject(i);
                to = Math.max(getNodeIdxFromNode(nodeJSON), to);
            }
            return to;
        } catch (Exception e) {
            return 0;
        }
    }

	/**
	 * Keeps the last key the iterator yields. Route entries hold one key, so that key is the node
	 * index. An empty object parses "", which throws NumberFormatException to the caller.
	 */
	private int getNodeIdxFromNode(JSONObject nodeJSON) {
		String nodeIdxStr = "";
		Iterator iterator = nodeJSON.keys();
		while (iterator.hasNext()) {
		        nodeIdxStr = Utils.objectToString(iterator.next());
		}
		return Integer.parseInt(nodeIdxStr);
	}

    private String initNodeRoute() {
        JSONArray routeArray = new JSONArray();
        return routeArray.toString();
    }

    /**
     * Replaces the whole completion map with the given JSON text; nothing is merged.
     */
    public void initCompleteState(String operatorArr) {
        this.completeState = operatorArr;
    }

    public String getCompleteState() {
        return completeState;
    }

    public void setUseDataSource(boolean dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isUseDataSource() {
        return this.dataSource;
    }

    /**
     * Keeps every report and operator key and sets each flag to NOT_COMPLETE, so
     * {"r1":{"a":1,"b":0}} becomes {"r1":{"a":0,"b":0}}. If parsing fails, the old value stays.
     * Only the field changes; nothing is saved here.
     */
    public void resetCompleteState() {
        if (completeState == null) {
            return;
        }
        try {
            JSONObject report_operatorJSONObject = new JSONObject(completeState);
            Iterator bigIt = report_operatorJSONObject.keys();
            while (bigIt.hasNext()) {
                JSONObject operatorJSONObject = report_operatorJSONObject.getJSONObject(Utils.objectToString(bigIt.next()));
                Iterator smallIt = operatorJSONObject.keys();
                while (smallIt.hasNext()) {
                    operatorJSONObject.put(Utils.objectToString(smallIt.next()), NOT_COMPLETE);
                }
            }
            this.completeState = report_operatorJSONObject.toString();
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * True only when no flag equals NOT_COMPLETE, so "{}" counts as complete. A parse error or a
     * value that is not an integer gives false.
     */
    public boolean checkAllComplete() {
        try {
            JSONObject report_operatorJSONObject = new JSONObject(this.completeState);
            Iterator jsonIt = report_operatorJSONObject.keys();
            while (jsonIt.hasNext()) {
                JSONObject report_operatorJSON = report_operatorJSONObject.getJSONObject(Utils.objectToString(jsonIt.next()));
                Iterator it = report_operatorJSON.keys();
                while (it.hasNext()) {
                    String itemStr = Utils.objectToString(it.next());
                    if (report_operatorJSON.getInt(itemStr) == NOT_COMPLETE) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * While the name field is null, the name comes from the lazily loaded task. Otherwise, and
     * when the task cannot be found, the result is an empty string.
     */
    public String getName() {
        if (this.name == null) {
            this.initProcessTask();
            if (task != null) {
                return task.getName();
            }
        }
        return "";
    }

    /**
     * Derives the id from the sender name, not from the senderId field. The name "admin" maps to
     * ProcessUtils.ADMIN_ID.
     */
    public long getSenderId() {
        if (ComparatorUtils.equals(sender, ADMIN)) {
            return ProcessUtils.ADMIN_ID;
        }
        return ProcessUtils.getUserIdFromStr(sender);
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getSender() {
        return sender;
    }

    /**
     * 获取发表人
     */
    public String getSender(boolean isRealName) {
        return ProcessUtils.getUserName(getSenderId(), isRealName);
    }

    /**
     * 全部完成的表单有不同发表人
     */
    public Object getAllSender(boolean isRealName) {
        if (operatorJSON.length() > EMPTY_OPERATORJSON && isNeedAllComplete()) {
            return getAllSenderFromOperatorJSON();
        }
        return getAllSender(false, isRealName);
    }
    
    /**
     * Joins the display names of the operator map keys with commas and cuts the trailing comma, so
     * keys ann and bob give "Ann,Bob".
     */
    public String getAllSenderStrFromOperatorJSON() {
    	String senderAll = "";
    	try {
	    	JSONObject operatorJSON = getOperateJSON();
	    	Iterator iter = operatorJSON.keys();
			while (iter.hasNext()) {
				String key = iter.next().toString();

				senderAll += ProcessUtils.getUserNameText(key, true) + ",";
			}
    	} catch (Exception e) {
    		FRContext.getLogger().error(e.getMessage(), e);
    	}
		return senderAll.substring(0, senderAll.length() - 1);
    }

    /**
     * Same names as getAllSenderStrFromOperatorJSON, collected as an FArray instead of a joined
     * string. A parse failure is logged and yields an empty array.
     */
    public FArray getAllSenderFromOperatorJSON() {
    	FArray dataList = new FArray();
    	try {
	    	JSONObject operatorJSON = getOperateJSON();
	    	Iterator iter = operatorJSON.keys();
			while (iter.hasNext()) {
				String key = iter.next().toString();

				dataList.simpleAdd(ProcessUtils.getUserNameText(key, true));
			}
    	} catch (Exception e) {
    		FRContext.getLogger().error(e.getMessage(), e);
    	}
		return dataList;
    }

    /**
     * 获取所有的发表人
     */
    public String getAllSenderStr(boolean isRealName) {
    	return Utils.objectToString(getAllSender(true, isRealName));
    }

    /**
     * 获取所有发表人
     */
    public Object getAllSender(boolean isSequence, boolean isRealName) {
        if (currentNodeIdx > MIN_INDEX - 1) {
        	initReportProcess();
			if (process == null) {
				return getSender(isRealName);
			}
            ProcessNode previousNode = process.getNode(currentNodeIdx - 1);
			if (previousNode == null) {
				return getSender(isRealName);
			}

            long[] senderIds = null;
            
            if (previousNode.isNeedAllComplete()) {

                String completeStateStr = getCompleteState();
                try {

                    JSONObject completeStateJSON = new JSONObject(completeStateStr);

                    Iterator jsonIt = completeStateJSON.keys();
                    List<JSONObject> userList = new ArrayList<JSONObject>();

                    while (jsonIt.hasNext()) {
                        userList.add(completeStateJSON.getJSONObject(jsonIt
                                .next().toString()));
                    }
                    for (int i = 0; i < userList.size(); i ++) {
                    	String[] names = JSONObject.getNames(userList.get(i));
                    	for (int j = 0; j < names.length; j ++) {
                    		senderIds = ProcessUtils.unique(ArrayUtils.addAll(senderIds, previousNode.getAllRelatedUsers(names[j])));
                    	}
                    }
                } catch (JSONException e) {
                	FRContext.getLogger().error(e.getMessage(), e);
                }
               if (senderIds != null && senderIds.length > 1) {
                    FArray senderArray = new FArray();
                    String senderStr = "";
                    for (long id : senderIds) {
                        String sender =  ProcessUtils.getUserName(id, isRealName);
                        senderArray.simpleAdd(sender);
                        senderStr += sender + " ";
                    }
                    return isSequence ? senderStr : senderArray;
                }
                
            } 
        }
        return getSender(isRealName);
    }

    /**
     * Returns 0 when the task cannot be loaded.
     */
    public long getCreatorId() {
        initProcessTask();
        if (task != null) {
            return task.getCreatorId();
        }
        return 0;
    }

    public Date getDeadLine() {
        return deadLine;
    }

    public String getStateName() {
        return ProcessManager.getTaskStateName(this.state);
    }

    /**
     * Looks up the node id at currentNodeIdx in the process's node list (an out-of-range index
     * passes ""), loads that node and maps its authority to a state. A node that is not found, or
     * any exception, gives -1.
     */
    private int getDefaultState() {
        String[] nodeArr = getNodeArrFromProcess();
        long nodeId = ProcessUtils.getIdFromStr(nodeArr.length > currentNodeIdx ?
                nodeArr[currentNodeIdx] : "");
        try {
            ProcessNode node = ProcessNodeDAO.getInstance().findByID(nodeId);
            return ProcessManager.getStateByAuthority(node.getAuthority());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Passing -1 leaves out the reportControl, reportPath and cutpage fields.
     */
    public JSONObject createJSONObject() throws JSONException {
		return createJSONObject(-1);
	}

    /**
     * Builds the list-view summary. Any exception, for example a task or process that cannot be
     * loaded, goes to tryCleanDamageTaskImpl. That call clears the item from the manager and the
     * table when task or process is null, and the partly filled object is still returned.
     */
    public JSONObject createJSONObject(long userId) throws JSONException {
        JSONObject jo = new JSONObject();
        try {
            JSONObject jsonObject;

            initProcessTask();
            long creatorId = task.getCreatorId();

            jo.put("name", task.getName());
            jo.put("creatorId", creatorId);
            jo.put("creatorName", ProcessUtils.getUserName(creatorId));
            if (deadLine != null) {
                jo.put("deadLine", DateUtils.getDate2Str("yyyy-MM-dd HH:mm", deadLine));
            }
            initReportProcess();
            ProcessNode node = process.getNode(currentNodeIdx);
            
            // A closed item shows an all-zero authority string in place of the node's authority.
            jo.put("authority", isClosed() ? "00000000000" : node.getAuthority());

            if (userId != -1) {
                String reportControlStr = node.getReportControl();

	           	jo.put("reportControl", node.getReportControl());

                JSONArray ja = new JSONArray(reportControlStr);

                for (int i = 0; i < ja.length(); i++) {
                    jsonObject = ja.getJSONObject(i);
                    // Only the first report control whose operator covers userId supplies
                    // reportPath and cutpage.
                    if (ProcessOperatorManager.createOperator(jsonObject.optString(OPERATOR)).isUnderTakeBy(userId)) {
                        jo.put("reportPath", jsonObject.optString("reportPath"));
                        getCutpageAndPutInParameters(node, jo);
                        jo.put("parameters", "parameters");

                        break;
                    }
                }
                
            }
            jo.put("needOfflineReport", node.isNeedOfflineReport());
            jo.put("id", id);
            jo.put("taskId", taskId);
            jo.put("state", state);
            jo.put("stateName", getStateName());
            if (operatorJSON.length() > EMPTY_OPERATORJSON && isNeedAllComplete()) {   //如果完成态可录入，发布者根据操作人
                jo.put("sender", getAllSenderStrFromOperatorJSON());
            } else {
                jo.put("sender", getAllSenderStr(true));
            }
            jo.put("sendTime", DateUtils.getDate2Str("yyyy-MM-dd HH:mm", sendTime));
        } catch (Exception e) {
            boolean cleaned = tryCleanDamageTaskImpl();
            if (!cleaned) {
                FRContext.getLogger().error("error on taskImpl, id is " + id);
            }
        }
        return jo;
    }

    /**
     * Adds the current node index, the route reduced to node indexes, the notes parsed as an array
     * (empty when note is null or ""), and the process details when the process loads.
     */
    public JSONObject createDetailedJSONObject() throws Exception {
        JSONObject jo = createJSONObject();
        
        jo.put(CURRENT_NODE_IDX, currentNodeIdx);
        JSONArray nodeRouteArr = getNodeIdxFromNodeRoute(nodeRoute);
        jo.put(NODE_ROUTE, nodeRouteArr);

        JSONArray noteArr = new JSONArray();
        if (note != null && note.length() > 0) {
            noteArr = new JSONArray(note);
        }
        jo.put("note", noteArr);

        initReportProcess();
        if (process != null) {
            jo.put("process", process.createDetailedJSONObject());
        }

        return jo;
    }

    /**
     * Collects every key of every route entry as an integer, so [{"0":"a"},{"1":"b"}] gives [0,1].
     */
    private JSONArray getNodeIdxFromNodeRoute(String route) throws JSONException {
        JSONArray routeNodeIdxArray = new JSONArray();
        JSONArray routeArray = new JSONArray(route);
        for (int i = 0; i < routeArray.length(); i++) {
            JSONObject routeJ = routeArray.getJSONObject(i);
            Iterator it = routeJ.keys();
            while (it.hasNext()) {
                String key = Utils.objectToString(it.next());
                routeNodeIdxArray.put(Integer.parseInt(key));
            }
        }
        return routeNodeIdxArray;
    }

    //得到当前节点的操作权限值
    public String getCurrentOperator() {
    	
        initReportProcess();
        if (process != null) {
            ProcessNode node = process.getNode(currentNodeIdx);
            return node != null ? node.getAuthority() : "";
        } 
        return "";
    }

    //得到当前节点的操作权限名称
    public String getCurrentOperatorName() {
    	
        initReportProcess();
        if (process != null) {
            ProcessNode node = process.getNode(currentNodeIdx);
            return node != null ? ProcessManager.getTaskAuthorityName(node.getAuthority(), node.isNeedOfflineReport()) : "";
        } 
        return "";
    }

    //判断当前流程节点是否为userId的
    public boolean isUnderTakeBy(long userId) {
    	
        ProcessOperator[] operators = getCurrentUnderTaker();

        for (int i = 0; i < operators.length; i++) {
            if (operators[i].isUnderTakeBy(userId)) {
                return true;
            }
        }
        return false;
    }

    //判断流程是否已由userId完成
    public boolean isCompletedBy(long userId) throws Exception {
    	if (!isClosed() && isUnderTakeBy(userId)) {
    		return false;
    	}
    	
    	if (isClosed() && isUnderTakeBy(userId)) {
    		return true;
    	}
    	
        int nodeLength = currentNodeIdx;

        int indexMax = getMaxRoutePoint();
        if (indexMax > currentNodeIdx) {
            nodeLength = indexMax + 1;
        }
        for (int i = 0; i <= nodeLength; i++) {

            JSONObject json = new JSONObject(completeState);
            if (isReportCompletedByUser(userId, json.keys(), json)) {
                return true;
            } 
        }
        return false;
    }

    //判断当前流程是否与某人有关
    public boolean isRelatedWith(long userId) {
        // Checks every operator of every node in the process, whatever its completion state.
        long[] allRelateUser = getAllRelatedUsers();
        return ArrayUtils.contains(allRelateUser, userId);
    }

    /**
     * Skips entries flagged NOT_COMPLETE. For each completed entry, the operator name is expanded
     * to user ids, and the method returns true when userId is among them.
     */
    private boolean isReportCompletedByUser(long userId, Iterator it, JSONObject json) throws JSONException {
		while (it.hasNext()) {
		    JSONObject operatorJSON = json.getJSONObject(Utils.objectToString(it.next()));
		
		    Iterator operatorKeys = operatorJSON.keys();
		    while (operatorKeys.hasNext()) {
		        String key = Utils.objectToString(operatorKeys.next());
		        if (Integer.parseInt(operatorJSON.getString(key)) == NOT_COMPLETE) {
		            continue;
		        }
		        long[] ids = ProcessOperatorManager.getAllUserId(key);
		        if (ArrayUtils.contains(ids, userId)) {
		            return true;
		        }
		    }
		}
    	return false;
	}

    //返回当前节点上尚未完成的处理者ID
    public long[] getCurrentUnderTakerIds() {
        ProcessOperator[] operators = getCurrentUnderTaker();
        long[] operatorIds = new long[0];

        for (int i = 0; i < operators.length; i++) {
            operatorIds = ArrayUtils.addAll(operatorIds, operators[i].getAllUserId());
        }
        return ProcessUtils.unique(operatorIds);
    }

    /**
     * 获取当前流程节点的所有可处理人员
     */
    public long[] getCurrentNodeOperatorIds()throws Exception {
        ProcessOperator[] operators = getNodeUnderTaker(currentNodeIdx, true);
        long[] operatorIds = new long[0];

        for (int i = 0; i < operators.length; i++) {
            operatorIds = ArrayUtils.addAll(operatorIds, operators[i].getAllUserId());
        }
        return ProcessUtils.unique(operatorIds);
    }

    //得到所有与之相关的用户（包括流程中所有节点）
    public long[] getAllRelatedUsers() {
        initReportProcess();

        ProcessOperator[] operators = new ProcessOperator[0];
        if (process != null) {
            int nodeLength = process.getNodeCount();
            for (int i = 0; i < nodeLength; i++) {
                try {
                    operators = (ProcessOperator[])ArrayUtils.addAll(operators, getNodeUnderTaker(i, true));
                } catch (Exception e) {
                	FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        }

        long[] operatorIds = new long[0];
        for (int i = 0; i < operators.length; i++) {
        	if (operators[i] != null) {
        		operatorIds = ArrayUtils.addAll(operatorIds, operators[i].getAllUserId());
        	}
        }
        return ProcessUtils.unique(operatorIds);
    }


    /**
     * Turns any failure into an empty array, so isUnderTakeBy and getCurrentUnderTakerIds never
     * throw.
     */
    public ProcessOperator[] getCurrentUnderTaker() {
    	try {
    		return getNodeUnderTaker(currentNodeIdx);
    	} catch (Exception e) {
    		return new ProcessOperator[]{};
    	}
    }

    public ProcessOperator[] getNodeUnderTaker(int nodeIdx) throws Exception {
    	return getNodeUnderTaker(nodeIdx, false);
    }
    

    //流程中节点上的所有可处理者，全返或部分
    public ProcessOperator[] getNodeUnderTaker(int nodeIdx, boolean toReturnAll) throws Exception {
        initReportProcess();
        if (process == null) {
            return new ProcessOperator[0];
        }

        if (nodeIdx >= 0 && nodeIdx < process.getNodeCount()) {
            ProcessNode node = process.getNode(nodeIdx);     //所在节点
            String reportControlStr = node.getReportControl();
            JSONArray reportControlArr = new JSONArray(reportControlStr);
            if (reportControlArr.length() == 0) {
                return new ProcessOperator[0];
            }

            if (toReturnAll) {
                return node.getAllProcessOperator();
            }
            JSONObject report_operatorJSONObject = new JSONObject(completeState);

            List<ProcessOperator> operatorList = makeOperatorList(report_operatorJSONObject, report_operatorJSONObject.keys());
            return operatorList.toArray(new ProcessOperator[operatorList.size()]);
        }
        return new ProcessOperator[0];
    }

    /**
     * Reads only the first report control's parameters and copies the value of the entry named
     * "__cutpage__" into CUTPAGE. With no such entry, jo is left unchanged.
     */
    private void getCutpageAndPutInParameters(ProcessNode node, JSONObject jo) throws JSONException {
        String reportPathControl = node.getReportControl();    //所在节点
        JSONArray jsonArray = new JSONArray(reportPathControl);
        JSONObject object = (JSONObject) jsonArray.get(0);
        JSONArray parameters = (JSONArray) object.get("parameters");
        JSONObject cutpageJO;
        for (int i = 0; i < parameters.length(); i++) {
            cutpageJO = (JSONObject) parameters.get(i);
            if (ComparatorUtils.equals(cutpageJO.get("name"), "__cutpage__")) {
                jo.put(CUTPAGE, cutpageJO.optString("value"));
                break;
            }
        }
    }

    //每张报表中尚未完成的处理者合并为一个操作者
    private List<ProcessOperator> makeOperatorList(JSONObject report_operatorJSONObject, Iterator keyIt) throws Exception{
        List<ProcessOperator> list = new ArrayList<ProcessOperator>();
        String operatorTypeId = "";  //##分隔
        String validUserId = "";
        while (keyIt.hasNext()) {
            JSONObject operatorJSONObject = report_operatorJSONObject.getJSONObject(Utils.objectToString(keyIt.next()));

            Iterator userIt = operatorJSONObject.keys();
            int operatorType = -1;
            validUserId = "";
            while (userIt.hasNext()) {
                String userId = Utils.objectToString(userIt.next());
                if (Integer.parseInt(operatorJSONObject.getString(userId)) == NOT_COMPLETE) {
                    if (operatorType < 0) {
                        operatorType = ProcessOperatorManager.getOperatorType(userId);
                    }
                    validUserId += userId + "##";
                }
            }
            if (validUserId.endsWith("##")) {
                validUserId = validUserId.substring(0, validUserId.length() - 2);
            }

            if (operatorType >= 0 && validUserId.length() > 0) {
                operatorTypeId = operatorType + "##";
                list.add(ProcessOperatorManager.createOperator(operatorTypeId + operatorTypeId + validUserId));
            }

        }

        return list;
    }
   
    /**
     * 获取用户草签报表路径
     */
    public String getUserReportPath(long userId) {
        ProcessNode node = getCurrentNode();

        String reportControlStr;
        try {
            reportControlStr = node.getReportControl();
            JSONArray reportControlArr = new JSONArray(reportControlStr);
            if (reportControlArr.length() == 0) {
            	return null;
            }
            
            if (reportControlArr.length() > 1) {
                for (int i = 0; i < reportControlArr.length(); i++) {
                    ReportControl control = new ReportControl(reportControlArr.getString(i));
                    if (control.isUnderTakeBy(userId)) {
                        return control.getReportPath();
                    }
                }
            }
            
        	ReportControl control = new ReportControl(reportControlArr.getString(0));
        	
        	return control.getReportPath();	
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Puts the item ids and sender on the request for the exporter, sets zip download headers
	 * named after the task, and writes the exported report into outputStream. A failure is
	 * reported through ProcessManager.error and not thrown, so the stream may be empty.
	 */
	public void makeOfflineReportData(HttpServletRequest request,HttpServletResponse response , 
		long userId, ByteArrayOutputStream outputStream){
		String reportPath = getUserReportPath(userId);
    	        	
        try {
        	request.setAttribute("__processtaskid__", id);
        	request.setAttribute("fr_task_id", frTaskId);
			request.setAttribute("fr_task_sender", this.sender);
			
            String reportName = getName();
            ExportUtils.setZipContext(response, Browser.resolve(request).getEncodedFileName4Download(reportName), true);

            new WriteHTMLExporter().export(outputStream, request, reportPath, id, userId);
            ProcessManager.log(userId, this, Inter.getLocText("FR-Engine_RP_Send_Offline_Report"));

        } catch (Exception e) {
            ProcessManager.error(userId, ProcessManager.getProcessName(task.getProcessId()), ProcessManager.getTaskName(getTaskId()), "Failed to send offline Report");
        }
	}
    
	/**
	 * 检查并发送报表
	 */
    public void checkAndSendOfflineEmail(HttpServletRequest request,HttpServletResponse response ) {
    	if (request == null || response == null) {
    		return;
    	}
    	
    	ProcessNode node = getCurrentNode();
    	if (!node.isNeedOfflineReport()) {
    		return;
    	}
    	
    	long[] userIds = getCurrentUnderTakerIds();
    	for (long userId : userIds) {
    		sendOfflineEmail(request, response, userId);
    	}
    }
    
    /**
     * 发送离线表单
     */
    private void sendOfflineEmail(HttpServletRequest request,HttpServletResponse response,long userId) {
       ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
       makeOfflineReportData(request, response, userId,outputStream);
       byte[] bytes = outputStream.toByteArray();

       String reportName = getName();
       String title = getName();

       File file = null;
       try {
			file = new File(FRContext.getCurrentEnv().getWebReportPath() + "/" + reportName + ".zip");                          
        	OutputStream oStream = new FileOutputStream(file);
        	try {
				oStream.write(bytes);
	        	oStream.flush();
        	} finally {
				oStream.close();
        	}
			
			boolean isSend = true;
			String to = null;
			//无效用户或没有邮箱时不发送
			if (ProcessUtils.invalidUser(userId)) {
				isSend = false;
			} else {
				to = ProcessUtils.getUserEmail(userId);
				if (to == null) {
					isSend = false;
				}
			}
			
			if (isSend) {
	            ConfigManager.getProviderInstance().getEmailManager().send(to, null, null, title,
	                    title, file);				
			}
         } catch (Exception e) {
        	FRContext.getLogger().error(e.getMessage(), e);
        } finally {
        	if (file != null) {
        		file.delete();
        	}
        }
    }

    /**
     * 是否为可录入报表的处理人员
     */
    public boolean isValidOfflineOperator(long userId, int nodeIdx) {
        return nodeIdx == currentNodeIdx && isUnderTakeBy(userId)  && getCurrentNode().isNeedOfflineReport();
    }

    /**
     * Stamps the note with the current time to the second.
     */
    public boolean addNote(int nodeIdx, String user, String message) {
        return addNote(nodeIdx, user, message, DateUtils.getDate2Str("yyyy-MM-dd HH:mm:ss", new Date()));
    }

    /**
     * Appends {nodeIdx, user, message, time} to the note array, sets the field, and then writes
     * only the note column. The DAO result is returned, and any exception gives false.
     */
    public boolean addNote(int nodeIdx, String user, String message, String timeStr) {
        try {
            JSONArray noteArr = note == null ? new JSONArray() : new JSONArray(note);
            JSONObject jo = new JSONObject();
            jo.put("nodeIdx", nodeIdx);
            jo.put("user", user);
            jo.put("message", message);
            jo.put("time", timeStr);
            noteArr.put(jo);
            String noteStr = noteArr.toString();
            this.setNote(noteStr);
            return ProcessTaskImplDAO.getInstance().updateNote(this.id, noteStr);
        } catch (Exception e) {
            return false;
        }
    }
    
	/**
	 * Targets the previous node and returns {} at node 0. For each report control it maps
	 * reportPath to the operators the item can be sent back to, merging controls that share a
	 * path. The operator map is this item's own; when that map is empty and the previous node is
	 * fully data-source, one is built from the sender names.
	 */
	public JSONObject getBackTarget() throws Exception {
		initReportProcess();
		int currentIdx = currentNodeIdx;
		JSONObject backTarget =new JSONObject();
		currentIdx--;
		if(currentIdx>=0 && process != null){
			ProcessNode node=process.getNode(currentIdx);
			String reportControlStr = node.getReportControl();
			JSONArray array = new JSONArray(reportControlStr);
			JSONObject operateJSON=getOperateJSON();
			if(operateJSON.length()==0&&lastNodeUseDataSource()){
					operateJSON=getNewOperateJSON();
			}
			boolean needAllComplete = node.isNeedAllComplete();
			// The operator the route recorded for the previous node, or "" when that node never
			// appears in the route.
			String op=getBackOperator(currentIdx);
			if (array.length() == 0) {
				return backTarget;
			}
			for (int j = 0; j < array.length(); j++) {
				JSONArray currentArray = null;
						ReportControl control = new ReportControl(array.getJSONObject(j));
						if(backTarget.has(control.getReportPath())){
							currentArray = (JSONArray)backTarget.get(control.getReportPath());
						}else{
							currentArray = new JSONArray();
						}
						backTarget.put(control.getReportPath(), control.getOperator().toJSONArray(operateJSON,needAllComplete, currentArray,op));
			}
		}
		return backTarget;
	}
	
	//直线流程且允许隔着返回（：若启动后不是第一个节点，则返回到启动节
	public boolean leapfrogBack()throws Exception {
		ProcessTask task = this.getTask();
		initReportProcess();
		return process != null && task.isLeapfrogBack() && process.isStraightLineProcess();
	}
	
	//只是直线流程，才能隔着返回（静止在第一个节点，禁止退回到启动节点）
    public void getStartTarget(JSONObject backTargetJ) throws Exception{
    	JSONObject startTarget = new JSONObject();
    	int nodeIdx=currentNodeIdx;
    //取到启动节点，计算权限出启动节点上到现在节点的可操作权限，活动用户到现在节点上的活动用户
    	if(leapfrogBack()&&nodeIdx>1){
    		ProcessNode node = process.getNode(0);
	    	String operator = getBackOperator(0);
			String reportControlStr = node.getReportControl();
			JSONArray array = new JSONArray(reportControlStr);
			JSONObject operateJSON=getOperateJSON();
			if(operateJSON.length()==0&&lastNodeUseDataSource()){
					operateJSON=getNewOperateJSON();
			}
			boolean needAllComplete = node.isNeedAllComplete();
			if (array.length() != 0) {
				for (int j = 0; j < array.length(); j++) {
					JSONArray currentArray = null;
							ReportControl control = new ReportControl(array.getJSONObject(j));
							if(startTarget.has(control.getReportPath())){
								currentArray = (JSONArray)startTarget.get(control.getReportPath());
							}else{
								currentArray = new JSONArray();
							}
							startTarget.put(control.getReportPath(), control.getOperator().toJSONArray(operateJSON,needAllComplete, currentArray,operator));
				}
			}
			backTargetJ.put("startTarget", startTarget);
    	}
    }
	
	/**
	 * Returns the operator name of the first route entry for startIdx, or "" when the route never
	 * visited that node.
	 */
	private String getBackOperator(int startIdx) throws JSONException{
		JSONArray nodes=new JSONArray(getNodeRoute());
		for(int i=0;i<nodes.length();i++){
			JSONObject jo=nodes.getJSONObject(i);
			Iterator it = jo.keys();
			while (it.hasNext()) {
				String s = Utils.objectToString(it.next());
				if(Integer.parseInt(s)==startIdx){
					return jo.getString(s);
				}
			}
		}
		return "";
	}
	
	/**
	 * Splits the string form of getAllSender(true) at commas and cuts each part at its first
	 * parenthesis. Each name is mapped to "0", so "Ann(a1),Bob" gives {"Ann":"0","Bob":"0"}.
	 */
	private JSONObject getNewOperateJSON() throws JSONException {
		String operateJSON = getAllSender(true).toString();
		String[] operates = operateJSON.split(",");
		JSONObject operate = new JSONObject();
		for (String op : operates) {
			operate.put(Pattern.compile("[()]").split(op)[0],"0");
		}
		return operate;
	}
	
	/**
	 * Reads the previous node, so currentNodeIdx must be at least 1. Each control's operator spec
	 * is cut at ":" and then at "##", and the second field is compared with DATA_SOURCE.
	 * "k:1##3##u1" gives 3, which matches. The result is true only when no control differs.
	 */
	private boolean lastNodeUseDataSource() throws JSONException{
		boolean useDataSource=true;
		int currentIdx=currentNodeIdx;
		String reportControlStr = process.getNode(currentIdx-1).getReportControl();
		JSONArray array = new JSONArray(reportControlStr);
		String operatorStr ="";
		for(int i=0;i<array.length();i++){
			operatorStr = array.getJSONObject(i).getString(OPERATOR);
			if(operatorStr!=null&&Integer.parseInt(operatorStr.split(OPERATOR_DELIMITER)[1].split("##")[1])!=DATA_SOURCE){
				useDataSource=false;
			}
		}
		return useDataSource;
	}
    
	/**
	 * Marks the caller's entry complete and refreshes the sender. The result depends on
	 * operatorJSON.
	 */
	public void taskBack(long userId, String operatorName, String operatorJSON,String startTarget) throws Exception{
		setCurrentOperatorCompleted(userId, operatorName);
		updateSendInfo(userId);
		// With no operator choice, every flag is reset to pending in memory and nothing is saved
		// here.
		if (operatorJSON == null) {
			this.resetCompleteState();
		} else {
			ProcessTask task = this.getTask();
			int currentIdx = getCurrentNodeIdx();
			// At node 0 nobody is sent back, but this item is still deleted and cleared below.
			if(currentIdx>0){
				currentIdx--;
				// The literal "startTarget" means the user picked the start node from
				// getStartTarget.
				if ("startTarget".equals(startTarget)) {
					currentIdx=0;
				}
				List<ProcessTaskImpl> taskImpls = task.getAllProcessTaskImpl(currentIdx);
				for (ProcessTaskImpl taskImpl : taskImpls) {
					String completeStateString=taskImpl.getCompleteState();
					JSONObject completeJSON=new JSONObject(completeStateString);
					// operatorJSON maps report keys to arrays of {value: operatorName}. Report
					// keys missing from a target item's completeState are skipped.
					JSONObject operator=new JSONObject(operatorJSON);
					Iterator it=operator.keys();
					while(it.hasNext()){
						String srcName=Utils.objectToString(it.next());
						if(!completeJSON.has(srcName)){
							continue;
						}
						JSONObject activeOperator=completeJSON.getJSONObject(srcName);
						JSONArray backOperatorArray=operator.getJSONArray(srcName);
						for(int i=0;i<backOperatorArray.length();i++){
							String targetName=backOperatorArray.getJSONObject(i).optString("value");
							if(activeOperator.has(targetName)){
								// The route is updated before the flag is reset and the target is
								// saved, so sendBackTo copies the extended route to the target.
								fireNodeChange(userId, operatorName, currentIdx,targetName);
								activeOperator.put(targetName, NOT_COMPLETE);
								// sendBackTo saves the target impl and may replace userId with the
								// first operator of the following node when leapfrogBack is on.
								// The replaced value is then used as the sender for the next
								// iteration.
								userId = sendBackTo(userId, task, currentIdx, taskImpl, completeJSON);
							}
						}
					}
				}
			}
			ProcessTaskImplDAO.getInstance().delete(this);
			this.clear();
		}
	}

	/**
	 * Sets to COMPLETE every one of the user's names from ProcessManager.getUserOps that already
	 * appears under the report key operatorName. With {"r1":{"ann":0,"bob":0}} and ops ["ann"],
	 * the result is {"r1":{"ann":1,"bob":0}}. An unknown key changes nothing, and the field is not
	 * saved here.
	 */
	public void setCurrentOperatorCompleted(long userId, String operatorName) throws Exception {
		JSONObject completeJO = new JSONObject(completeState);
		List<String> allUserIds = ProcessManager.getUserOps(userId);
		if(operatorName != null && completeJO.has(operatorName)){
			JSONObject complete=completeJO.getJSONObject(operatorName);
			for (String user : allUserIds) {
				if (!complete.has(user)) {
					continue;
				}
				complete.put(user, COMPLETE);
			}
		}
		completeState = completeJO.toString();
	}

	/**
	 * Copies this impl's route, fr task id and note onto the target impl and puts it on currentIdx
	 * with state 3, so taskForward later handles it as a returned task. The target is saved,
	 * cached as a live impl (ProcessManager.addTask) and its alert schedule restarted.
	 */
	private long sendBackTo(long userId, ProcessTask task, int currentIdx, ProcessTaskImpl taskImpl, JSONObject completeJSON)
			throws Exception {
		taskImpl.setNodeRoute(nodeRoute);
		taskImpl.setFrTaskId(frTaskId);
		taskImpl.setNote(getNote());
		taskImpl.initCompleteState(completeJSON.toString());
		taskImpl.setCurrentNodeIdx(currentIdx);
		taskImpl.updateSendInfo(userId);
		if(leapfrogBack()){
			userId=task.getAllProcessOperator(currentIdx+1).getAllUserId()[0];
		}
		taskImpl.setOperatorOffset(userId);
		taskImpl.setOperatorOffsetName(ProcessUtils.getUserNameById(userId));
		taskImpl.setState(3);
		updateSendInfo(userId);
		ProcessTaskImplDAO.getInstance().saveOrUpdate(taskImpl);
		ProcessManager.addTask(taskImpl);
		// alerted is reset before the restart, so an alert time that has already passed fires
		// again for the returned item.
		taskImpl.updateAlerted(false);
		taskImpl.startAlertSchedule();
		return userId;
	}

    /*
     *  即二级节点，当有多个user，所有user已完成时，所有流程进入到下一个结点
     *  1、每次移动(到最后结点除外）
     *  2、直接衔接到下一结点
     */
    public void taskForward(long userId, String operatorName,int transmitState) throws Exception {    //流程转交到下一节点
        // The caller's operator entry is marked complete and saved before the move check, so
        // checkAllComplete sees this user's completion. State 3 is the state set by sendBackTo when
        // a task is sent back; a returned task skips the direct path and only moves on once every
        // entry is complete.
        setCurrentOperatorCompleted(userId, operatorName);
        ProcessTaskImplDAO.getInstance().saveOrUpdate(this);
        if (isDirectToNext() && state != 3) {
            checkLastAndToNext(userId, operatorName,transmitState);
        } else if (checkAllComplete()) {
            checkLastAndToNext(userId, operatorName,transmitState);
        }
    }

    /**
     * True when the node does not wait for everyone, or when the node has exactly one operator.
     */
    private boolean isDirectToNext() throws Exception{
    	return !needAllComplete || getOperatorNumFromCurrentNodeIdx() == SINGLE_OPERATOR;
    }
    
	/**
	 * One user id per route entry, in route order, resolved from the operator name stored in that
	 * entry.
	 */
	public Long[] getRouteNodeOperatorIds() throws Exception {
		String nodeRoute=getNodeRoute();
		JSONArray array=new JSONArray(nodeRoute);
		String key = "";
		Long[] ids=new Long[array.length()];
		for(int i=0;i<array.length();i++){
			JSONObject jo=array.getJSONObject(i);
			Iterator it = jo.keys();
			while (it.hasNext()) {
			    key = Utils.objectToString(it.next());
			    ids[i]=ProcessUtils.getUserIdFromStr(jo.getString(key));
			}
		}
		return ids;
	}

	//获得节点上的总操作人操作数  
    public int getOperatorNumFromCurrentNodeIdx() throws Exception {
        String[] nodeArr = getNodeArrFromProcess();
        long nodeId = ProcessUtils.getIdFromStr(nodeArr.length > currentNodeIdx ?
                nodeArr[currentNodeIdx] : "");
        ProcessNode node = ProcessNodeDAO.getInstance().findByID(nodeId);
        if (node != null) {
            String reportControlStr = node.getReportControl();
            JSONArray reportControlArr = new JSONArray(reportControlStr);
            return (new ReportControl(reportControlArr.getString(0))).getOperator().getOperatorCount();
        } 
        return 0;
    }

    public void initOperateJSON(JSONObject jo) {
    	operatorJSON = jo.toString();
    }
    
    /**
     * Each call parses a new object. Changes to it reach operatorJSON only through initOperateJSON
     * or setOperateJSON.
     */
    public JSONObject getOperateJSON() throws JSONException{
    	return new JSONObject(operatorJSON);
    }
    

    /**
     * Refreshes the sender first, so the close or hand-over records who acted. At the last node
     * the item closes only when lastNodeAllComplete allows it, and for multi-operator all-complete
     * nodes the sibling items are pruned first. taskClose runs without its move check because the
     * callers have already run it.
     */
    private void checkLastAndToNext(long senderId, String operatorName, int transmitState) throws Exception {
        updateSendInfo(senderId);
        if (isLastNode()) {
        	if(lastNodeAllComplete(senderId, operatorName,transmitState)){
        		if(this.needAllComplete && getOperatorNumFromCurrentNodeIdx()>SINGLE_OPERATOR){
        			dealLastNodeNeedAllComplete(senderId);
        		}
            	taskClose(senderId, false);
        	}
        } else {
            nodeToNext(senderId, operatorName,transmitState);
        }
    }


	//最后流程中排在当前流程之前的报表，调整到只有一个操作人
    private void dealLastNodeNeedAllComplete(long senderId) throws Exception {
		List<ProcessTaskImpl> taskImpls = this.task.getAllProcessTaskImpl(this.taskId);
		int taskImplSize = taskImpls.size();
		for(int i = 0; i < taskImplSize; i++){
			ProcessTaskImpl taskImpl = taskImpls.get(i);
			if(taskImpl.isLastNode()){
				String completeStateString=taskImpl.getCompleteState();
				JSONObject completeJSON=new JSONObject(completeStateString);
				Iterator it=completeJSON.keys();
				while(it.hasNext()){
					 JSONObject report=completeJSON.getJSONObject(it.next().toString());
					if(report.toString().contains("_")){
						return;
					}
					if(!report.has(ProcessUtils.getUserNameById(senderId))){
						ProcessTaskImplDAO.getInstance().delete(taskImpl);
						ProcessManager.removeTask(taskImpl.getId());
					}
				}
			}
		}
	}

	//请走到最后一节点必然是只响应一个
	private boolean lastNodeAllComplete(long senderId, String operatorName, int transmitState) throws Exception {
		boolean allComplete=true;
		if(this.needAllComplete && getOperatorNumFromCurrentNodeIdx()>SINGLE_OPERATOR){
			List<ProcessTaskImpl> taskImpls = this.task.getAllProcessTaskImpl(this.taskId);
			for (Iterator<ProcessTaskImpl> iterator = taskImpls.iterator(); iterator.hasNext();) {
				ProcessTaskImpl taskImpl = iterator.next();
				String completeStateString=taskImpl.getCompleteState();
				JSONObject completeJSON=new JSONObject(completeStateString);
				Iterator it=completeJSON.keys();
				while(it.hasNext()){
					JSONObject report=completeJSON.getJSONObject(it.next().toString());
					if(report.has(ProcessUtils.getUserNameById(senderId))){
						iterator.remove();
					}
				}		
			}
			int size = taskImpls.size();
			for(int i = 0; i<size; i++){
				allComplete = this.taskCompleted(senderId, taskImpls.get(i)) && allComplete;
				
			}
		}
		return allComplete;
	}

	/**
	 * Reports that list the sender are skipped. Any NOT_COMPLETE flag in another report gives
	 * false.
	 */
	private boolean taskCompleted(long senderId, ProcessTaskImpl taskImpl) throws JSONException {
			String completeStateString=taskImpl.getCompleteState();
			JSONObject completeJSON=new JSONObject(completeStateString);
			Iterator it=completeJSON.keys();
			while(it.hasNext()){
				JSONObject report=completeJSON.getJSONObject(it.next().toString());
				if(report.has(ProcessUtils.getUserNameById(senderId))){
					continue;
				}
				Iterator reportIt = report.keys();
				while(reportIt.hasNext()){
					int completeFlag = report.getInt(reportIt.next().toString());
					if(NOT_COMPLETE==completeFlag){
						return false;
					}
				}
			}
		return true;
	}

	//非最后一节点ProcessTaskImpl.nodeRoute添加下一流程结点信息
    private void nodeToNext(long senderId, String operatorName, int transmitState) throws Exception {
    	long treatedTaskId = ProcessUtils.getTreatedTaskId(this.taskId);
		ProcessTask task = ProcessTaskDAO.getInstance().findByID(treatedTaskId);
		List<ProcessTaskImpl> taskImpls = task.getAllProcessTaskImpl(this.getCurrentNodeIdx()+MIN_INDEX);
    	if (state == 3) {
    		backTaskToNext(task, taskImpls, senderId,transmitState,operatorName);
    	} else {
    		int taskImplsSize = taskImpls.size();
    		for (int i = 0; i < taskImplsSize; i++) {
    			ProcessTaskImpl taskImpl = taskImpls.get(i);
    			ProcessOperator[] currentProcessOps = taskImpl.getNodeUnderTaker(this.getCurrentNodeIdx()+MIN_INDEX);
    			JSONObject operator = taskImpl.getOperateJSON();
    			// Removes from this item's operator map every name that a later item also lists,
    			// so a shared name stays only with the last item. Maps {a,b} and {b} become {a}
    			// and {b}.
    			for(int j = i + 1; j<taskImplsSize; j++){
    				JSONObject otherOperator = taskImpls.get(j).getOperateJSON();
    				Iterator it = operator.keys();  
    		        while (it.hasNext()) {        
    		            if(otherOperator.has(it.next().toString())){
    		            	it.remove();
    		            }
    		        }
    			}
    			boolean useDataSource = taskImpl.isUseDataSource();
    			// Runs once per operator of the next node, and each pass calls the chosen strategy
    			// again.
    			for (int k = 0; k < currentProcessOps.length; k++) {
    				ProcessTaskImpl newTaskImpl=null;
    				if(useDataSource){
    					newTaskImpl = dataSourceTaskToNext(task,taskImpl,operator,senderId,operatorName);
    				}else if(this.needAllComplete && this.getOperatorNumFromCurrentNodeIdx()>SINGLE_OPERATOR){
    					newTaskImpl = allCompleteTaskToNext(task, i, taskImpl, taskImplsSize, senderId, operatorName);
    				}else{
    					newTaskImpl = notAllCompleteTaskToNext(task, i, taskImplsSize, taskImpl, senderId, operatorName);
    				}
    				if(transmitState!=-1){
    					newTaskImpl.setState(transmitState);
    				}else{
    					newTaskImpl.setState(newTaskImpl.getDefaultState());
    				}
    				ProcessTaskImplDAO.getInstance().update(newTaskImpl);
    			}
    		}
    	}
    }

    /**
     * Finds the first next-node item whose pending operators include the user named by
     * operatorOffsetName. When every item sharing this operator offset is complete, or the node
     * moves directly, those items are deleted (only this one on the direct path), the target is
     * issued, its state is set and it is saved. Errors are only logged.
     */
    private void backTaskToNext(ProcessTask task, List<ProcessTaskImpl> taskImpls,long senderId,int defaultState,String operatorName) {
		try {
			List<ProcessTaskImpl> allTaskImpl = task.getAllTaskImpl();
			for(int i=0;i<taskImpls.size();i++){
				if(taskImpls.get(i).isUnderTakeBy(ProcessUtils.getUserIdFromStr(this.operatorOffsetName))){
					List<ProcessTaskImpl> completedTaskImpls = new ArrayList<ProcessTaskImpl>();
					if(isAllComplete(allTaskImpl, completedTaskImpls)||isDirectToNext()){
						if(isDirectToNext()){
							completedTaskImpls = new ArrayList<ProcessTaskImpl>();
							completedTaskImpls.add(this);
						}
						deleteTaskImpl(completedTaskImpls, true, false);
						ProcessTaskImpl taskImpl = taskImpls.get(i);
						this.taskToIssue(task, taskImpl, senderId, operatorName);
						if(defaultState!=-1){
							taskImpl.setState(defaultState);
						}else{
							taskImpl.setState(taskImpl.getDefaultState());
						}
						ProcessTaskImplDAO.getInstance().saveOrUpdate(taskImpl);
						return;
					}
				}
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(),e);
		}
	}

	/**
	 * Items match on operator offset id or name. The first incomplete match returns false, and
	 * complete matches are added to taskImpls. With no match at all the result is false.
	 */
	private boolean isAllComplete(List<ProcessTaskImpl> allTaskImpl, List<ProcessTaskImpl> taskImpls) throws Exception {
		boolean complete=false;
		for(ProcessTaskImpl impl:allTaskImpl){
			if (impl.getOperatorOffset() == this.operatorOffset || ComparatorUtils.equals(impl.getOperatorOffsetName(), this.operatorOffsetName)) {
				complete = impl.isCompleted();
				if(!complete){
					return false;
				}else{
					taskImpls.add(impl);
				}
			}
		}
		return complete;
	}

	/**
	 * Collects the current-node items for every id of the current operator, looking them up by
	 * role or by user name. A null entry marks the set as incomplete. When the set is complete,
	 * their notes and route are merged into this item, they are deleted only on the last outer
	 * iteration (idx == size - 1), and newTaskImpl is issued. Otherwise this item is returned
	 * unissued.
	 */
	private ProcessTaskImpl allCompleteTaskToNext(ProcessTask task, int idx, ProcessTaskImpl newTaskImpl,int size, long senderId, String operatorName)throws Exception {
		ProcessTaskImpl issuedTaskImpl = this;
		ProcessOperator currentProcessOp = task.getAllProcessOperator(this.getCurrentNodeIdx());
		String[] currentIds = currentProcessOp.getIds();
		int currentSize = currentProcessOp.getOperatorCount();
		boolean isAllComplete=true;
		List<ProcessTaskImpl> taskImpls= new ArrayList<ProcessTaskImpl>();
		for(int i=0;i<currentSize;i++){
			List<ProcessTaskImpl> currentTaskImpls = null;
			if(currentProcessOp.isRole()){
				currentTaskImpls = task.getProcessTaskImplByRole(currentIds[i], this.currentNodeIdx);
			}else{
				currentTaskImpls = task.getProcessTaskImplByUsername(currentIds[i], this.currentNodeIdx);
			}
			for(int j=0;j<currentTaskImpls.size();j++){
				if(currentTaskImpls.get(j) == null){
					isAllComplete = false;
					break;
				}else{
					taskImpls.add(currentTaskImpls.get(j));
				}
			}
		}
		if(isAllComplete){
			deleteTaskImpl(taskImpls, idx == (size - 1), false);
			issuedTaskImpl = newTaskImpl;
			taskToIssue(task, issuedTaskImpl, senderId, operatorName);
		}
		return issuedTaskImpl;
	}

	private void taskToIssue(ProcessTask task, ProcessTaskImpl newTaskImpl, long senderId,String operatorId)throws Exception {
		String completeState = newTaskImpl.getCompleteState();
		// The route gets an entry for the next node first, so the copy of nodeRoute below already
		// contains it.
		fireNodeChange(senderId,operatorId,this.currentNodeIdx + MIN_INDEX, getNodeOperatorFromCompleteState(completeState));
		newTaskImpl.setNodeRoute(this.nodeRoute);
		newTaskImpl.setTaskId(this.taskId);
		newTaskImpl.setFrTaskId(frTaskId);
		newTaskImpl.setNote(this.getNote());
		newTaskImpl.setSenderId(senderId);
		newTaskImpl.setSender(ProcessUtils.getUserNameById(senderId));
		newTaskImpl.setSendTime(new Date());
		// The new item is placed one node past this item's current index before task.issueTask
		// sees it.
		newTaskImpl.setCurrentNodeIdx(currentNodeIdx + MIN_INDEX);
		task.issueTask(newTaskImpl);
	}

	/**
	 * Returns the last operator name met while walking every report, or "" for "{}".
	 */
	private String getNodeOperatorFromCompleteState(String completeState) throws JSONException {
		JSONObject completeStateJ=new JSONObject(completeState);
		Iterator it=completeStateJ.keys();
		String operatorUserName="";
		while(it.hasNext()){
			JSONObject everyOperator = completeStateJ.getJSONObject(it.next().toString());
			Iterator userIt=everyOperator.keys();
			while(userIt.hasNext()){
				operatorUserName=Utils.objectToString(userIt.next());
			}
		}
		return operatorUserName;
	}

	/**
	 * This item is deleted and cleared only on the last iteration, so earlier iterations can still
	 * read its route and notes.
	 */
	private ProcessTaskImpl notAllCompleteTaskToNext(ProcessTask task, int i, int size,ProcessTaskImpl newTaskImpl, long senderId, String operatorName)throws Exception {
		if(i == (size - 1)){
			ProcessTaskImplDAO.getInstance().delete(this);
			this.clear();
		}
		this.taskToIssue(task, newTaskImpl, senderId, operatorName);
		return newTaskImpl;
	}
	
	/**
	 * Unlike checkAllComplete, a parse failure here throws instead of returning false.
	 */
	private boolean isCompleted() throws Exception {
		boolean complete=true;
        String completeState = getCompleteState();
        JSONObject report_operatorJSONObject = new JSONObject(completeState);

        Iterator reportsIt = report_operatorJSONObject.keys();
        
        while (reportsIt.hasNext()) {
        	JSONObject operatorJSONObject = report_operatorJSONObject.getJSONObject(Utils.objectToString(reportsIt.next()));
        	Iterator user = operatorJSONObject.keys();
        	while(user.hasNext()){
                String userId = Utils.objectToString(user.next());
                if(operatorJSONObject.getInt(userId)==NOT_COMPLETE){
                	complete = false;
                }
        	}
        }
        return complete;
    }
	
	/**
	 * Works only when the operator map lists the sender's name; otherwise this item is returned
	 * unissued. Names containing the role delimiter are looked up as roles. Null items are skipped
	 * when the node moves directly and block the hand-over otherwise. A complete set is deleted
	 * with sameLevel true, and the operator map moves to the new item before it is issued.
	 */
	private ProcessTaskImpl dataSourceTaskToNext(ProcessTask task, ProcessTaskImpl newTaskImpl,JSONObject operator, long senderId,String operatorName)throws Exception {
		ProcessTaskImpl issuedTaskImpl = this;
		String senderName = ProcessUtils.getUserNameById(senderId);
		if(operator.length()>0 && operator.has(senderName)){
			Iterator keys = operator.keys();
			List<ProcessTaskImpl> taskImpls = new ArrayList<ProcessTaskImpl>();
			boolean isAllComplete=true;
			while(keys.hasNext()){
				String name= (String) keys.next();
				List<ProcessTaskImpl> currentTaskImpls = null;
				if (ReportDelimiter.containsRoleDelimiter(name)) {
					currentTaskImpls = task.getProcessTaskImplByRole(name,
							this.currentNodeIdx);
				} else {
					currentTaskImpls = task.getProcessTaskImplByUsername(name,
							this.currentNodeIdx);
				}
				for(int i=0 ; i<currentTaskImpls.size(); i++){
					if(currentTaskImpls.get(i)== null){
						if(!this.needAllComplete || this.getOperatorNumFromCurrentNodeIdx()<=SINGLE_OPERATOR){
							continue;
						}
						isAllComplete = false;
						break;
					}
					taskImpls.add(currentTaskImpls.get(i));
				}
			}
			if(isAllComplete){
				this.deleteTaskImpl(taskImpls, true, true);
				issuedTaskImpl = newTaskImpl;
				newTaskImpl.setOperateJSON(operator.toString());
				taskToIssue(task, issuedTaskImpl, senderId, operatorName);
			}
		}
		return issuedTaskImpl;
	}
	
	//得到所有不动工程操作中最大索引与this相连的taskImpl,并删除
	private void deleteTaskImpl(List<ProcessTaskImpl> taskImpls, boolean delete, boolean sameLevel) throws Exception{
		JSONArray newNote = new JSONArray();
		int index = 0;
		int idx = 0;
		for(int i=0;i<taskImpls.size();i++){
			ProcessTaskImpl taskImpl = taskImpls.get(i);
			String taskImplNote = taskImpl.getNote();
			int taskImplIndex = taskImpl.getCurrentRouteIdx();
			if(taskImplIndex > index){
				index = taskImplIndex;
				idx = i ;
			}
			JSONArray noteArr = taskImplNote == null ? new JSONArray() : new JSONArray(taskImplNote);
			for( int j = 0; j < noteArr.length(); j++ ){
				JSONObject jo = noteArr.getJSONObject(j);
				if(jo.getInt("nodeIdx") < taskImplIndex && i != 0 && !sameLevel){
					continue;
				}
				newNote.put(jo);
			}
			if(delete){
				ProcessTaskImplDAO.getInstance().delete(taskImpl);
				taskImpl.clear();
			}
		}
		// The merged note and route are set only in memory; the caller's later save or issue
		// persists them.
		this.setNote(newNote.toString());
		if(taskImpls.size() > idx){
			setNodeRoute(taskImpls.get(idx).getNodeRoute());
		}
	}

	/**
	 * Changes only the in-memory fields; a later saveOrUpdate or update writes them.
	 */
	private void updateSendInfo(long senderId) {
        this.senderId = senderId;
        this.sender = ProcessUtils.getUserNameById(senderId);
        this.sendTime = new Date();
    }

    public void taskClose(long senderId) throws Exception {   //流程结束
        taskClose(senderId, true);
    }

    /**
     * Sets state 4, the value isClosed tests, saves the item, and then marks toasts processed and
     * stops the timers.
     */
    private void taskClose(long senderId, boolean checkMoveAble) throws Exception {   //流程结束
		if (checkMoveAble) {
			checkValidBeforeMove(senderId);
		}
        updateSendInfo(senderId);

        this.setState(4);
        ProcessTaskImplDAO.getInstance().saveOrUpdate(this);
        this.fireTaskClose();
    }

    /**
     * Only a pending undertaker may distribute. The son record stores the current node and user,
     * and only the sonTaskId column is written.
     */
    public void taskDistribute(long userId, long subTaskId) throws Exception {  //流程生成子流程
        checkValidBeforeOperate(userId);

        JSONArray sonTaskIdsJa;
        if (sonTaskId == null) {
            sonTaskIdsJa = new JSONArray();
        } else {
            sonTaskIdsJa = new JSONArray(sonTaskId);
        }

        JSONObject jo = new JSONObject();
        jo.put(SON_TAG_NODE_IDX, currentNodeIdx);
        jo.put(SON_TAG_USER_ID, userId);
        jo.put(SON_TAG_ID, subTaskId);

        sonTaskIdsJa.put(jo);
        this.sonTaskId = sonTaskIdsJa.toString();
        ProcessTaskImplDAO.getInstance().updateSonTask(this.id, this.sonTaskId);
    }

    /**
     * Only a pending undertaker may stash. The session's result book is saved as JSON, keyed by
     * user, item and book path.
     */
    public void taskStash(long userId, String sessionId) throws Exception {   //流程数据暂存在数据库
        checkValidBeforeOperate(userId);

        ReportSessionIDInfor sessionInfo = (ReportSessionIDInfor)SessionDealWith.getSessionIDInfor(sessionId);
        JSONArray jsonArray = sessionInfo.parseResultBookToJsonArray();

        StashDataDAO.getInstance().saveOrUpdate(userId, this.id, sessionInfo.getBookPath(), jsonArray.toString());
    }

    /**
     * Forwards with transmitState 2, so the next-node items get state 2 instead of their default.
     */
    public void taskPass(long userId, String operatorName, int defaultState) throws Exception {  //流程转交到下一节点
        checkValidBeforeMove(userId, defaultState);
        taskForward(userId, operatorName,2);
    }

    /**
     * Forwards with -1, so each next-node item takes the default state of its node.
     */
    public void taskReport(long userId, String operatorName, int defaultState) throws Exception {
        checkValidBeforeMove(userId, defaultState);
        taskForward(userId, operatorName,-1);
    }

    //判断当前流程可操作权限
    private void checkValidBeforeOperate(long userId) throws Exception {
        if (!ArrayUtils.contains(this.getCurrentUnderTakerIds(), userId)) {
            throw new Exception(Inter.getLocText("FR-Engine_RP_No_Property"));
        }
    }

    public void checkValidBeforeMove(long senderId) throws Exception {
        checkValidBeforeMove(senderId, -1);
    }

    /**
     * A non-negative defaultState is compared with currentNodeIdx as a node index: larger throws
     * "invalid node", smaller throws "completed node", and a negative value skips the check. The
     * user must then still be pending, and every son task of this node and user must be done.
     */
    public void checkValidBeforeMove(long senderId, int defaultState) throws Exception {
        if (defaultState >= 0) {
            if (defaultState > currentNodeIdx) {
                throw new Exception("invalid node");
            } else if (defaultState < currentNodeIdx) {
                throw new Exception("completed node");
            }
        }

        if (!isUnderTakeBy(senderId)) {
            throw new Exception(Inter.getLocText("FR-Engine_RP_NO_Privilege"));
        }

        if (!sonTaskComplete(senderId)) {
            throw new Exception(Inter.getLocText("FR-Engine_RP_Son_Task_Not_Complete"));
        }
    }

    /**
     * Only records for the current node and this user are checked. Each such son task must be
     * fully issued with every item closed. A son task that is not found counts as done, and a
     * parse error is logged and treated as complete.
     */
    private boolean sonTaskComplete(long userId) {
        if (sonTaskId == null) {
            return true;
        }
        try {
            JSONArray jsonArray = new JSONArray(sonTaskId);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getInt(SON_TAG_NODE_IDX) == currentNodeIdx &&
                        jsonObject.getInt(SON_TAG_USER_ID) == userId) {
                	long treatedSonTaskId = ProcessUtils.getTreatedTaskId(jsonObject.getLong(SON_TAG_ID));
                    ProcessTask sonTask = ProcessTaskDAO.getInstance().findByID(treatedSonTaskId);
                    if (sonTask != null) {
                    	if(!sonTask.isIssueOver()){
                    		return false;
                    	}
                        List<ProcessTaskImpl> taskImpls = sonTask.getAllTaskImpl();
                        for(ProcessTaskImpl taskImpl:taskImpls){
                        	if(!taskImpl.isClosed()){
                        		return false;
                        	}
                        }

                    }
                }
            }
            return true;
        } catch (Exception e) {
        	FRContext.getLogger().error(e.getMessage(), e);
            return true;
        }
    }

    //流程处理更换显示
    private void fireNodeChange(long userId,String userName, int newNodeIdx, String operatorID) {

        try {
            JSONArray nodeRouteArr = new JSONArray(this.nodeRoute);
            if (nodeRouteArr.length() > 0) {    //上一流程到下一节点
            	int lastIdx = nodeRouteArr.length() - 1;
                JSONObject jsonObject = nodeRouteArr.getJSONObject(lastIdx);
                int nodeRouteNode = getNodeIdxFromNode(jsonObject);
                if(nodeRouteNode != newNodeIdx){
                	addRouteNode(nodeRouteArr, newNodeIdx, operatorID);
                }else{
            		this.updateRouteNode(jsonObject, nodeRouteNode, operatorID, nodeRouteArr, lastIdx);
                }
            } else {
            	addRouteNode(nodeRouteArr, newNodeIdx, operatorID);
            }
            this.nodeRoute = nodeRouteArr.toString();
        } catch (Exception e) {
            //ignore
        }
        
        // The task id is rewritten only when node 0 does not need all operators to complete.
        if (isNeedUpdateTaskId()) {
        	this.setTaskId(updateTaskId(this.nodeRoute));
        }
        
        
        try {
            StashDataDAO.getInstance().delete(userId, id, userName);
        } catch (Exception e) {
            //ignore
        }
        
        updateAlerted(false);
        startAlertSchedule();
    }

	/**
	 * Looks at node 0 of the process, loaded again by id. A missing node or an error gives false.
	 */
	private boolean isNeedUpdateTaskId() {
		boolean needUpdate = false;
		try {
			String[] nodeArr = getNodeArrFromProcess();
			long nodeId = ProcessUtils.getIdFromStr(nodeArr.length > 0 ? nodeArr[0] : "");
			ProcessNode node = ProcessNodeDAO.getInstance().findByID(nodeId);
			if (node != null) {
				needUpdate = !node.isNeedAllComplete();
			}
		} catch (Exception e) {
			FRLogger.getLogger().error(e.getMessage(), e);
		}
		return needUpdate;
	}

	/**
	 * With at least two route entries, appends "00000" and the id of the user in the first entry's
	 * "0" key to the treated task id: treated id 12 and user id 7 give 12000007. A shorter route
	 * keeps the treated id alone.
	 */
	private long updateTaskId(String nodeRoute) {
		String newTaskId = String.valueOf(ProcessUtils.getTreatedTaskId(this.getTaskId()));
		try {
			JSONArray newNodeRoute = new JSONArray(nodeRoute);
			if (newNodeRoute.length() > 1) {
				String firstValue = newNodeRoute.getJSONObject(0).optString(String.valueOf(0));
				long firstUser = ProcessUtils.getUserIdFromStr(firstValue);
				newTaskId += "00000" + String.valueOf(firstUser);
			}
		} catch (JSONException e) {
			FRLogger.getLogger().error(e.getMessage(), e);
		}
		return Long.parseLong(newTaskId);
	}

	private void addRouteNode(JSONArray nodeRouteArr, int currentIdx, String operator) {
        JSONObject newNodeJSON = new JSONObject();
        try {
            newNodeJSON.put(String.valueOf(currentIdx), operator);
        } catch (JSONException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }

        nodeRouteArr.put(newNodeJSON);
	}

	/**
	 * Replaces the last route entry only when the operator differs, keeping its node index.
	 */
	private void updateRouteNode(JSONObject nodeJSON, int nodeIdx, String userName, JSONArray nodeRoute, int lastIdx) throws JSONException {
		String lastNode = nodeJSON.getString(String.valueOf(nodeIdx));
		if (!ComparatorUtils.equals(lastNode, userName)) {
			nodeRoute.remove(lastIdx);
			JSONObject newNodeJSON = new JSONObject();
            newNodeJSON.put(String.valueOf(nodeIdx), userName);
            nodeRoute.put(newNodeJSON);
		}
	}

    //流程完结，流程提示信号改变为Done
    private void fireTaskClose() {
        // Scans every alert and remind toast and marks those for this item's id processed. One
        // failure is logged and the loop goes on.
        try {
            List toastList = AlertToastDAO.getInstance().findAll();
            AlertToastDeal toastDeal = new AlertToastDeal();
            for (Object item : toastList) {
                AlertToast toast = (AlertToast) item;
                if (toast.getTaskImplId() == id) {
                    try {
                        toastDeal.updateProcessed(toast.getId());
                    } catch (Exception e) {
                        FRContext.getLogger().error("error on update alert");
                    }
                }
            }

            List remindToastList = RemindToastDAO.getInstance().findAll();
            RemindToastDeal remindToastDeal = new RemindToastDeal();
            for (Object item : remindToastList) {
                RemindToast remindToast = (RemindToast) item;
                if (remindToast.getTaskImplId() == id) {
                    try {
                        remindToastDeal.updateProcessed(remindToast.getId());
                    } catch (Exception e) {
                        FRContext.getLogger().error("error on update remind");
                    }
                }
            }
        } catch (Exception e) {
            FRContext.getLogger().error("error on update toast");
        }
        if (overTimer != null) {
            overTimer.cancel();
        }
        if (alertTimer != null) {
            alertTimer.cancel();
        }
    }

    /**
     * Computed once in the constructor; null means no deadline, so no overtime timer is started.
     */
    private Date deadLine;
    /**
     * Cancels any earlier timer. A deadline already past marks the item overdue at once; otherwise
     * a timer fires at the deadline.
     */
    public void startOverTimeSchedule() {
        try {
            initProcessTask();
            Date endDate = deadLine;
            if (endDate == null) {
                return;
            }
            if (overTimer != null) {
                overTimer.cancel();
            }
            if (endDate.before(new Date())) {
                this.dealTaskOverTime();
            } else {
                overTimer = new Timer();
                overTimer.schedule(new TimerTask() {
                    public void run() {
                        ProcessTaskImpl.this.dealTaskOverTime();
                    }
                }, endDate);
            }
        } catch (Exception e) {
            FRContext.getLogger().error("error on overTimeSchedule");
        }
    }

    /**
     * Writes state 5 to the field and, through updateState, to the state column only.
     */
    private void dealTaskOverTime() {
        try {
            state = 5;
            ProcessTaskImplDAO.getInstance().updateState(id, state);
        } catch (Exception e) {
        	FRContext.getLogger().error(e.getMessage(), e);
        }
    }


    /**
     * For each pending user, sends an email on its own thread with errors swallowed, and saves a
     * toast followed by ProcessManager.checkAlert, according to the control flags. alerted becomes
     * true after the loop.
     */
    private void dealTaskAlert(final AlertControl control) {   //流程提示处理(email）
        try {
            long[] userIds = getCurrentUnderTakerIds();
            AlertToastDeal toastDeal = new AlertToastDeal();
            for (int i = 0; i < userIds.length; i++) {
                final long userId = userIds[i];

                //EMail消息
                if (control.isEmail() || control.isAll()) {
                    final String to = ProcessUtils.getUserEmail(userId);
                    final String title = getName();
                    final String message = getName() + Inter.getLocText("FR-Engine_RP_Have_Come_To_You_For") + control.getTimeString() + ","
                            + Inter.getLocText("FR-Engine_RP_Deal_With_It_As_Soon_As_Possible");

                    Thread thread = new Thread() {
                        public void run() {
                            try {
                              ConfigManager.getProviderInstance().getEmailManager().send(to, title, message);
                            } catch (Exception ignore) {
                            }
                        }
                    };
                    thread.start();
                }

                //界面消息
                if (control.isToast() || control.isAll()) {
                    AlertToast alertToast = new AlertToast(id, taskId, userId,
                            ProcessUtils.getUserNameById(userId), getName(), getUserReportPath(userId), deadLine, false);
                    alertToast.setCreateTime(new Date());
                    toastDeal.save(alertToast);
                    ProcessManager.checkAlert(userId) ;
                }
            }            
            updateAlerted(true);
        } catch (Exception e) {
            FRContext.getLogger().error("error on create alert");
        }
    }

    /**
     * Loads the current node again by id to read its alert settings. The old timer is cancelled
     * before the null check, so a node without alert settings stops earlier alerts. The alert time
     * is sendTime plus the configured offset: sent at 10:00 with a two-hour offset, it fires at
     * 12:00. A time already past fires at once unless alerted is set.
     */
    public void startAlertSchedule() {
        try {
            initReportProcess();
            if (process == null) {
                return;
            }
            long nodeId = ProcessUtils.getIdFromStr(process.getNodesArr()[currentNodeIdx]);
            ProcessNode node = ProcessNodeDAO.getInstance().findByID(nodeId);  //最新id
            final String alertControlJSONStr = node.getAlertControl();
            if (alertTimer != null) {
                alertTimer.cancel();
            }
            if (alertControlJSONStr == null) {
                return;
            }

            final AlertControl alertControl = new AlertControl(alertControlJSONStr);
            if (!alertControl.isValid()) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(sendTime.getTime() + alertControl.getTimeMil());
            Date endDate = calendar.getTime();
            if (endDate.after(new Date())) {
                alertTimer = new Timer();
                alertTimer.schedule(new TimerTask() {
                    public void run() {
                        ProcessTaskImpl.this.dealTaskAlert(alertControl);
                    }
                }, endDate);
            } else {
            	if (alerted) {
            		return;
            	}
                this.dealTaskAlert(alertControl);
            }
        } catch (Exception e) {
            FRContext.getLogger().error("error on alertSchedule");
        }
    }


    /**
     * Reads the task field directly, so the task must already be loaded; remind settings go only
     * to users still pending.
     */
    private void makeRemind() {
        String remindControlStr = task.getRemindControl();
        if (remindControlStr == null) {
            return;
        }

        try {
            RemindControl remindControl = new RemindControl(remindControlStr);
            long[] userIds = getCurrentUnderTakerIds();
            if (remindControl.isUseEmail()) {
                makeEmailRemind(remindControl, userIds);
            }
            if (remindControl.isUseToast()) {
                makeToastRemind(remindControl, userIds);
            }
        } catch (Exception e) {
            FRContext.getLogger().error("error on make remind");

        }
    }

    /**
     * Entries with "@" or the role delimiter stay as they are; any other entry becomes a user id,
     * so "ann" may become "7". Entries made only of digits and the delimiter are expanded to
     * users, and only pending users are mailed. Plain addresses are mailed directly.
     */
    private void makeEmailRemind(RemindControl remindControl, long[] toUserIds) throws Exception {   //流程提醒email
        EmailManager emailManager = ConfigManager.getProviderInstance().getEmailManager();
        JSONArray jsonArray = new JSONArray(remindControl.getEmail_to());
        String email_title = remindControl.getEmail_title();
        String email_context = remindControl.getEmail_context();
        for (int i = 0; i < jsonArray.length(); i++) {
        	String remindUser = jsonArray.getString(i);
        	remindUser = remindUser.contains("@") || ReportDelimiter.containsRoleDelimiter(remindUser) ? remindUser : String.valueOf(ProcessUtils.getUserIdFromStr(remindUser));
        	if (remindUser.matches("[\\d" + ReportDelimiter.getDelimiter() + "]+")) {
        		long[] remindUserIds = ProcessOperatorManager.getAllUserId(remindUser);
        		for (int k = 0; k < remindUserIds.length; k ++) {
            		if (ArrayUtils.contains(toUserIds, remindUserIds[k])) {
            			emailManager.send(ProcessUtils.getUserEmail(remindUserIds[k]), email_title, email_context);
            		}
            	}
        	} else if (remindUser.contains("@")) {
    			emailManager.send(remindUser, email_title, email_context);
    		}
        }
    }

    /**
     * Each listed user gets a toast only when that user is still pending on this item.
     */
    private void makeToastRemind(RemindControl remindControl, long[] userIds) throws Exception {  //流程提醒toast
        JSONArray to = new JSONArray(remindControl.getToast_to());  //为用户ID列表
        RemindToastDeal toastDeal = new RemindToastDeal();
        int length = to.length();
        for (int i = 0; i < length; i++) {
            long toastUserId = ProcessUtils.getUserIdFromStr(to.getString(i));
            if (ArrayUtils.contains(userIds, toastUserId)) {
                RemindToast remindToast = new RemindToast(
                        id, taskId, toastUserId, ProcessUtils.getUserNameById(toastUserId),
                        remindControl.getToast_context(), getUserReportPath(toastUserId), deadLine, false);
                remindToast.setCreateTime(new Date());
                toastDeal.save(remindToast);
                ProcessManager.checkRemind(toastUserId) ;
            }
        }
    }

    /**
     * Runs the remind, the offline mail, the alert schedule and the overtime schedule, in that
     * order.
     */
    public void onIssue() {
        makeRemind();
        checkAndSendOfflineEmail(SC.j, SC.k);
        startAlertSchedule();
        startOverTimeSchedule();
    }

    /**
     * Timers are restarted first. If the item is then found damaged, clear cancels them again and
     * removes it.
     */
    public void onResume() {  //流程恢复
        startOverTimeSchedule();
        startAlertSchedule();
        tryCleanDamageTaskImpl();
    }

    /**
     * Checks only the fields and loads nothing, so an item whose task or process were not loaded
     * yet also counts as damaged and is cleared.
     */
    private boolean tryCleanDamageTaskImpl() {
        if (task == null || process == null) {
            clear();
            FRContext.getLogger().error("Removed damage taskImpl " + id + " (id).");
            return true;
        }
        return false;
    }

    public boolean isClosed() {  //流程是否完结
        return state == 4;
    }

    /**
     * An index at or past the last node counts as last. An item whose process cannot be loaded is
     * never last.
     */
    private boolean isLastNode() {
        initReportProcess();
        if (process == null) {
            return false;
        }
        return currentNodeIdx >= process.getNodeCount() - 1;
    }

    /**
     * The stored task id is passed through ProcessUtils.getTreatedTaskId before the lookup.
     * Nothing happens once task is set.
     */
    private void initProcessTask() {
        try {
            if (task == null) {
            	long treatedTaskId = ProcessUtils.getTreatedTaskId(this.taskId);
                task = ProcessTaskDAO.getInstance().findByID(treatedTaskId);
            }
        } catch (Exception e) {
            FRContext.getLogger().error("error on init task");
        }
    }

    private String[] getNodeArrFromProcess() {
        initReportProcess();
        if (process != null) {
            return process.getNodesArr();
        }
        return new String[0];
    }

    /**
     * Prefers the process already held by the task. On failure the field stays null and the next
     * call tries again.
     */
    private void initReportProcess() {
        try {
            if (process == null) {
                if (task != null && task.getProcess() != null) {
                    process = task.getProcess();
                } else {
                    process = ReportProcessDAO.getInstance().findByID(processId);
                }
            }
        } catch (Exception e) {
            FRContext.getLogger().error("error on init process");
        }
    }

    /**
     * Updates the field even when the column write fails; the failure is only logged.
     */
    private void updateAlerted(boolean b) {
        alerted = b;
        try {
            ProcessTaskImplDAO.getInstance().updateAlerted(id, b);
        } catch (Exception e) {
        	FRContext.getLogger().error(e.getMessage(), e);
        }
    }

    //获取所有子流程
    public List<ProcessTask> getAllSonTask() {
    	List<ProcessTask> taskList = new ArrayList<ProcessTask>();
        if (sonTaskId == null) {
            return taskList;
        }
        try {
            JSONArray jsonArray = new JSONArray(sonTaskId);
            for (int i = 0; i < jsonArray.length(); i++) {
            	long treatedSonTaskId = ProcessUtils.getTreatedTaskId(jsonArray.getJSONObject(i).getLong(SON_TAG_ID));
            	taskList.add(ProcessTaskDAO.getInstance().findByID(treatedSonTaskId));
            }
        } catch (Exception e) {
        	FRContext.getLogger().error(e.getMessage(), e);
        }
        return taskList;
    }
    
	/**
	 * Removes the impl from the manager and the table, stops its timers, marks its toasts
	 * processed, then clears every recorded son task.
	 */
	public void clear() {
		ProcessManager.removeTask(this.id);
		if (overTimer != null) {
			overTimer.cancel();
		}
		if (alertTimer != null) {
			alertTimer.cancel();
		}
		
		try {
			ProcessTaskImplDAO.getInstance().deleteByID(this.id);

			List toastList = AlertToastDAO.getInstance().listByFieldValue("taskId", this.id);
			AlertToastDeal alertDeal = new AlertToastDeal();
			for (Object item : toastList) {
				SystemToast toast = (SystemToast) item;
				alertDeal.updateProcessed(toast.getId());
			}
			
			List remindList = RemindToastDAO.getInstance().listByFieldValue("taskId", this.id);
			RemindToastDeal remindDeal = new RemindToastDeal();
			for (Object item : remindList) {
				SystemToast toast = (SystemToast) item;
				remindDeal.updateProcessed(toast.getId());
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		
		if (this.sonTaskId == null) {
			return;
		}
		// Son tasks are fetched and cleared only when some son record was stored.
		List<ProcessTask> sonTaskList = getAllSonTask();
		for (ProcessTask task : sonTaskList) {
			task.clear();
		}
	}

    /**
     * Object.clone makes a shallow copy, so the clone shares the task, process and timer objects
     * with this item.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();  
    }

    /**
     * -1 means no deadline. "d" adds days, "w" adds weeks as seven days each, and "m" adds months,
     * so 2 with "w" gives now plus 14 days. Any other unit returns the current time.
     */
    private Date getDeadLineDate(int deadLine, String deadLineType) {
        if (deadLine == -1){
           return null;
        }
        Date curDate = new Date();
        Calendar ca = Calendar.getInstance();
        ca.setTime(curDate);
        if(ComparatorUtils.equals(deadLineType, "d")){
           ca.add(Calendar.DATE, deadLine);
        }else if(ComparatorUtils.equals(deadLineType, "w")){
           ca.add(Calendar.DATE, deadLine*7);
        }else if(ComparatorUtils.equals(deadLineType, "m")){
           ca.add(Calendar.MONTH, deadLine);
        }
        return ca.getTime();
    }    
    
    /**
     * Maps fields to FR_PROCESS_TASK_IMPL columns by field name. name, dataSource, task, process
     * and the timers have no column, so they are not stored.
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(ProcessTaskImpl.class,
            new Table("FR_PROCESS_TASK_IMPL"), new FieldColumnMapper[]{
            new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
            new CommonFieldColumnMapper("taskId", Types.BIGINT, new ColumnSize(8), false),
            new CommonFieldColumnMapper("processId", Types.BIGINT, new ColumnSize(8), false),
            new CommonFieldColumnMapper("operatorJSON", Types.VARCHAR, new ColumnSize(1024), false),
            new CommonFieldColumnMapper("reportOffset", Types.INTEGER, new ColumnSize(Types.INTEGER), false),
            new CommonFieldColumnMapper("operatorOffset", Types.BIGINT, new ColumnSize(8), false),
            new CommonFieldColumnMapper("needAllComplete", Types.BOOLEAN, new ColumnSize(1), false),
            new CommonFieldColumnMapper("currentNodeIdx", Types.TINYINT, new ColumnSize(1), false),
            new CommonFieldColumnMapper("createTime", Types.TIMESTAMP, new ColumnSize(10), true),
            new CommonFieldColumnMapper("note", Types.LONGVARCHAR, new ColumnSize(10240), true),
            new CommonFieldColumnMapper("state", Types.TINYINT, new ColumnSize(1), false),
            new CommonFieldColumnMapper("sonTaskId", Types.VARCHAR, new ColumnSize(255), true),
            new CommonFieldColumnMapper("sendTime", Types.TIMESTAMP, new ColumnSize(10), true),
            new CommonFieldColumnMapper("senderId", Types.BIGINT, new ColumnSize(8), false),
            //可能串很长
            new CommonFieldColumnMapper("completeState", Types.VARCHAR, new ColumnSize(1024), false), //存储第几节点，哪人，哪操作已处理
            new CommonFieldColumnMapper("parentId", Types.BIGINT, new ColumnSize(8), true),
            new CommonFieldColumnMapper("nodeRoute", Types.VARCHAR, new ColumnSize(1024), true),       //流程节点{步骤，操作者}
            new CommonFieldColumnMapper("alerted", Types.BOOLEAN, new ColumnSize(1), false),
            new CommonFieldColumnMapper("deadLine", Types.TIMESTAMP, new ColumnSize(10), true),
            new CommonFieldColumnMapper("sender", Types.VARCHAR, new ColumnSize(1024), false),          //流程处理者
            new CommonFieldColumnMapper("operatorOffsetName", Types.VARCHAR, new ColumnSize(1024), true),//流程当前处理者
            new CommonFieldColumnMapper("frTaskId", Types.BIGINT, new ColumnSize(8), false)
    }, 0); 
    
}
