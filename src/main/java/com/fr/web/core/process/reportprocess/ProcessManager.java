/*
 * Keeps static shared state for report-process tasks: a cache of active task instances keyed by
 * instance id, and one issue timer per task id that is cancelled when the servlet stops. init
 * resumes unfinished tasks and active instances from their DAOs, then registers the toast message
 * handlers, and it runs only once. The query methods load processes, tasks or task instances from
 * the DAOs, drop entries by keyword, creator, department, date, state and the user's relation to
 * them, remove repeated instances, sort the result and write each entry to a JSONArray with
 * per-user flags. The log and error overloads turn ids into names and all end in one method that
 * saves a ProcessLog.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.base.platform.PlatformProvider;
import com.fr.base.platform.msg.MessageHelper;
import com.fr.general.ComparatorUtils;
import com.fr.general.Inter;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.report.utils.ReportDelimiter;
import com.fr.stable.ArrayUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.web.ServletContext;
import com.fr.stable.web.ServletContextAdapter;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.dao.AlertToastDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessLogDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import com.fr.web.core.process.reportprocess.dao.RemindToastDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;
import com.fr.web.core.process.reportprocess.register.AlertToastRegister;
import com.fr.web.core.process.reportprocess.register.RemindToastRegister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Every member is static, so all callers share the caches, the flags and the timer table.
 */
public class ProcessManager {
	
	 /**
	  * key : 任务id应该是 frrp_task_impl 中的 id 字段
	  * 这样保证了同一个任务的不同 impl 不会有重复id问题
	  * value : ProcessTaskImpl
	  */
     public static Map<Long, ProcessTaskImpl> REPORT_PROCESS_TABLE = new HashMap<Long, ProcessTaskImpl>(64);
     
     /**
      * Maps the task id given to registerIssue to its timer; a task id holds at most one timer,
      * because registering a new one cancels the one it replaces.
      */
     private static Map<Long, Timer> ISSUE_TIMER_TABLE = new HashMap<Long, Timer>(64);
	
	 /**
	  * Starts true and is set to false by addTask once the cache grows past CACHE_TASK_LIMIT;
	  * nothing in this class sets it back to true, so after that point the lock maps come from the
	  * DAO and getTask always queries it.
	  */
	 public static boolean cacheTask = true;
	
	 /**
	  * The cache may hold this many entries; the put that adds entry 1001 makes the size greater
	  * than the limit and empties the cache.
	  */
	 public static final int CACHE_TASK_LIMIT = 1000;
	
	 /**
	  * Set by init and initOnComplete, and checked first in init so that a second call does
	  * nothing.
	  */
	 public static boolean initialized = false;

	 public static final int TASK_ID_EXPEND = 1000000;

	 /**
	  * Key in the issue settings JSON read by issue; an empty value, together with onlyOnce, means
	  * the task is issued at once.
	  */
	 public static final String START_TIME = "startTime";
	
	 public static final String ONLY_ONCE = "onlyOnce";
	
	 /**
	  * 5 years of 365 days in milliseconds: 5 × 365 × 24 × 3600 × 1000 = 157,680,000,000; leap
	  * days are not counted.
	  */
	 public static final long END_TIME = 157680000000L; //5 years
	
	static {
        // Runs once, when the class is loaded, so the stop listener is registered once per class
        // loader no matter how often init is called.
        ServletContext.addServletContextListener(new ServletContextAdapter() {
            
            public void onServletStop() {
            	try {
            		// Cancels every registered timer but leaves the table as it is; any throwable
            		// is caught and only a fixed message is logged, so the cause is lost.
            		for(Long taskid : ISSUE_TIMER_TABLE.keySet()) {
            			ISSUE_TIMER_TABLE.get(taskid).cancel();
            		}
            	} catch (Throwable e) {
    	            FRContext.getLogger().error("cancel timer-2 failed");
    	        }
            }
        });        
    }
	 
	/**
	 * The order matters: task instances are resumed after their tasks, and toasts are registered
	 * last. Each step catches and logs its own exceptions, so initialized becomes true even if a
	 * step failed, and a later call will not retry.
	 */
	public static void init() {
		if(initialized) {
			return;
		}
		initTask();
		initTaskImpl();
		initOnComplete();
		initialized = true;
	}

	private static void initTask() {
		// The try block wraps the whole loop, so an exception from one task's onResume also skips
		// every task after it.
		try {
			List<ProcessTask> list = ProcessTaskDAO.getInstance().listByFieldValue("issueOver", false);
			for(int i = 0; i < list.size(); i++) {
				ProcessTask task = list.get(i);
				task.onResume();
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(),e);
		}
	}
	
	private static void initTaskImpl() {
		// Loads the instances that meet the state condition (value 4, judge type 1), the same
		// condition the to-do list uses, and puts each one in the cache before resuming it; as in
		// initTask, one failure stops the rest of the loop.
		try {
			List<ProcessTaskImpl> list = ProcessTaskImplDAO.getInstance().listByFieldValue
			("state", 4, 1);
			for(int i = 0; i < list.size(); i++) {
				ProcessTaskImpl impl = list.get(i);
				// The ids are rewritten before addTask, so the cache and the saved row hold the
				// same ids.
				compatibleFlag(impl);
				addTask(impl);
				impl.onResume();
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(),e);
		}
	}
	
	//将任务id中的 123456789 替换为 00000 并保存
	private static void compatibleFlag(ProcessTaskImpl taskImpl) throws Exception {
		// The ids are compared as decimal strings; for example, taskId 5123456789 becomes 500000.
		// The frTaskId is rewritten with the same replace only when taskId contains the sequence,
		// and the row is saved only in that case.
		String taskid = String.valueOf(taskImpl.getTaskId());
		String frtaskid = String.valueOf(taskImpl.getFrTaskId());
		if(taskid.contains("123456789")) {
			taskImpl.setTaskId(Long.parseLong(taskid.replace("123456789", "00000")));
			taskImpl.setFrTaskId(Long.parseLong(frtaskid.replace("123456789", "00000")));
			ProcessTaskImplDAO.getInstance().saveOrUpdate(taskImpl);
		} 
	}
	
