/*
 * Extends the base workflow assistant with operations on process instances, activity records, work
 * items and the relation records that link a parent process to a running subprocess. Most methods
 * work through two handles: the generic dao for loading, saving and querying entities, and the
 * extended workflowDao for workflow-specific lookups. Subprocess handling spans several calls.
 * createSubProcessInstance creates the child instance and copies the parent's attributes, and
 * createWorkFlowRelation links the paused parent work item to the child. getProcessCurrentActivity
 * follows that link, and finishWorkflowRelation closes it. Process state is written as plain
 * integers: 2 on creation and resume, 1 on suspend and 5 on completion.
 */
package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.IParticipant;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.engine.repository.metadata.RepositoryException;
import com.daldetec.workflow.ext.EnginexHelper;
import com.daldetec.workflow.ext.WorkflowExtEngine;
import com.daldetec.workflow.ext.dao.ExtWorkflowDao;
import com.daldetec.workflow.ext.dao.WorkflowDao;
import com.daldetec.workflow.ext.metadata.WFActivityConfig;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.WorkflowRelation;
import com.daldetec.workflow.model.ActivityInstance;
import com.daldetec.workflow.model.AttributeInstance;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.workflow.wapi.WMParticipantImpl;
import com.daldetec.workflow.wapi.WMWorkItemImpl;
import com.daldetec.xpdl.model.activity.Activity;
import com.daldetec.xpdl.model.transition.Transition;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.wfmc.wapi.WMWorkItem;
import org.wfmc.wapi.WMWorkItemState;

/**
* 类描述：  工作流引擎基本服务类。
*/
public class ExtWorkflowAssistantService extends WorkflowAssistantService {
	
	private static Logger logger = Logger.getLogger(WorkflowAssistantService.class);
    
	/**
	 * After construction this is the same instance as the inherited workflowDao field, typed as
	 * ExtWorkflowDao so the extended queries used here can be called.
	 */
	protected ExtWorkflowDao workflowDao;
	
	public ExtWorkflowAssistantService(DbHandleDao dao, WorkflowDao workflowDao){
		super(dao, workflowDao);
		// The workflowDao argument only reaches the superclass constructor and is then replaced by
		// an ExtWorkflowDao built on the same dao, so inherited methods and this class share one
		// extended DAO.
		this.workflowDao = new ExtWorkflowDao(dao);
		super.workflowDao = this.workflowDao;
	}
    
    /**
     * 为子流程建立子流程表，并更新属性表
     */
    public Integer createSubProcessInstance(String fromWorkItemId, String currentWorkItemId, String processDefinitionId, Integer parentProcessInstanceId){
        ProcessInstance processInstance = new ProcessInstance();
        // State 2 is the same value resumeProcessInstance writes; the name holds the originating
        // work item id rather than a display name.
        processInstance.setPriority(5);
        processInstance.setState(2);
        processInstance.setCreatedDate(new Timestamp(new Date().getTime()));
        processInstance.setStartedDate(new Timestamp(new Date().getTime()));
        processInstance.setName(fromWorkItemId);
        processInstance.setCurrentWorkitemId(currentWorkItemId);
        processInstance.setProcessDefinitionId(processDefinitionId);
        processInstance.setParentProcessInstanceId(parentProcessInstanceId);
        
        // Saved before the attributes are copied because the generated id becomes the owner id of
        // each copy.
        dao.saveOrUpdate(processInstance);
        // The id goes through its string form into an Integer, so it must fit in int range or a
        // NumberFormatException is thrown.
        Integer newId = new Integer(processInstance.getId() + "");
        
        // Parent attributes are selected by OWNERID, the same column each copy sets to newId, so
        // the subprocess starts with a snapshot of the parent's variables: a parent with three
        // attributes yields three new rows.
        List atts = dao.viewList("from AttributeInstance where OWNERID="+parentProcessInstanceId);
        if (atts == null) return newId;
        for (int i = 0; i < atts.size(); i++) {
        	AttributeInstance oldAttribute = (AttributeInstance)atts.get(i);
        	AttributeInstance newAttribute =  new AttributeInstance();
        	newAttribute.setName(oldAttribute.getName());
        	newAttribute.setOwnerType(oldAttribute.getOwnerType());
        	// Copies carry the subprocess's definition id, not the parent's.
        	newAttribute.setProcessDefinitionId(processDefinitionId);
        	newAttribute.setType(oldAttribute.getType());
        	newAttribute.setStrValue(oldAttribute.getStrValue());
        	newAttribute.setOwnerId(newId.longValue());
        	newAttribute.setProcessInstanceId(String.valueOf(processInstance.getId()));
        	dao.saveOrUpdate(newAttribute);
        }
        return newId;
    }
        