	/**
	 * initialized is set here only when the toast registration succeeds; init sets it again in any
	 * case.
	 */
	private static void initOnComplete() {
		try {
			initToast();
			initialized = true;
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(),e);
		}
	}
	
	private static void initToast() {
		// The DAOs are registered under their message keys before the registers publish their
		// messages.
		MessageHelper.registerMessageDataAccessObject("process_alert", AlertToastDAO.getInstance());
		MessageHelper.registerMessageDataAccessObject("process_remind", RemindToastDAO.getInstance());
		
		AlertToastRegister.getInstance().registerMessages();
		RemindToastRegister.getInstance().registerMessages();
	}
	
	/**
	 * Uses the cache first and then the DAO; an instance found through the DAO is not added to the
	 * cache. A DAO failure is logged and gives null, as does an id that neither source knows.
	 */
	public static ProcessTaskImpl getTask(long taskid) {
		ProcessTaskImpl result = REPORT_PROCESS_TABLE.get(taskid);
		if(result != null) {
			return result;
		}
		try {
			return ProcessTaskImplDAO.getInstance().findByID(taskid);
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(),e);
		}
		return null;
	}
	
	
	/**
	 * Entries are keyed by instance id. The size check runs even while caching is off; once the
	 * limit is passed the cache stays empty, because cacheTask is false and put is never reached
	 * again.
	 */
	public static void addTask(ProcessTaskImpl task) {
		if(cacheTask) {
			REPORT_PROCESS_TABLE.put(task.getId(), task);
		}
		if(REPORT_PROCESS_TABLE.size() > CACHE_TASK_LIMIT) {
			REPORT_PROCESS_TABLE.clear();
			cacheTask = false;
		}
	}
	
	/**
	 * Removing an id that is not cached changes nothing.
	 */
	public static void removeTask(long taskid) {
		REPORT_PROCESS_TABLE.remove(taskid);
	}
	
	public static List<ProcessTaskImpl> getActiveTaskFromDB() {
		// A lookup failure is logged and yields an empty list.
		List<ProcessTaskImpl> result = new ArrayList<ProcessTaskImpl>();
		try {
			result = ProcessTaskImplDAO.getInstance().listByFieldValue
			("state", 4, 1);
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		return result;
	}
	
	public static void issue(String xml, ProcessTask task) {
		try {
			JSONObject jo = xml == null ? null : new JSONObject(xml);
			String startTime = xml == null ? "" : jo.getString(START_TIME);
			// When xml is null the short-circuit makes onlyOnce true and jo is never read.
			Boolean onlyOnce = xml == null || jo.getBoolean(ONLY_ONCE);
			// No settings, or a missing startTime with onlyOnce true, issue the task immediately
			// and mark it over; every other case goes through IssueControl scheduling. Parse
			// failures are logged, and a bad string issues nothing.
			if(xml == null || (StringUtils.isEmpty(startTime) && onlyOnce)) {
				task.issue();
				task.makeIssueOver();
			} else {
				// Any settings other than the immediate case are passed to IssueControl as parsed
				// JSON, along with the task.
				IssueControl ic = new IssueControl(jo);
				ic.issueTask(task);
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}

	/**
	 * Cancels the timer already stored for this task id before replacing it, so that only the
	 * newest timer stays registered.
	 */
	public static void registerIssue(long taskId, Timer timer) {
		Timer oldtimer = ISSUE_TIMER_TABLE.get(taskId);
		if(oldtimer != null)
			oldtimer.cancel();
		ISSUE_TIMER_TABLE.put(taskId, timer);
	}

	/**
	 * An id that has no timer is simply removed again, which has no effect.
	 */
	public static void clearIssue(long taskId) {
		Timer timer = ISSUE_TIMER_TABLE.get(taskId);
		if(timer != null)
			timer.cancel();
		ISSUE_TIMER_TABLE.remove(taskId);
	}
	
	public static JSONArray getAllReportProcess(BaseTaskQuery baseTaskQuery, String word) throws Exception {
		return getAllProcessOrTask(true, baseTaskQuery, word);
	}
	
	/**
	 * A null or empty word matches every element; otherwise the word must appear, with case kept,
	 * in the element name, the creator's user name or the creator's department name.
	 */
	private static boolean matchWord(ProcessElement element, String word) {
		return word == null || word.length() == 0 ||
		element.getName().contains(word) || 
		ProcessUtils.getUserName(element.getCreatorId()).contains(word) ||
		ProcessUtils.getUserDepartmentName(element.getCreatorId()).contains(word);
	}
	
	/**
	 * Same rule as for elements, but this checks the instance name, the creator's name, the sender
	 * text and the localized state name; an unknown state gives "", which no non-empty word can
	 * match.
	 */
	private static boolean matchWord(ProcessTaskImpl taskImpl, String word) {
		return word == null || word.length() == 0 ||
		taskImpl.getName().contains(word) ||
		ProcessUtils.getUserName(taskImpl.getCreatorId()).contains(word) ||
		taskImpl.getAllSenderStr(true).contains(word) ||
		getTaskStateName(taskImpl.getState()).contains(word);
	}
	
	public static JSONArray getAllReportProcess(AdvancedTaskQuery advancedTaskQuery, String word) throws Exception {
		return getAllProcessOrTask(true, advancedTaskQuery, word);
	}
	
	/**
	 * Appends to three parallel lists so that index i of each list forms one query condition
	 * (field, value, judge type); the lists must stay the same length because they become the
	 * DAO's arrays.
	 */
	private static void addGroupInfo(List<String> fields, List<Object> values, List<Integer> judgeTypes, String field, Object value, Integer judgeType) {
		fields.add(field);
		values.add(value);
		judgeTypes.add(judgeType);
	}
	
	public static Map<Long, Boolean> getLockedProcessMap()  throws Exception{
		return getLockedProcessOrTask(true);
	}
	
	public static Map<Long, Boolean> getLockedTaskMap() throws Exception {
		return getLockedProcessOrTask(false);
	}
	
	/**
	 * Builds a set of ids, stored as keys mapped to true, from every instance that is not closed:
	 * process ids when process is true, otherwise task ids passed through
	 * ProcessUtils.getTreatedTaskId, the same conversion used elsewhere to look tasks up by id.
	 * The source is the cache while caching is on, otherwise the DAO.
	 */
	public static Map<Long, Boolean> getLockedProcessOrTask(boolean process) {
		Map<Long, Boolean> map = new HashMap<Long, Boolean>();
		if(cacheTask) {
			for(Long taskid: REPORT_PROCESS_TABLE.keySet()) {
				ProcessTaskImpl task = REPORT_PROCESS_TABLE.get(taskid);
				if(task.isClosed()) {
					continue;
				}
				if(process) {
					map.put(REPORT_PROCESS_TABLE.get(taskid).getProcessId(), true);	
				} else {
					// Callers only test whether a key is present, so instances that share a
					// process or task id add nothing more.
					map.put(ProcessUtils.getTreatedTaskId(REPORT_PROCESS_TABLE.get(taskid).getTaskId()), true);	
				}
			}
		} else {
			List<ProcessTaskImpl> list = getActiveTaskFromDB();
			for(ProcessTaskImpl impl : list) {
				if(impl.isClosed()) {
					continue;
				}
				if(process) {
					map.put(impl.getProcessId(), true);
				} else {
					map.put(ProcessUtils.getTreatedTaskId(impl.getTaskId()), true);
				}
			}	
		}
		return map;
	}

	public static JSONArray getAllTask(BaseTaskQuery baseTaskQuery, String word) throws Exception {
		return getAllProcessOrTask(false, baseTaskQuery, word);
	}
	
	public static JSONArray getAllTask(AdvancedTaskQuery advancedTaskQuery, String word) throws Exception {
		return getAllProcessOrTask(false, advancedTaskQuery, word);
	}
	
	private static JSONArray getAllProcessOrTask(boolean process, BaseTaskQuery baseTaskQuery, String word) throws Exception {
		
		JSONArray ja = new JSONArray();
		
		// The lock map is built before the list is loaded, so both reflect roughly the same
		// moment.
		final Map<Long, Boolean> lockedprocessmap = process ? getLockedProcessMap() : getLockedTaskMap();
		String sortBy = "createTime";
		// In the get-all branch ascending createTime order is used only when the query sorts by
		// createTime in ascending order; the creator branch below passes isAsc unchanged.
		boolean asc = ComparatorUtils.equals(baseTaskQuery.getSortBy(), "createTime") && baseTaskQuery.isAsc();
		List list = 
			baseTaskQuery.isGetAll() ? 
			(process ? 
					ReportProcessDAO.getInstance().listByFieldsAndSort(null, null, null, sortBy, asc)
					: ProcessTaskDAO.getInstance().listByFieldsAndSort(null, null, null, sortBy, asc)
					) :
			(process ?
			ReportProcessDAO.getInstance().listByFieldsAndSort
			(new String[]{"creatorId"},
			new Object[]{baseTaskQuery.getCreatorId()},
	        new int[]{0},
	        sortBy, baseTaskQuery.isAsc()) :
	        ProcessTaskDAO.getInstance().listByFieldsAndSort
			(new String[]{"creatorId"},
			new Object[]{baseTaskQuery.getCreatorId()},
	        new int[]{0},
	        sortBy, baseTaskQuery.isAsc()));
		
		// After remove(i) the next element moves into index i, so i-- makes the loop look at that
		// index again; for example, removing index 2 brings the old element 3 to index 2, and it
		// is checked next.
		for(int i = 0; i < list.size(); i++) {
			ProcessElement element = (ProcessElement) list.get(i);
			
			if(!matchWord(element, word)) {
				list.remove(i);
				i--;
				continue;
			}
		}
		
		sortAndPut(ja, list, lockedprocessmap, baseTaskQuery);
		
		return ja;
	}
	
	private static JSONArray getAllProcessOrTask(boolean process, AdvancedTaskQuery advancedTaskQuery, String word) throws Exception {
		
		JSONArray ja = new JSONArray();
		
		// The condition lists stay empty when no filter is set, which gives zero-length arrays for
		// the DAO.
		List<String> processFields = new ArrayList<String>();
		List<Object> processContents = new ArrayList<Object>();
		List<Integer> processQueryOps = new ArrayList<Integer>();
		
		// A negative creator id means no creator filter; the start and end times set a range on
		// createTime with judge types 2 and 4.
		if(advancedTaskQuery.getCreatorId() >= 0) {
			addGroupInfo(processFields, processContents, processQueryOps, "creatorId", advancedTaskQuery.getCreatorId(), 0);
		}
		
		if(advancedTaskQuery.getStartTime() != null) {
			addGroupInfo(processFields, processContents, processQueryOps, "createTime", advancedTaskQuery.getStartTime(), 2);
		}
		
		if(advancedTaskQuery.getEndTime() != null) {
			addGroupInfo(processFields, processContents, processQueryOps, "createTime", advancedTaskQuery.getEndTime(), 4);
		}
		
		String[] fields = processFields.toArray(new String[processFields.size()]);
		Object[] contents = processContents.toArray(new Object[processContents.size()]);
		int[] queryOps = ArrayUtils.toPrimitive(processQueryOps.toArray(new Integer[processQueryOps.size()]));
		
		String sortBy = "createTime";
		boolean asc = ComparatorUtils.equals(advancedTaskQuery.getSortBy(), "createTime") && advancedTaskQuery.isAsc();
		List list = 
			process ?
			ReportProcessDAO.getInstance().listByFieldsAndSort
			(fields, contents, queryOps, sortBy, asc) : 
			ProcessTaskDAO.getInstance().listByFieldsAndSort
			(fields, contents, queryOps, sortBy, asc);
		
		for(int i = 0; i < list.size(); i++) {
			ProcessElement element = (ProcessElement) list.get(i);
			// A department id of 0 or more keeps only the elements whose creator belongs to that
			// department; a negative value turns the filter off.
			if(advancedTaskQuery.getDepartmentid() >= 0 && 
					!(ArrayUtils.contains(ProcessUtils.getUserDepartmentIds(element.getCreatorId()), advancedTaskQuery.getDepartmentid()))) {
				list.remove(i);
				i--;
				continue;
			}
			// Unlike the basic query, the word is tested only against the element name, and an
			// empty word matches every element because every string contains "".
			if(word != null && !element.getName().contains(word)) {
				list.remove(i);
				i--;
			}
		}
		
		// Here the lock map is built after the filtering, once the list is known.
		sortAndPut(ja, list, process ? getLockedProcessMap() : getLockedTaskMap(), advancedTaskQuery);
		
		return ja;
	}
	
    /**
     * Sorts the list in place and appends one JSON object for each element, in the final order.
     */
    private static void sortAndPut(JSONArray ja, List<ProcessElement> list, final Map<Long, Boolean> lockMap, final BaseTaskQuery baseTaskQuery) throws Exception {
		if(ComparatorUtils.equals(baseTaskQuery.getSortBy(), "creatorName")) {
			// The optional sort by creator name or department runs first; any other sortBy keeps
			// the order from the DAO.
			Collections.sort(list, new Comparator(){

				public int compare(Object arg0, Object arg1) {
					ProcessElement e1 = (ProcessElement)arg0;
					ProcessElement e2 = (ProcessElement)arg1;
					
					int result = ProcessUtils.getUserName(e1.getCreatorId()).compareTo(ProcessUtils.getUserName(e2.getCreatorId()));
					
					return baseTaskQuery.isAsc() ? result : -1 * result;
				}
				
			});
		} else if(ComparatorUtils.equals(baseTaskQuery.getSortBy(), "department")) {
			Collections.sort(list, new Comparator(){

				public int compare(Object arg0, Object arg1) {
					ProcessElement e1 = (ProcessElement)arg0;
					ProcessElement e2 = (ProcessElement)arg1;
					
					int result = ProcessUtils.getUserDepartmentName(e1.getCreatorId())
					.compareTo(ProcessUtils.getUserDepartmentName(e2.getCreatorId()));
					
					return baseTaskQuery.isAsc() ? result : -1 * result;
				}
				
			});
		}
		
		// Collections.sort is stable, so this pass moves the user's own elements to the front and
		// keeps the earlier order within both groups. Two elements with the same creator, or with
		// creators other than the user, compare as 0.
		Collections.sort(list, new Comparator(){

			public int compare(Object arg0, Object arg1) {
				ProcessElement e1 = (ProcessElement)arg0;
				ProcessElement e2 = (ProcessElement)arg1;
				
				long id1 = e1.getCreatorId();
				long id2 = e2.getCreatorId();
				
				if(id1 == id2) {
					return 0;
				} else if(id1 == baseTaskQuery.getUserid()) {
					return -1;
				} else if(id2 == baseTaskQuery.getUserid()) {
					return 1;
				}
				
				return 0;
			}
			
		});
		
		for(int i = 0; i < list.size(); i++) {
			ProcessElement e = list.get(i);
			JSONObject jo = e.createJSONObject();

			jo.put("isSelfCreate", e.getCreatorId() == baseTaskQuery.getUserid());
			
			// True when the element id appears among the lock map keys, which are process ids or
			// converted task ids depending on the query.
			jo.put("isLocked", lockMap.get(e.getId()) != null);
			
			ja.put(jo);
		}
		
	}
    
	/**
	 * A query type of 2 returns the to-do list, 0 returns every related instance, and any other
	 * value falls through to the done list.
	 */
	public static JSONArray getAllTaskImpl(int taskImplQueryType, long userId,
			String word, String sortBy, boolean asc) throws Exception {
	
		JSONArray ja = new JSONArray();
		
		if(taskImplQueryType == 2) {
			return ProcessManager.getAllToDoTaskImpl(userId, word, sortBy, asc);
		}
		
		List<ProcessTaskImpl> taskList = taskImplQueryType == 0 ? 
				//全部
				ProcessManager.getAllProcessTaskImplList(taskImplQueryType, userId, word, sortBy, asc) : 
				//已办
			    ProcessManager.getAllProcessTaskImplHadDoneList(taskImplQueryType, userId, word, sortBy, asc);
		
		sortAndPutTaskImpl(ja, taskList, userId, sortBy, asc, false);
							
		return ja;
		
	}

	
	/**
	 * Done means every related instance that is not on the to-do list, compared by instance id.
	 */
	private static List<ProcessTaskImpl> getAllProcessTaskImplHadDoneList(
            int taskImplQueryType, long userId, String word,
            String sortBy, boolean asc) throws Exception {
		
		List<ProcessTaskImpl> todoTaskImplList = ProcessManager.getAllToDoTaskImplList(userId, word, sortBy, asc);

		List<ProcessTaskImpl> taskImplList = ProcessManager.getAllProcessTaskImplList(taskImplQueryType, userId, word, sortBy, asc);
		
		return getTaskImplListHadDone(todoTaskImplList, taskImplList);
	}
	
	/**
	 * Collects instance ids into a set so that the done list can be filtered with a quick lookup.
	 */
	private static HashSet<Long> getTaskImplIds(List<ProcessTaskImpl> tiList) {
		HashSet<Long> set = new HashSet<Long>();
		for (int i = 0; i < tiList.size(); i++) {
			set.add(tiList.get(i).getId());
		}
		return set;
	}
	
	private static List<ProcessTaskImpl> getAllProcessTaskImplList(int taskImplQueryType, long userId,
            String word, String sortBy, boolean asc) throws Exception {
		// Loads every instance sorted by sendTime; the order is ascending only when sortBy is
		// sendTime and asc is true.
		List<ProcessTaskImpl> taskList = 
		ProcessTaskImplDAO.getInstance().listAndSort("sendTime", ComparatorUtils.equals(sortBy, "sendTime") && asc);
		
		List<ProcessTaskImpl> newList = userId == ProcessUtils.ADMIN_ID ?
		ProcessManager.getFilterTaskImplListUnderAdmin(taskList, userId, word) :
		ProcessManager.getFilterTaskImplListUnderUser(taskList, userId, word);
		
		return newList;
	}
	
	
	/**
	 * The admin path removes repeats by a key: frTaskId when it is 0 or more, otherwise taskId.
	 * Only instances that are kept add their key, so for instances that need all operators to
	 * finish and share a key, the first one kept in sendTime order stays. notMatchTask receives
	 * the admin id here, so only the keyword test applies.
	 */
	private static List<ProcessTaskImpl> getFilterTaskImplListUnderAdmin(
            List<ProcessTaskImpl> taskList, long userId, String word) throws Exception{
		HashSet<Long> handledFrTask = new HashSet<Long>();
		Iterator<ProcessTaskImpl> iter = taskList.iterator();
		while(iter.hasNext()) {
			ProcessTaskImpl impl = iter.next();
			long frTaskId = impl.getFrTaskId();
			long fastMatchId = frTaskId < 0 ? impl.getTaskId() : frTaskId;

			// With a negative frTaskId the repeat test also requires more than SINGLE_OPERATOR
			// operators from the current node onward.
			boolean repeat = frTaskId < 0 ?
			findRepeat(handledFrTask, fastMatchId, impl) :
	        fastFindRepeat(handledFrTask, fastMatchId, impl);	

			if(notMatchTask(impl, userId, true, word)||repeat) {
				iter.remove();
				continue; }
			handledFrTask.add(fastMatchId); 
        }
		return taskList;
	}

	private static List<ProcessTaskImpl> getFilterTaskImplListUnderUser(
            List<ProcessTaskImpl> taskList, long userId, String word) throws Exception{
		// The set is filled in advance with the task id of every instance, so the handledFrTask
		// check in findRepeat is always true here. An instance is then dropped when the user is
		// not on its route, unless it needs all operators to finish and the user is a current
		// operator.
		HashSet<Long> handledFrTask = new HashSet<Long>();
		for(int i = 0; i < taskList.size(); i++) {
			handledFrTask.add(taskList.get(i).getTaskId());
		}
		
		Iterator<ProcessTaskImpl> iter = taskList.iterator();
		while(iter.hasNext()) {
			ProcessTaskImpl impl = iter.next();
			long taskId = impl.getTaskId();
			
			if(notMatchTask(impl, userId, true, word)||
					findRepeat(handledFrTask, taskId, impl, userId)) {
				iter.remove();
			}
		}

		return getFilterTaskImplListNotUnderTaker(taskList);
		
	}

	/**
	 * Keeps only the first instance in list order for each task id, but only instances that need
	 * all operators to finish are ever dropped. Any earlier kept instance with the same task id,
	 * even one that does not need everyone to finish, causes a later instance that does need it to
	 * be removed.
	 */
	private static List<ProcessTaskImpl> getFilterTaskImplListNotUnderTaker(
            List<ProcessTaskImpl> taskList) {
		HashSet<Long> handledFrTask = new HashSet<Long>();
		Iterator<ProcessTaskImpl> iter = taskList.iterator();
		while(iter.hasNext()) {
			ProcessTaskImpl impl = iter.next();
			long taskId = impl.getTaskId();
			if(handledFrTask.contains(taskId) && impl.isNeedAllComplete()) {
			     iter.remove(); 
		    } else {
			     handledFrTask.add(taskId); 
		    } }
		return taskList;
	}

	private static List<ProcessTaskImpl> getAllToDoTaskImplList(long userId,
            String word, String sortBy, boolean asc) throws Exception {
		// Starts from the instances that meet the state condition (value 4, judge type 1), sorted
		// by sendTime, and keeps those that match the word and that the user undertakes.
		List<ProcessTaskImpl> taskList = 
		ProcessTaskImplDAO.getInstance().listByFieldsAndSort
		(new String[]{"state"},
		new Object[]{4},
        new int[]{1},
        "sendTime", ComparatorUtils.equals(sortBy, "sendTime") && asc);
		for(int i = 0; i < taskList.size(); i++) {
			ProcessTaskImpl taskImpl = taskList.get(i);		
			if(!matchWord(taskImpl, word)||!taskImpl.isUnderTakeBy(userId)) {
				taskList.remove(i);
				i--;
			}
		}
		return taskList;
	}
	
	private static boolean findRepeat(HashSet<Long> handledFrTask,
            long frTaskId, ProcessTaskImpl impl, long userId) throws Exception{
		// When all operators must complete and the user is a current-node operator, the impl is
		// never a repeat; otherwise it repeats when its task id is known and the user is not on
		// the route.
		return impl.isNeedAllComplete() && 
		    ArrayUtils.contains(impl.getCurrentNodeOperatorIds(), userId)? 
		    false : handledFrTask.contains(frTaskId) && 
		    !ArrayUtils.contains(impl.getRouteNodeOperatorIds(), userId);
	}
	
	private static boolean findRepeat(HashSet<Long> handledFrTask,
            long frTaskId, ProcessTaskImpl impl) throws Exception{
		// A key already seen repeats only when the instance needs all operators to finish and more
		// than SINGLE_OPERATOR operators remain from the current node.
		return handledFrTask.contains(frTaskId) && impl.isNeedAllComplete() && impl.getOperatorNumFromCurrentNodeIdx() > ProcessTaskImpl.SINGLE_OPERATOR;
	}
	
	
	private static boolean fastFindRepeat(HashSet<Long> handledFrTask,
            long frTaskId, ProcessTaskImpl impl) throws Exception{
		// Used when frTaskId is 0 or more; it checks only whether the key was seen and whether all
		// operators must finish.
		return handledFrTask.contains(frTaskId) && impl.isNeedAllComplete();
	}

	
	/**
	 * True means exclude: a non-admin user with no relation to the instance, a keyword mismatch,
	 * or, only when withSender is false, an instance the user has not completed. Every call in
	 * this class passes true.
	 */
	private static boolean notMatchTask(ProcessTaskImpl taskImpl, long userId, boolean withSender, String word) throws Exception {
		return (userId != ProcessUtils.ADMIN_ID && !taskImpl.isRelatedWith(userId)) || !matchWord(taskImpl, word)
		||(!withSender && (!taskImpl.isCompletedBy(userId)));
	}

	private static JSONArray getAllToDoTaskImpl(long userId, String word,
			String sortBy, boolean asc) throws Exception {
		
		JSONArray ja = new JSONArray();
		
		List<ProcessTaskImpl> taskList = ProcessManager.getAllToDoTaskImplList(userId, word, sortBy, asc);
		
		sortAndPutTaskImpl(ja, taskList, userId, sortBy, asc, true);
		
		return ja;
	}
	
	public static JSONArray getAllTaskImpl(int taskImplQueryType, long userId,
			long creatorId, long senderId, String word, Date sendTimeStart,
			Date sendTimeEnd, Date deadLineStart, Date deadLineEnd, int state,
			int nodeResponsibleIdx, String sortBy, boolean asc) throws Exception {
		
		// The same parallel-list scheme as the advanced process query. Query type 2 adds the to-do
		// state condition, the send-time dates give a range with judge types 2 and 4, and a state
		// of 0 or more adds an equality test with judge type 0.
		List<String> processFields = new ArrayList<String>();
		List<Object> processContents = new ArrayList<Object>();
		List<Integer> processQueryOps = new ArrayList<Integer>();
		
		if(taskImplQueryType == 2) {
			addGroupInfo(processFields, processContents, processQueryOps, "state", 4, 1);
		}
		
		if(sendTimeStart != null) {
			addGroupInfo(processFields, processContents, processQueryOps, "sendTime", sendTimeStart, 2);
		}
		
		if(sendTimeEnd != null) {
			addGroupInfo(processFields, processContents, processQueryOps, "sendTime", sendTimeEnd, 4);
		}
		
		if(state >= 0) {
			addGroupInfo(processFields, processContents, processQueryOps, "state", state, 0);
		}
		
		String[] fields = processFields.toArray(new String[processFields.size()]);
		Object[] contents = processContents.toArray(new Object[processContents.size()]);
		int[] queryOps = ArrayUtils.toPrimitive(processQueryOps.toArray(new Integer[processQueryOps.size()]));
		
		// sortBy and asc go to the DAO unchanged; sortAndPutTaskImpl may sort the list again
		// later.
		List<ProcessTaskImpl> taskList = 
		ProcessTaskImplDAO.getInstance().listByFieldsAndSort
		(fields, contents, queryOps, sortBy, asc);
		
		// Sender filter is a substring test of the user's display name on the sender list text
		// (display names), so a name contained in a longer name also matches.
		if(senderId != -1) {
			Iterator<ProcessTaskImpl> iter = taskList.iterator();
			while(iter.hasNext()) {
				ProcessTaskImpl impl = iter.next();
				// The user name is looked up again for every instance, which is one lookup per
				// element.
				if(impl.getAllSender(true).toString().indexOf(ProcessUtils.getUserName(senderId)) < 0) {
					iter.remove();
				}
			}
		}
		
		return filterTaskImpl(taskList, creatorId, word, deadLineStart, deadLineEnd, nodeResponsibleIdx, userId,
				taskImplQueryType, sortBy, asc);
		
	}
	
	private static JSONArray filterTaskImpl(List<ProcessTaskImpl> taskList,
            long creatorId, String word, Date deadLineStart, Date deadLineEnd,
            int nodeResponsibleIdx, long userId, int taskImplQueryType,
            String sortBy, boolean asc) throws Exception{
		
		JSONArray ja = new JSONArray();
		
		List<ProcessTaskImpl> newList = userId == ProcessUtils.ADMIN_ID ?
		ProcessManager.getFilterTaskImplListUnderAdmin(taskList, creatorId, word, deadLineStart, deadLineEnd, nodeResponsibleIdx, userId, taskImplQueryType, sortBy, asc) :
		ProcessManager.getFilterTaskImplListUnderUser(taskList, creatorId, word, deadLineStart, deadLineEnd, nodeResponsibleIdx, userId, taskImplQueryType, sortBy, asc);
		
		sortAndPutTaskImpl(ja, newList, userId, sortBy, asc, false);
		
		return ja;
	}
	
	/**
	 * Removes repeats in the same way as the basic admin filter, but the match test also loads the
	 * ProcessTask for each instance, one DAO call per element; an instance whose task cannot be
	 * found is excluded.
	 */
	private static List<ProcessTaskImpl> getFilterTaskImplListUnderAdmin(
            List<ProcessTaskImpl> taskList, long creatorId, String word,
            Date deadLineStart, Date deadLineEnd, int nodeResponsibleIdx,
            long userId, int taskImplQueryType, String sortBy, boolean asc) throws Exception{
		HashSet<Long> handledFrTask = new HashSet<Long>();
		Iterator<ProcessTaskImpl> iter = taskList.iterator();
		while(iter.hasNext()) {
			ProcessTaskImpl impl = iter.next();
			long oriId = ProcessUtils.getTreatedTaskId(impl.getTaskId());
			ProcessTask task = ProcessTaskDAO.getInstance().findByID(oriId);
			long frTaskId = impl.getFrTaskId();
			long fastMatchId = frTaskId < 0 ? impl.getTaskId(): frTaskId;
			
			boolean repeat = frTaskId < 0 ?
			findRepeat(handledFrTask, fastMatchId, impl) :
	        fastFindRepeat(handledFrTask, fastMatchId, impl);

			if(notMatchTask(impl, task, creatorId, userId, word, taskImplQueryType, nodeResponsibleIdx, deadLineStart,deadLineEnd)||repeat) {
				iter.remove();
				continue; }
			handledFrTask.add(fastMatchId);
        }
		return taskList;
	}
	
	/**
	 * Removes from taskImplList, in place, every instance whose id is in the to-do list and
	 * returns that same list; an empty to-do list returns it unchanged.
	 */
	private static List<ProcessTaskImpl> getTaskImplListHadDone(
            List<ProcessTaskImpl> todoTaskImplList, List<ProcessTaskImpl> taskImplList) {
        if(todoTaskImplList.isEmpty()) {
        	return taskImplList;
        }
        
        HashSet<Long> todoTaskImplIds = getTaskImplIds(todoTaskImplList);
        
        Iterator<ProcessTaskImpl> iter = taskImplList.iterator();
        while(iter.hasNext()) {
            ProcessTaskImpl tiImpl = iter.next();
            if(todoTaskImplIds.contains(tiImpl.getId())) {
            	iter.remove();
            }
		}
        
		return taskImplList;
	}
	
	private static List<ProcessTaskImpl> getFilterTaskImplListUnderUser(
            List<ProcessTaskImpl> taskList, long creatorId, String word,
            Date deadLineStart, Date deadLineEnd, int nodeResponsibleIdx,
            long userId, int taskImplQueryType, String sortBy, boolean asc) throws Exception {
		// Filled in advance with every task id, as in the basic user filter, so the findRepeat
		// check reduces to a test of the user's place on the route.
		HashSet<Long> handledFrTask = new HashSet<Long>();

		for(int i = 0; i < taskList.size(); i++) {
			handledFrTask.add(taskList.get(i).getTaskId());
		}

    	if(taskImplQueryType != 1){
			
	    	return getFilterTaskImplList(taskList, creatorId, word,
	                deadLineStart, deadLineEnd, nodeResponsibleIdx, userId,
	                taskImplQueryType, sortBy, asc, handledFrTask);
	    	
	    }
		
    	// A copy is needed because getFilterTaskImplList removes entries in place. The arguments
    	// are evaluated left to right, so taskList is filtered as type 2 (to-do) first, while this
    	// copy, taken earlier, is filtered separately as type 0 (all). The done list is then all
    	// minus to-do.
    	List<ProcessTaskImpl> list = new ArrayList<ProcessTaskImpl>(taskList);
		
		return getTaskImplListHadDone(
				getFilterTaskImplList(taskList, creatorId, word, deadLineStart, deadLineEnd, nodeResponsibleIdx, userId, 2,
	                sortBy, asc, handledFrTask),
	            getFilterTaskImplList(list, creatorId, word, deadLineStart, deadLineEnd, nodeResponsibleIdx, userId, 0,
	                sortBy, asc, handledFrTask));
		
	}

	/**
	 * Removes entries from the list passed in and then applies the first-per-task-id rule for
	 * instances that need all operators to finish.
	 */
	private static List<ProcessTaskImpl> getFilterTaskImplList(
            List<ProcessTaskImpl> list, long creatorId, String word,
            Date deadLineStart, Date deadLineEnd, int nodeResponsibleIdx,
            long userId, int taskImplQueryType, String sortBy, boolean asc, HashSet<Long> handledFrTask) throws Exception{
		
		Iterator<ProcessTaskImpl> iter = list.iterator();
		while(iter.hasNext()) {
			ProcessTaskImpl impl = iter.next();
			long taskId = impl.getTaskId();
			long oriId = ProcessUtils.getTreatedTaskId(taskId);
			ProcessTask task = ProcessTaskDAO.getInstance().findByID(oriId);	
			if(notMatchTask(impl, task, creatorId, userId, word, taskImplQueryType, nodeResponsibleIdx, deadLineStart,deadLineEnd)
	        	||findRepeat(handledFrTask, taskId, impl, userId)) {
	        	iter.remove();	        	
	        }
		}
		
		return getFilterTaskImplListNotUnderTaker(list);
	}


	/**
	 * Returns true to exclude an instance. Creator and word are tested on the parent task, not on
	 * the instance, and a null task or instance is always excluded. nodeResponsibleIdx of 0 or
	 * more needs '1' at that position of the current-operator string. Type 1 requires the user to
	 * have completed the instance and type 2 requires the user to undertake it.
	 */
	private static boolean notMatchTask(ProcessTaskImpl impl, ProcessTask task, long creatorId, long userId, String word,
			int taskImplQueryType, int nodeResponsibleIdx, Date deadLineStart,
			Date deadLineEnd) throws Exception {
		return impl == null || task == null || (creatorId >= 0 && task.getCreatorId() != creatorId) ||
		( word != null && !task.getName().contains(word) ) || !matchDeadLine(impl, deadLineStart, deadLineEnd) ||
		( nodeResponsibleIdx >= 0 && impl.getCurrentOperator().charAt(nodeResponsibleIdx) != '1' ) || 
		(userId != ProcessUtils.ADMIN_ID && !impl.isRelatedWith(userId)) || 
		(taskImplQueryType == 1 && !impl.isCompletedBy(userId)) || 
		(taskImplQueryType == 2 && !impl.isUnderTakeBy(userId)); 
	}
	
	/**
	 * An instance without a deadline always matches. Both bounds are exclusive: a deadline equal
	 * to deadLineStart fails after() and is excluded.
	 */
	private static boolean matchDeadLine(ProcessTaskImpl impl, Date deadLineStart, Date deadLineEnd) {
		return impl.getDeadLine() == null || 
		 (deadLineStart == null || impl.getDeadLine().after(deadLineStart)) &&
		 (deadLineEnd == null || impl.getDeadLine().before(deadLineEnd));
	}
	
	private static void sortAndPutTaskImpl(JSONArray ja, List<ProcessTaskImpl> list, long userId,
            String sortBy, final boolean asc, final boolean toDo) throws Exception {

		// Each sort key compares strings or dates and flips the sign for descending order; any
		// other sortBy, such as sendTime, keeps the order from the DAO.
		if(ComparatorUtils.equals(sortBy, "creatorName")) {
			Collections.sort(list, new Comparator<ProcessTaskImpl>(){
				public int compare(ProcessTaskImpl t1, ProcessTaskImpl t2) {
					int result = ProcessUtils.getUserName(t1.getCreatorId()).compareTo(ProcessUtils.getUserName(t2.getCreatorId()));
					return asc ? result : -1 * result;
				}
				
			});
		} else if(ComparatorUtils.equals(sortBy, "sender")) {
			Collections.sort(list, new Comparator<ProcessTaskImpl>(){
				public int compare(ProcessTaskImpl t1, ProcessTaskImpl t2) {
					int result = t1.getAllSenderStr(true).compareTo(t2.getAllSenderStr(true));
					return asc ? result : -1 * result;
				}
				
			});
		} else if(ComparatorUtils.equals(sortBy, "deadLine")) {
			Collections.sort(list, new Comparator<ProcessTaskImpl>(){
				public int compare(ProcessTaskImpl t1, ProcessTaskImpl t2) {
					// Impls without a deadline come after those with one (before them when
					// descending) and compare equal among themselves.
					int result = t1.getDeadLine() == null || t2.getDeadLine() == null ?
					(t1.getDeadLine() == null ? 1 : 0) - (t2.getDeadLine() == null ? 1 : 0) : t1.getDeadLine().compareTo(t2.getDeadLine());
					return asc ? result : -1 * result;
				}
				
			});
		} else if(ComparatorUtils.equals(sortBy, "stateName")) {
			Collections.sort(list, new Comparator<ProcessTaskImpl>(){
				public int compare(ProcessTaskImpl t1, ProcessTaskImpl t2) {
					int result = t1.getStateName().compareTo(t2.getStateName());
					return asc ? result : -1 * result;
				}
				
			});
		} else if(ComparatorUtils.equals(sortBy, "taskOpt")) {
			Collections.sort(list, new Comparator<ProcessTaskImpl>(){
				public int compare(ProcessTaskImpl t1, ProcessTaskImpl t2) {
					int result = t1.getCurrentOperatorName().compareTo(t2.getCurrentOperatorName());
					return asc ? result : -1 * result;
				}
				
			});
		}
		
		for(int i = 0; i < list.size(); i++) {
			ProcessTaskImpl impl = list.get(i);
			JSONObject jo = impl.createJSONObject(userId);
			
			// An object without an id from createJSONObject is skipped and does not appear in the
			// output.
			if(!jo.has("id")) {
				continue;
			}
			
			boolean todo = toDo || impl.isUnderTakeBy(userId);
			
			jo.put("isTodo", todo);
			
			ja.put(jo);
		}
		
	}
	
	/**
	 * The list is the user's name, then one role string of type 1 for each company role in every
	 * department, then one of type 2 for each custom role, so it holds 1 + company + custom
	 * entries.
	 */
	public static List<String> getUserOps(long userId) {
		List<String> users = new ArrayList<String>();
		users.add(ProcessUtils.getUserNameById(userId));
		PlatformProvider pp = ProcessUtils.getPlatformProvider();
		long[] companyRoles = pp.getCompanyRolesByUserIdWithAllDepartment(userId);
		for(int i = 0; i < companyRoles.length; i++) {
			users.add(ReportDelimiter.getUserAndRoleString(1L, companyRoles[i]));
		}
		long[] customRoles = pp.getCustomRolesByUserId(userId);
		for(int i = 0; i < customRoles.length; i++) {
			users.add(ReportDelimiter.getUserAndRoleString(2L, customRoles[i]));
		}
		return users;
	}
	
	/**
	 * The current time plus END_TIME, so about five years from now, less any leap days.
	 */
	public static Date getDefaultEndTime() {
		Date date = new Date();
		date.setTime(date.getTime() + END_TIME);
		return date;
	}
	
	public static void checkAlert(long processId) {
		
	}
	
	public static void checkRemind(long processId) {
		
	}
	
	public static void checkRemind(String userName) {
		
	}
	
	public static void log(String log) {
		log(null, log);
	}
	
	public static void log(String userName, String log) {
		log(userName, null, null, log);
	}
	
	/**
	 * The ids are turned into names; getProcessName and getTaskName give null when the lookup
	 * fails, and null is saved in that case.
	 */
	public static void log(long userId, ProcessTaskImpl taskImpl, String log) {
		log(userId, taskImpl.getProcessId(), taskImpl.getTaskId(), log);
	}
	
	public static void log(long userId, String processName, String taskName, String log) {
		log(ProcessUtils.getUserName(userId), processName, taskName, log);
	}
	
	public static void log(long userId, long processId, String taskName, String log) {
		log(ProcessUtils.getUserName(userId), getProcessName(processId), taskName, log);
	}
	
	public static void log(long userId, long processId, long taskId, String log) {
		log(ProcessUtils.getUserName(userId), getProcessName(processId), getTaskName(taskId), log);
	}
	
	/**
	 * Every log overload ends here. A non-positive saved id is reported at info level, and
	 * exceptions are logged rather than thrown, so logging never interrupts the caller.
	 */
	public static void log(String userName, String processName, String taskName, String log) {
		ProcessLog pl = new ProcessLog(userName, processName, taskName, log);
		try {
			long id = ProcessLogDAO.getInstance().save(pl);
			if(id <= 0) {
				FRContext.getLogger().info("error on process log");
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(),e);
		}
	}
	
	public static void error(String log) {
		error(null, null, null, log);
	}
	
	public static void error(long userId, ProcessTaskImpl taskImpl, String log) {
		log(userId, taskImpl.getProcessId(), taskImpl.getTaskId(), log);
	}
	
	public static void error(long userId, String processName, String taskName, String log) {
		error(ProcessUtils.getUserName(userId), processName, taskName, log);
	}
	
	/**
	 * Saves a process log and then records error info under the process name; any exception from
	 * either step is ignored.
	 */
	public static void error(String userName, String processName, String taskName, String log) {
		try {
			log(userName, processName, taskName, log);
			FRContext.getLogger().getRecordManager().
			recordErrorInfo(processName, (short) 11, null, log, null);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * States 0 to 5 map to localized names; any other value gives "".
	 */
	public static String getTaskStateName(int state) {
        switch(state) {
            case 0: return Inter.getLocText("FR-Engine_Process_RP_To_Report");
            case 1: return Inter.getLocText("FR-Engine_RP_To_Check");
            case 2: return Inter.getLocText("FR-Engine_RP_Pass");
            case 3: return Inter.getLocText("FR-Engine_RP_Rollback");
            case 4: return Inter.getLocText("FR-Engine_Closed");
            case 5: return Inter.getLocText("FR-Engine_RP_Overtime");
        }
        return "";
	}
	
	/**
	 * Codes 0 to 10 map to localized names; any other value gives "".
	 */
	public static String getTaskAuthorityName(int situation) {
        switch(situation) {
            case 0: return Inter.getLocText("FR-Engine_RP_Report");
            case 1: return Inter.getLocText("FR-Engine_RP_Review");
            case 2: return Inter.getLocText("FR-Engine_RP_Deliver");
            case 3: return Inter.getLocText("FR-Engine_Close");
            case 4: return Inter.getLocText("FR-Engine_Face_View");
            case 5: return Inter.getLocText("FR-Engine_Note");
            case 6: return Inter.getLocText("FR-Engine_RP_Process_View");
            case 7: return Inter.getLocText("FR-Engine_Save");
            case 8: return Inter.getLocText("FR-Engine_RP_Pass");
            case 9: return Inter.getLocText("FR-Engine_RP_Rollback");
            case 10: return Inter.getLocText("FR-Engine_RP_Report");
        }
        return "";
	}
	
	public static String getTaskAuthorityName(String op, boolean hasValid) {
		if(op == null) {
			return "";
		}
		String result = "";
		
		// Reads at most the first six characters. For op "101", max is min(5, 2) = 2, so the names
		// for codes 0 and 2 are appended, and every position, including position 1, adds a space.
		// An empty op gives max −1 and the loop does not run.
		int max = Math.min(5, op.length() - 1);
		
		for(int i = 0; i <= max; i++) {
			if(op.charAt(i) == '1'){
				result += getTaskAuthorityName(i);
			}
			result += " ";
		}
		
		if(hasValid) {
			result += Inter.getLocText("FR-Engine_Offline");
		}
		
		return result;
	}
	
	/**
	 * Needs at least six characters. A '1' at index 0 gives 0, otherwise a '1' at index 1 gives 1,
	 * and any other string gives −1; for example, "010000" gives 1.
	 */
	public static int getStateByAuthority(String op) {
		if(op == null || op.length() <= 5) {
			return -1;
		}
		
		if(op.charAt(0) == '1') {
			return 0;
		}
		
		if(op.charAt(1) == '1') {
			return 1;
		}

		return -1; 
	}
	
	/**
	 * A lookup failure, or a null result, whose getName call throws, is caught and gives null.
	 */
	public static String getProcessName(long processId) {
		try {
			return ReportProcessDAO.getInstance().findByID(processId).getName();
		} catch (Exception e) {
		}
		return null;
		
	}
	
	/**
	 * Converts the id with getTreatedTaskId before the lookup and gives null on any failure, as
	 * getProcessName does.
	 */
	public static String getTaskName(long taskId) {
		try {
			long oriId = ProcessUtils.getTreatedTaskId(taskId);
			return ProcessTaskDAO.getInstance().findByID(oriId).getName();
		} catch (Exception e) {
		}
		return null;
		
	}
}