    /**
     * 按流程实例ID正常结束流程
     * @param processInstanceId String
     */
    public void completeProcessInstance(String processInstanceId){
        // The instance must exist; a null result from getProcessInstance fails on the next call.
        ProcessInstance processInstance = getProcessInstance(processInstanceId);
        Date date = new Date();
        processInstance.setCompletedDate(new Timestamp(date.getTime()));
        processInstance.setState(5);
        dao.saveOrUpdate(processInstance);
        logger.info("流程实例["+processInstance.getId()+"]在 "+ConversionService.DateToString(date) + " 正常结束！");
    }
    /**
     * 按流程实例ID挂起流程
     * @param processInstanceId String
     */
    public void suspendProcessInstance(String processInstanceId){
        ProcessInstance processInstance = getProcessInstance(processInstanceId);
        Date date = new Date();
        
        // Only the state changes; the date is used solely for the log message.
        processInstance.setState(1);
        dao.saveOrUpdate(processInstance);
        logger.info("流程实例["+processInstance.getId()+"]在 "+ConversionService.DateToString(date) + " 被挂起！");
    }
    /**
     * 按流程实例ID恢复运行流程
     * @param processInstanceId String
     */
    public void resumeProcessInstance(String processInstanceId){
        ProcessInstance processInstance = getProcessInstance(processInstanceId);
        Date date = new Date();
        processInstance.setState(2);
        dao.saveOrUpdate(processInstance);
        logger.info("流程实例["+processInstance.getId()+"]在 "+ConversionService.DateToString(date) + " 被恢复运行！");
    }
    
    public ProcessInstance getProcessInstance(String processIntanceId){
    	return this.workflowDao.getProcessInstance(processIntanceId);
    }
        
    /**
     * 获取流程中用户发起的第一个环节ID
     * @param processInstanceId String
     * @return String 环节ID。
     */
    public String getFirstActivityId(String processInstanceId){
    	return workflowDao.getFirstActivityId(processInstanceId);
    }
    /**
     * 获取环节中用户发起的第一个事情ID
     * @param workItemId String 事情ID
     * @return String 事情ID。
     */
    public String getFirstWorkItemId(String workItemId){
    	return workflowDao.getFirstWorkItemId(workItemId);
    }
    
    /**
     * 判断是否用户的入口环节---所谓入口，即从前端入的撤回环节进入的，
     * 当前环节的"父"环节应该为空，如果相同则是流程发起活动
     * @param workItemId String
     * @return boolean
     */
    public boolean isStartActivity(String workItemId){
    	// Checks run in order and the first match wins: no parent activity; then being the first
    	// work item of its chain; then matching the definition's first activity while the parent
    	// record has a state above STATE_PROCESS_BACK.
    	ActivityInfoForm activityInfo = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workItemId);
    	if (activityInfo.getParentActivityId() == null){
    		return true;
    	}
        if (workItemId.equals(workflowDao.getFirstWorkItemId(workItemId))){
        	return true;
        }
        // Reached only for activities that have a parent and are not the first work item; an
        // activity on any other definition step is never a start activity.
        WFActivityConfig ac = EnginexHelper.enginex.getDefinitionService().getFirstActivityConfig(activityInfo.getProcessDefinitionId(), false);
        String firstActivityId = ac.getWfaId();

        if (!activityInfo.getActivityDefId().equals(firstActivityId)){
        	return false;
        }
        // If the parent record is missing or its state does not exceed STATE_PROCESS_BACK, the
        // activity is treated as an ordinary step.
        ActivityInfoForm parentActivity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, activityInfo.getParentActivityId());
        if (parentActivity != null && 
        		parentActivity.getActivityState().intValue() > ActivityInfoForm.STATE_PROCESS_BACK.intValue()){
        	return true;
        }
    	return false;
    }
    /**
     * 判断是否走的路
     * @param currentWorkItemID String
     * @param curPathState String
     * @return boolean
     */
    public boolean isMoveInPath(String currentWorkItemID, String curPathState){
        // Answers whether curPathState names a direct successor of the work item's activity by
        // scanning that activity's outgoing transitions.
        WMWorkItem workItem = EnginexHelper.enginex.getWorkItem(currentWorkItemID);
        WorkflowProcess workflow = null;
        try {
            workflow = WorkflowExtEngine.getExtEngine().getWfEngine().getWorkflowProcess(workItem.getProcessDefinitionId(), false);
		} catch (Exception e) {
			// A definition that cannot be loaded counts as not being on the path.
			return false;
		}                 

        Activity activity = workflow.getActivityById( workItem.getActivityDefinitionId());
        Map transitions = activity.getEfferentTransitions();
        String[] txIds = (String[])transitions.keySet().toArray(new String[transitions.keySet().size()]);
        String txId = null;
        int n = txIds.length;
        
        for (int i = 0; i < n; i++) {                 
            txId = txIds[i];
            Transition transition =  (Transition)transitions.get(txId);
            Activity act = transition.getToActivity();
            // Target activity ids are compared: curPathState "A2" matches when any outgoing
            // transition ends at activity A2.
            if (act.getId().equals(curPathState)){
                return true;
            }
        }
        return false;
    }
    /**
     * 更新环节状态和完成时间
     * @param workItemId String
     */
    public void completeActivity(String workItemId, Date completeData){
        // Sets the completion date and state on the loaded record, then closes matching send-back
        // history for the same activity.
        ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workItemId);
        activity.setCompletedDate(completeData);
        activity.setActivityState(ActivityInfoForm.STATE_COMPLETED);
        
        removeSendBackSigner(workItemId);
    }
    
    /**
     * 将同一环节的退回历史记录置为完成状态
     * @param workItemId
     */
    public void removeSendBackSigner(String workItemId){
        ActivityInfoForm currentActivity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workItemId);
        // Scans every activity record of the same process instance.
        List activityList = workflowDao.getProcessActivityList(currentActivity.getProcessInstanceId().toString());
        ActivityInfoForm activity; 
        for (int i=0;i<activityList.size();i++){
            activity = (ActivityInfoForm)activityList.get(i);
            // Only send-back history records on the same activity definition are closed, and only
            // when they came from the same previous activity or from the entry named START;
            // history on other steps stays open.
            if (activity.getActivityState().equals(ActivityInfoForm.STATE_PROCESS_SENDBACK_HISTORY)){
                if (activity.getActivityDefId().equals(currentActivity.getActivityDefId()) && 
                        (activity.getFromActivityName().equals(currentActivity.getFromActivityName()) || activity.getFromActivityName().equals("START"))){
                    activity.setActivityState(ActivityInfoForm.STATE_COMPLETED);
                    dao.saveOrUpdate(activity);
                }
            }
        }
    }
    
    /**
     * 获取并发环节列表
     * @param workItemId String
     * @return List
     */
    public List getConcurrentActivityList(String workItemId){
        List list = new ArrayList();
        List nextList = getNextActivityList(workItemId);
        for (int i=0;i<nextList.size();i++){
            ActivityInfoForm activity = (ActivityInfoForm)nextList.get(i);
            // Concurrency is recognised only by this exact remark text; activities with a null or
            // different remark are dropped.
            if (activity.getRemark() != null && activity.getRemark().equals("activity in concurrent block")){
                list.add(activity);
            }
        }
        return list;
    }
    
    /**
     * 通过流程实例ID获取流程当前环节
     * @param processInstanceId String 流程实例ID
     * @return ActivityInfoForm 注意，如果归档流程则为返回null。
     * note:当流程由主流程和子流程组成时，自动查找当前运行的子流程返回
     */
    public ActivityInfoForm getProcessCurrentActivity(String processInstanceId) {
    	try {			
	    	ActivityInfoForm currentActivity = workflowDao.getProcessCurrentActivity(processInstanceId);
	    	if (currentActivity == null) return null;
	    	//如果被挂起则直接返回本身环节
	    	if (ActivityInfoForm.STATE_SUSPENDED.equals(currentActivity.getActivityState())) 
	    		return currentActivity;
	    	// A relation keyed on this process and activity means a subprocess was started from
	    	// it, so that subprocess's current activity is returned instead; only one level of
	    	// nesting is followed.
	    	WorkflowRelation relation = workflowDao.getRelationProcessCurrentActivity(processInstanceId, currentActivity.getId().toString());
	    	if (relation == null) return currentActivity;
	    	return workflowDao.getProcessCurrentActivity(relation.getActiveProcessId().toString());
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * 判断流程是否正常归档
     * @param processInstanceId String
     * @return boolean
     */
    public boolean isProcessInstanceFinished(String processInstanceId){
    	// A process counts as finished only when the DAO reports a finished timestamp.
    	Timestamp finishedTime = workflowDao.getProcessInstanceFinishedTime(processInstanceId);
    	if (finishedTime != null) return true;
    	return false;
    }
    
    /**
     * 建立一个切换流程的关系表---子流程挂于父流程的人工环节之下
     * @param fromProcessInstanceId Integer
     * @param formWorkItemId Integer
     * @param nextProcessInstanceId Integer
     * @param nextWorkItemId Integer
     */
    public void createWorkFlowRelation(Integer fromProcessInstanceId, Integer formWorkItemId, Integer nextProcessInstanceId, Integer nextWorkItemId){
    	// Pairs the paused parent process and work item with the started child, starting in
    	// STATE_RUNNING so finishWorkflowRelation can close it later.
    	WorkflowRelation relation = new WorkflowRelation();
        //递归时被暂停的流程
        relation.setPauseProcessId(fromProcessInstanceId);
        //返回的环节
        relation.setPauseWorkItemId(formWorkItemId);
        relation.setActiveProcessId(nextProcessInstanceId);
        relation.setActiveWorkItemId(nextWorkItemId);
        relation.setState(WorkflowRelation.STATE_RUNNING);
        dao.saveOrUpdate(relation);
    }
    
    /**
     * 通过流程实例ID或环节ID获得关系表
     * @param field String 查询字段
     * @param id String 字段值
     * @return List 关系列表
     */
    public List getWorkflowRelationList(String field, String id) {
    	List list = workflowDao.getWorkflowRelationList(field, id);
    	// Callers always get a list and never null, so loops such as finishWorkflowRelation's need
    	// no null check.
    	if (list == null) list = new ArrayList();
    	return list;
    }
    
    /**
     * 当子流程结束时更新关系状态
     * @param activeProcessId String
     * @param activeWorkItemId String
     */
    public void finishWorkflowRelation(String activeProcessId, String activeWorkItemId) {
    	// Relations found by activeProcessId move from running to finished, and already finished
    	// ones are left alone; intValue is compared so Integer identity plays no part.
    	List list = getWorkflowRelationList("activeProcessId", activeProcessId);
    	
    	for (int i=0; i<list.size(); i++) {
    		WorkflowRelation relation = (WorkflowRelation)list.get(i);
    		if (relation.getState().intValue() == WorkflowRelation.STATE_RUNNING.intValue()) {
    			relation.setState(WorkflowRelation.STATE_FINISHED);
    			dao.saveOrUpdate(relation);
    		}
    	}
    }
    
    /**
     * 获取父流程ID
     * @param processIntanceId String
     * @return String
     */
    public String getParentProcessInstanceId(String processIntanceId){
    	Integer id = workflowDao.getParentProcessInstanceId(processIntanceId);
    	// A process with no parent id yields null rather than a string.
    	if (id == null) return null;
    	return id.toString();
    }
    
    /**
     * 获取流程的名称
     * @param processDefinitionId String
     * @return String
     */
    public String getProcessDefinitionName(String processDefinitionId){
    	return workflowDao.getProcessDefinitionName(processDefinitionId);    	
    }
    
    /**
     * 还原在前端被回退的事情
     * @param workItemId String
     */
    public void rollbackWorkItem(String workItemId){
        // Reopens a work item: the item and its activity instance return to state 2 with no
        // completion date, later activity instances are removed, and the process points back to
        // this work item.
        WorkItem workItem = getWorkItem(workItemId);
        workItem.setState(2);
        workItem.setCompletedDate(null);

        ActivityInstance ai = workflowDao.getActivityInstance(workItem.getActivityInstanceId());
        ai.setState(2);
        ai.setCompletedDate(null);
        
        List activityInstanceList = workflowDao.getProcessActivityInstances(workItem.getProcessInstanceId());
        for (int i=0;i<activityInstanceList.size();i++){
            ActivityInstance activityInstance = (ActivityInstance) activityInstanceList.get(i);
            // Instances created after the reopened one (higher id) with state 2 or below are
            // deleted; with ai id 10, instance 12 in state 2 is removed, while instance 12 in
            // state 5 stays.
            if (activityInstance.getId() > ai.getId() && activityInstance.getState() <= 2){
                dao.delete(activityInstance);
            }
        }

        ProcessInstance processInstance = getProcessInstance(workItem.getProcessInstanceId());
        processInstance.setCurrentWorkitemId(workItemId);
        
        try {
			// The attribute collection is copied into a list before iterating; curPathState is set
			// to the work item's name so path checks start from this step again.
			List list = new ArrayList(processInstance.getAttributeInstances());
	        for (int i=0;i<list.size();i++){
	            AttributeInstance attribute = (AttributeInstance)list.get(i);
	            if (attribute.getName().equals("curPathState")){
	                attribute.setStrValue(workItem.getName());
	            }
	        }
		} catch (RepositoryException e) {
			logger.info("can not rollback the date of AttributeInstance!");
		}
        dao.saveOrUpdate(processInstance);
        dao.saveOrUpdate(workItem);
    }
    
    /**
     * 将事情重置为运行状态
     * @param workItemId String
     */
    public void mockWorkItem(String workItemId){
        // Same reset as the start of rollbackWorkItem, limited to the work item itself; activity
        // instances and process attributes are not touched.
        WorkItem workItem = getWorkItem(workItemId);
        workItem.setState(2);
        workItem.setCompletedDate(null);
        dao.saveOrUpdate(workItem);
    }
    
    /**
     * activityNames 作为条件删除ActivityInstance
     * @param processInstanceId String
     * @param activityNames String
     */
    public void deleteActivityInstance(String processInstanceId, String activityNames){
        List activityInstanceList = workflowDao.getProcessActivityInstances(processInstanceId);
        for (int i=0;i<activityInstanceList.size();i++){
            ActivityInstance activityInstance = (ActivityInstance) activityInstanceList.get(i);
            // Only instances in state 2 whose definition id appears in activityNames, as tested by
            // ConversionService.isInString, are deleted.
            if (activityInstance.getState() == 2 && ConversionService.isInString(activityNames, activityInstance.getActivityDefinitionId())){
                dao.delete(activityInstance);
            }
        }
    }
    
    /**
     * 按事情ID取得事情
     * @param workItemId String 事情ID
     * @return WorkItem 事情信息
     */
    public WorkItem getWorkItem(String workItemId){
    	String hql = "select w from WorkItem w where w.id = ?";
    	// The id is trimmed and parsed as a long, so a non-numeric id throws
    	// NumberFormatException; an unknown id returns null.
    	List list = dao.viewList(hql, new Object[]{Long.valueOf(workItemId.trim())});
    	if (list != null && list.size() > 0) return (WorkItem)list.get(0);
        return null;
    }

	public void beforeStartSubprocess(IActionForm actionForm, WMWorkItem workItem, BasicPersonInfo sender) {
		WorkFlowForm workflowForm = actionForm.getWorkflowform();		
		List participants = workflowForm.getNextActivityParticipants();
		
		// With no next participants nothing is created; otherwise only the first participant
		// receives the new work item.
		if(participants.size() > 0) {
		
		    IParticipant participant = (IParticipant) participants.get(0);
		
			WorkItem newworkItem = new WorkItem();
			newworkItem.setName(workItem.getName());
			newworkItem.setProcessInstanceId(workflowForm.getProcessInstanceID());
			newworkItem.setProcessDefinitionId(workflowForm.getProcessDefinitionID());
			newworkItem.setState(2);		
			newworkItem.setParticipant(participant.getUserName());
			newworkItem.setPerformer(participant.getUserName());
			//保存
			dao.saveOrUpdate(newworkItem);
		
			// Combines the new item's id, name, process ids, dates and state with the original
			// item's activity instance, activity definition, priority and start date, so the new
			// item stands on the same activity.
			WMWorkItem nworkItem = new WMWorkItemImpl(String.valueOf(newworkItem.getWorkItemId()),
												 newworkItem.getName(), 
												 workItem.getActivityInstanceId(),
												 workItem.getActivityDefinitionId(), 
												 newworkItem.getProcessInstanceId(),
												 newworkItem.getProcessDefinitionId(), 
												 workItem.getPriority(), 
												 (java.sql.Timestamp)workItem.getStartedDate(),
												 newworkItem.getTargetDate(),
												 newworkItem.getDueDate(), 
												 newworkItem.getCompletedDate(),
												 newworkItem.getToolIndex(), 
												 WMWorkItemState.valueOf(newworkItem.getState()),
												 new WMParticipantImpl(participant.getUserName()), 
												 participant.getUserName());
			//创建新的活动节点
			ActivityInfoForm activity = createActivity(actionForm, nworkItem, participant, sender.getLogName());
			// The record from createActivity is pointed at the form's process instance and
			// definition before saving; the process instance id must parse as an integer.
			activity.setProcessInstanceId(new Integer(workflowForm.getProcessInstanceID()));
			activity.setProcessDefinitionId(workflowForm.getProcessDefinitionID());  	
			activity.setRemark("subprocess:subProcessDefinitionId");
			dao.saveOrUpdate(activity);
		}
	}
     
	public void beforeEndSubprocess(String parentActivityId) {
		// Finds an activity whose parent is the given activity in the same process instance; the
		// join on b also requires the parent record to exist.
		List activities = dao.viewList("select a from ActivityInfoForm a, ActivityInfoForm b " +
				"where a.parentActivityId=? and a.parentActivityId=b.id and a.processInstanceId=b.processInstanceId", new Object[]{new Integer(parentActivityId)});
		if(activities != null && activities.size() > 0) {
			// Only the first match is completed, and no match leaves everything unchanged;
			// parentActivityId must parse as an integer.
			ActivityInfoForm activity = (ActivityInfoForm) activities.get(0);
			this.completeActivity(activity.getId().toString(), new java.util.Date());
		}
	}
}
