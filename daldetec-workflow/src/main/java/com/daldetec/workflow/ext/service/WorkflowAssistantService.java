/*
 * Records and queries activity instances for a workflow engine extension, and finds the people or
 * post ids that may handle a target activity. Each ActivityInfoForm record is keyed by its work
 * item id and links to the activity that sent it through a parent id. The previous-activity and
 * start-activity checks follow those parent links. Candidate participants come from the target
 * activity's configured person conditions, which can name an interface class, business-object
 * fields, earlier activities or authority items that combine role, department, department level
 * and explicit log names. Configured activity listeners are invoked by reflection, and what they
 * set on the event is copied back into the link context. The only shared state is the two DAOs
 * passed to the constructor, plus the global EnginexHelper.enginex for configuration, pending and
 * organization services.
 */
package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.easycare.component.SelectItem;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.IParticipant;
import com.daldetec.easycare.control.internal.impl.ParticipantImpl;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.form.Post;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.ext.EnginexHelper;
import com.daldetec.workflow.ext.IOrganizationService;
import com.daldetec.workflow.ext.dao.WorkflowDao;
import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;
import com.daldetec.workflow.ext.event.ActivityInstanceExtEvent;
import com.daldetec.workflow.ext.event.IActivityAuthListener;
import com.daldetec.workflow.ext.event.IActivityCompleteListener;
import com.daldetec.workflow.ext.event.IActivityDataListener;
import com.daldetec.workflow.ext.event.IActivityEventExtListener;
import com.daldetec.workflow.ext.event.IActivityEventListener;
import com.daldetec.workflow.ext.event.IActivityPersonListener;
import com.daldetec.workflow.ext.event.IProcessEventListener;
import com.daldetec.workflow.ext.event.WorkflowLinkContext;
import com.daldetec.workflow.ext.exception.WorkflowMessageException;
import com.daldetec.workflow.ext.metadata.WFAPersonCondition;
import com.daldetec.workflow.ext.metadata.WFActivityConfig;
import com.daldetec.workflow.ext.metadata.WFAuthority;
import com.daldetec.workflow.ext.metadata.WFProcessConfig;
import com.daldetec.workflow.ext.metadata.WFSearchCondition;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.ProcessInstanceExtForm;
import com.daldetec.workflow.ext.model.UseroperateForm;
import com.daldetec.workflow.ext.util.PersonConditionContext;
import com.daldetec.workflow.ext.util.PersonConditionInterface;
import com.daldetec.workflow.ext.util.PersonValueObject;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.wfmc.wapi.WMWorkItem;
import org.wfmc.wapi.WMWorkflowException;

public class WorkflowAssistantService {

    private static Logger logger = Logger.getLogger(WorkflowAssistantService.class);

    /**
     * Generic DAO. It loads and saves ActivityInfoForm records by work item id and loads business
     * pojos for field-based person lookup.
     */
    protected DbHandleDao dao;
    
    /**
     * Workflow-specific queries and updates (activity lists, user operations, instance state),
     * called by most delegate methods below.
     */
    protected WorkflowDao workflowDao;
    
	public WorkflowAssistantService(DbHandleDao dao,WorkflowDao workflowDao){
		this.dao = dao;
		this.workflowDao = workflowDao;
	}
	
    /**
     * 创建环节信息表记录 
     * @param actionform
     * @param workItem
     * @param participant
     * @param senderLogName
     * @return ActivityInfoForm
     */    
    public ActivityInfoForm createActivity(IActionForm actionform,WMWorkItem workItem,IParticipant participant,String senderLogName) {
    	// Creates or refreshes the activity record for workItem and saves it. The record id is the
    	// work item id. The form's current work item id becomes the parent link, which
    	// getPreviousActivity, getPreviousActivityForSendBack and isStartActivity later follow.
    	WorkFlowForm workflowForm = actionform.getWorkflowform();
        String processDefinitionId = workflowForm.getProcessDefinitionID();
        String fromActivityName = workflowForm.getCurrentActivityName();
        String fromActivityId = workflowForm.getCurrentWorkItemID();
        Integer parentActivity  = null;
        // A null or empty sender id leaves the parent null, and isStartActivity treats that as a
        // start activity. A non-numeric id makes new Integer throw NumberFormatException.
        if(fromActivityId!=null&&!fromActivityId.equals("")) {
        	parentActivity = new Integer(fromActivityId);
        }
        String curPathState = workflowForm.getCurPathState();
        if(curPathState==null||curPathState.equals("")||curPathState.indexOf(",")>=0 ) {
        	curPathState = workItem.getName();
        }
        // Counts the comma-separated log names, so "zhang,li,wang" gives 3. An empty string still
        // gives 1, because splitting "" yields one empty element. The count is stored as the
        // expected number of participants.
        int personCount = participant.getUserId().split(",").length;
        Integer wId = new Integer(workItem.getId());
        // An existing record for this work item is reused, so creating the same work item again
        // overwrites that row instead of adding a duplicate.
        ActivityInfoForm activity = (ActivityInfoForm)dao.load(ActivityInfoForm.class,wId);
        if(activity==null) {
        	activity = new ActivityInfoForm();
        }
        activity.setProcessDefinitionId(processDefinitionId);
        activity.setProcessInstanceId(new Integer(workItem.getProcessInstanceId()));
        activity.setId(wId);
        activity.setActivityInstId(workItem.getActivityInstanceId());
        // The activity definition id is stored because loadRemark, isStartActivity,
        // getActivityVirtualCNName and getPersonByActivity look up configuration or match records
        // by it.
        String aDefId = workItem.getActivityDefinitionId();
        if(aDefId!=null&&!aDefId.equals("")) {
        	WFActivityConfig activityConfig = EnginexHelper.enginex.getActivityConfig(processDefinitionId,aDefId);
        	if(activityConfig!=null){
        		activity.setActivityName(activityConfig.getWfaName());
        	}
        }
        activity.setActivityDefId(aDefId);
        // A new or refreshed record always starts in processing with zero completed persons.
        // Completion later goes through completeActivity and updateActicityCompletedPersonNumber.
        activity.setActivityState(ActivityInfoForm.STATE_INPROCESSING);
        
        activity.setParticipantId(participant.getUserId());
        activity.setParticipantCN(participant.getUserName());
        activity.setParticipantDept(participant.getUserDepartment());
        activity.setParticipantCount(new Integer(personCount));
        activity.setCompletedPersonNum(new Integer(0));
        
        activity.setSenderID(senderLogName);
        activity.setParentActivityId(parentActivity);
        activity.setFromActivityName(fromActivityName);
        activity.setAuthorID(workflowForm.getAuthorID());
        activity.setBusinessObjectId(actionform.getId());
        activity.setNodeUUID(actionform.getNodeUUID());
        activity.setCompletedDate(workItem.getCompletedDate());
        activity.setActivityName(workItem.getName());
        activity.setProcessDefinitionId(processDefinitionId);
        // This call must come after setProcessDefinitionId and setActivityDefId, because
        // loadRemark reads both from the record to find the activity configuration.
        loadRemark(activity,workflowForm);
        dao.saveOrUpdate(activity);
        
    	return activity;
    }
    
    /**
     * Sets the remark only when the activity is configured as multi-instance (wfaIsMulti equals
     * "1") and the form carries a non-empty remark. For example, remark "all" is stored as
     * "multiCompleteStrategy@all". In every other case the record's existing remark is left
     * unchanged.
     */
    private void loadRemark(ActivityInfoForm activity,WorkFlowForm workflowForm) {
		WFActivityConfig activityConfig = EnginexHelper.enginex.getActivityConfig(activity.getProcessDefinitionId(),activity.getActivityDefId());
		if(activityConfig!=null&&activityConfig.getWfaIsMulti()!=null
				&&activityConfig.getWfaIsMulti().equals("1")&&workflowForm.getRemark()!=null&&workflowForm.getRemark().length()>0){
			String remark = "multiCompleteStrategy@" + workflowForm.getRemark();
			activity.setRemark(remark);
		}
	}

	/**
     * 创建子流程
     * @param fromWorkItemId
     * @param currentWorkItemId
     * @param processDefinitionId
     * @return
     * @throws Exception
     */
    public Integer createSubProcessInstance(String fromWorkItemId,String currentWorkItemId,String processDefinitionId,Integer parentProcessInstanceId) throws Exception {
    	throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
    }
    
    /**
     * 创建流程的父子关系表记录
     */
    public void createWorkFlowRelation(Integer fromProcessInstanceId,Integer formWorkItemId,Integer nextProcessInstanceId,Integer nextWorkItemId) {
    	throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
    }
    
	/**
     * 获取工作项的用户操作记录列表
     * @param workItemId
     * @return
     * List
     */    
    public List getUserOperationForms(String workItemId) {
    	return workflowDao.getUserOperateForms(workItemId);
    }

    public List getProcessActivityList(String processInstanceId) {
    	return workflowDao.getProcessActivityList(processInstanceId);
    }
    
    /**
     * Finds the activity to go back to by walking parent links. A record with no parent is itself
     * returned. The loop runs while the candidate's state is numerically greater than
     * STATE_PROCESS_BACK.
     */
    public ActivityInfoForm getPreviousActivity(String currentActivityId) {
    	ActivityInfoForm currentActivity = (ActivityInfoForm)dao.load(ActivityInfoForm.class,currentActivityId);
    	if(currentActivity.getParentActivityId()==null) {
    		return currentActivity;
    	}
    	ActivityInfoForm previousActivity = (ActivityInfoForm)dao.load(ActivityInfoForm.class,currentActivity.getParentActivityId());
    	// Each pass climbs two parent links. Example: for chain A←B←C←D with D current, if C's
    	// state exceeds STATE_PROCESS_BACK, B is loaded; B has parent A, so A becomes the
    	// candidate and its state is tested next. If the intermediate record has no parent, the
    	// walk stops and the current candidate is returned.
    	while(previousActivity.getActivityState().intValue()>ActivityInfoForm.STATE_PROCESS_BACK.intValue()) {
    		ActivityInfoForm selfActivityInfo = (ActivityInfoForm )dao.load(ActivityInfoForm.class,previousActivity.getParentActivityId());
    		if(selfActivityInfo.getParentActivityId()==null) {
    			break;
    		}
    		previousActivity = (ActivityInfoForm)dao.load(ActivityInfoForm.class,selfActivityInfo.getParentActivityId());
    	}
    	return previousActivity;
    }
    
    public ActivityInfoForm getLatestActivityByName(String activityName) {
    	//转义单引号，防止HQL注入
    	String safeName = activityName==null?null:activityName.replace("'","''");
    	// Searches across all process instances for an exact name match. Ordering by descending id
    	// makes the first row the most recently created record. An empty result gives null.
    	List all = dao.viewList("from ActivityInfoForm a where a.activityName='"+safeName+"' order by a.id desc");
    	if(all.size()>0) {
    		return (ActivityInfoForm)all.get(0);
    	}
    	return null;
    }
    
    /**
     * Differs from getPreviousActivity in two ways. A start activity with no parent gives null,
     * not itself. When the direct parent's state exceeds STATE_PROCESS_BACK,
     * workflowDao.getPreviousActivity resolves the target instead of a local walk.
     */
    public ActivityInfoForm getPreviousActivityForSendBack(String currentActivityId) {
    	ActivityInfoForm currentActivity = (ActivityInfoForm)dao.load(ActivityInfoForm.class,currentActivityId);
    	if(currentActivity.getParentActivityId()==null) {
    		return null;
    	}
    	ActivityInfoForm previousActivity = (ActivityInfoForm)dao.load(ActivityInfoForm.class,currentActivity.getParentActivityId());
    	if(previousActivity.getActivityState().intValue()>ActivityInfoForm.STATE_PROCESS_BACK.intValue()) {
        	previousActivity = workflowDao.getPreviousActivity(currentActivity);
    	}
    	return previousActivity;
    }
    
    public List getNextActivityList(String workItemId) {
    	return workflowDao.getNextActivityList(workItemId);
    }

    public void completeProcessInstance(String processInstanceId) {
    }
    
    public void suspendProcessInstance(String processInstanceId) {
    }
    
    public void resumeProcessInstance(String processInstanceId) {
    }
    
    
    public String getFirstActivityId(String processInstanceId) {
    	return workflowDao.getFirstActivityId(processInstanceId);
    }
    
    public String getFirstWorkItemId(String workItemId) {
    	return workflowDao.getFirstWorkItemId(workItemId);
	}
    
    /**
     * Returns true for a record with no parent. Otherwise it returns true only when the record's
     * definition is the process's first activity and its loaded parent has a state above
     * STATE_PROCESS_BACK. Any other non-root record gives false.
     */
    public boolean isStartActivity(String workItemId) {
    	ActivityInfoForm activityInfo = (ActivityInfoForm)dao.load(ActivityInfoForm.class,workItemId);
    	if(activityInfo.getParentActivityId()==null) {
    		return true;
    	}
    	// The first activity configuration comes from the definition service, so the comparison
    	// uses definition ids, not work item ids.
    	WFActivityConfig ac = EnginexHelper.enginex.getDefinitionService().getFirstActivityConfig(activityInfo.getProcessDefinitionId(),false);
    	String firstActivityId = ac.getWfaId();
    	if(!activityInfo.getActivityDefId().equals(firstActivityId)) {
    		return false;
    	}
    	ActivityInfoForm parentActivity = (ActivityInfoForm)dao.load(ActivityInfoForm.class,activityInfo.getParentActivityId());
    	if(parentActivity!=null&&parentActivity.getActivityState().intValue()>ActivityInfoForm.STATE_PROCESS_BACK.intValue()) {
    		return true;
    	}
    	return false;
    }
    public String getWorkItemId(String processInstanceId,String activityName) {
    	return workflowDao.getWorkItemId(processInstanceId,activityName);
    }
    public String getActivityCNName(String workItemId) {
    	// When the stored definition name contains "VIRTUAL", it is replaced by the configured
    	// wfaName. That name is looked up through the activity record's process and definition
    	// ids.
    	String name = getActivityDefinitionName(workItemId);
    	if(name.indexOf("VIRTUAL")>=0) {
    		name = getActivityVirtualCNName(workItemId);
    	}
    	return name;
    }
    public String getActivityVirtualCNName(String workItemId) {
    	ActivityInfoForm activity = (ActivityInfoForm)dao.load(ActivityInfoForm.class,workItemId);
		WFActivityConfig config = EnginexHelper.enginex.getActivityConfig(activity.getProcessDefinitionId(),activity.getActivityDefId());
		return config.getWfaName();
    }    
    public String getActivityDefinitionId(String workItemId) {
		// The DAO returns a two-element array: the definition id at index 0 and the name at index
		// 1. Each of these accessors runs its own query, so callers needing both should use
		// getActivityDefinitionIdAndName.
		String[] strs = workflowDao.getActivityDefinitionIdAndName(workItemId);
    	return strs[0];
    }
    public String getActivityDefinitionName(String workItemId) {
    	String[] strs = workflowDao.getActivityDefinitionIdAndName(workItemId);
 		return strs[1];
    }
    public String[] getActivityDefinitionIdAndName(String workItemId) {
    	return workflowDao.getActivityDefinitionIdAndName(workItemId);
    }
    public void updateActivityState(String workItemId,Integer state) {
    	workflowDao.updateActivityState(workItemId,state);
    }
    public void updateActicityCompletedPersonNumber(String workItemId,Integer count) {
    	workflowDao.updateActivityCompletedPersonNumber(workItemId, count);
    }
    /**
     * 权限设定：只读
     * @param workItemId
     * @param curPersonId
     */
    public void setUserOperationRead(String workItemId,String curPersonId) {
    	// Updates the given person's user-operation record for this work item to the POPEDOM_READ
    	// level. setUserOperationWrite below does the same with POPEDOM_WRITE.
    	workflowDao.updateUserOperation(UseroperateForm.POPEDOM_READ,workItemId,curPersonId);
    }
    public void setUserOperationWrite(String workItemId,String curPersonId) {
    	workflowDao.updateUserOperation(UseroperateForm.POPEDOM_WRITE,workItemId,curPersonId);
    }
    public void completeActivity(String workItemId,Date completeData) {
    	// Marks the record completed and saves it. A null date is replaced with the current time,
    	// so the completed date is never left empty by this method.
    	ActivityInfoForm activity = (ActivityInfoForm)dao.load(ActivityInfoForm.class,workItemId);
    	if(completeData==null) {
    		completeData = new Date();
    	}
    	activity.setCompletedDate(completeData);
    	activity.setActivityState(ActivityInfoForm.STATE_COMPLETED);
    	dao.saveOrUpdate(activity);
    }
    public ActivityInfoForm getProcessCurrentActivity(String processInstanceId) {
    	// Any exception from the DAO is printed and turned into null. Callers therefore cannot
    	// tell a failed lookup from an instance with no current activity.
    	try {
			return workflowDao.getProcessCurrentActivity(processInstanceId);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    /**
     * 子流程启动
     * @param actionForm
     * @param workItem
     * @param sender
     */
    public void beforeStartSubprocess(IActionForm actionForm,WMWorkItem workItem,BasicPersonInfo sender) {

    }
    
    /**
     * 子流程结束前处理
     * @param parentActivityId
     */
    public void beforeEndSubprocess(String parentActivityId) {

    }
    /**
     * 选择的环节排序.
     * 默认流向排第一位,接着是正常的流向，然后是返回上一处理人及其他返回的环节，返回拟稿人排最后
     * @param activityList
     * @param defaultActivityID
     * @return List
     */
    public List sortSelectedActivity(List activityList,String defaultActivityID){
        // list1 receives the default item and becomes the result. list2 collects ordinary routes,
        // and list3 collects return routes other than the two special ones. Example: [X(default),
        // "返回拟稿人", Y, "返回上一处理人", "返回Z"] becomes [X, Y, "返回上一处理人", "返回Z", "返回拟稿人"].
        List list1 = new ArrayList();
        List list2 = new ArrayList();
        List list3 = new ArrayList();
        SelectItem startActivity = null;
        SelectItem preActivity = null;
        for(int i = 0 ; i < activityList.size(); i++) {
            SelectItem item = (SelectItem)activityList.get(i);
            if(item.getValue().equals(defaultActivityID)) {
                // The default item is inserted at index 0. If several items carry the default
                // value, the last one seen ends up first.
                list1.add(0,item);//排第一,默认
            }
            else if(item.getLabel().startsWith("返回")) {
                // The two special return items are held in single variables, so only the last
                // occurrence of each label is placed.
                if(item.getLabel().equals("返回拟稿人"))
                    startActivity = item;
                else if(item.getLabel().equals("返回上一处理人")) {
                    preActivity = item;
                }
                else list3.add(item); 
            }
            else {
                list2.add(item);
            }
        }
        if(list2.size() > 0) 
            list1.addAll(list2);
        if(preActivity!=null)
            list1.add(preActivity);
        if(list3.size() > 0)
            list1.addAll(list3);
        if(startActivity!=null)
            list1.add(startActivity);
        return list1;
    }
    public void sendMessager() {
    }
    public List getProcessParticipantIds(String processInstanceId) {
		return workflowDao.getProcessParticipantIds(processInstanceId);
	}
    
    /**
     * 判断当前环节是否在指定的路径上，目前总是返回true
     * @param currentWorkItemID
     * @param curPathState
     * @return
     */
    public boolean isMoveInPath(String currentWorkItemID,String curPathState) {
    	return true;
    }
    
    public boolean isHandlingPerson(String logName,String processInstanceId) {
    	// True as soon as any user-operation record exists for this log name in the instance. A
    	// null or empty list gives false.
    	List list = workflowDao.getUserOperateForms(logName,processInstanceId);
    	if(list!=null&&list.size()>0) {
    		return true;
    	}
    	return false;
    }
    public void executeActivityListener(WFActivityConfig activityConfig,WorkflowLinkContext context,int eventType,
    		String invokeMothedName,String currentActivityDefId) {
    	// A null configuration returns at once and leaves the context untouched. For a non-null
    	// configuration, the context is updated from the event after the switch, even when no
    	// listener is configured or the eventType matches no case.
    	if(activityConfig==null) {
    		return;
    	}
    	ActivityInstanceExtEvent event = new ActivityInstanceExtEvent(context);
    	//eventType决定调用哪一类监听器，通过反射调用其invokeMothedName方法
    	switch(eventType) {
			// Every case uses the same pattern with a different listener from the configuration.
			// It looks up a public method named invokeMothedName that takes exactly one
			// ActivityInstanceExtEvent and invokes it with the shared event. Success and failure
			// are logged through MessagerContainer with the definition id, listener class and
			// method name.
			case AbstractWorkflowIntercepter.EVENT_ACTIVITYEVENT:
				IActivityEventListener listener = activityConfig.getActivityEventListener();
				if(listener!=null) {
					try {
						Method method = listener.getClass().getMethod(invokeMothedName,new Class[]{ActivityInstanceExtEvent.class});
						method.invoke(listener,new Object[]{event});
						logger.info(MessagerContainer.getMessage("@2998",new String[]{currentActivityDefId,listener.getClass().getName(),invokeMothedName}));
					}catch(Exception e) {
						// A missing method, an access error or an exception thrown by the listener
						// is printed, logged and swallowed. Processing then goes on to copy the
						// event's results into the context.
						e.printStackTrace();
						logger.error(MessagerContainer.getMessage("@2999",new String[]{currentActivityDefId,listener.getClass().getName(),invokeMothedName,e.getMessage()}));
					}
				}
				break;
			case AbstractWorkflowIntercepter.EVENT_ACTIVITYEXT:
				IActivityEventExtListener listenerExt = activityConfig.getActivityExtListener();
				if(listenerExt!=null) {
					try {
						Method method = listenerExt.getClass().getMethod(invokeMothedName,new Class[]{ActivityInstanceExtEvent.class});
						method.invoke(listenerExt,new Object[]{event});
						logger.info(MessagerContainer.getMessage("@2998",new String[]{currentActivityDefId,listenerExt.getClass().getName(),invokeMothedName}));
					}catch(Exception e) {
						e.printStackTrace();
						logger.error(MessagerContainer.getMessage("@2999",new String[]{currentActivityDefId,listenerExt.getClass().getName(),invokeMothedName,e.getMessage()}));
					}
				}
				break;
			case AbstractWorkflowIntercepter.EVENT_ACTIVITYAUTH:
				IActivityAuthListener listenerAuth = activityConfig.getActivityAuthListener();
				if(listenerAuth!=null) {
					try {
						Method method = listenerAuth.getClass().getMethod(invokeMothedName,new Class[]{ActivityInstanceExtEvent.class});
						method.invoke(listenerAuth,new Object[]{event});
						logger.info(MessagerContainer.getMessage("@2998",new String[]{currentActivityDefId,listenerAuth.getClass().getName(),invokeMothedName}));
					}catch(Exception e) {
						e.printStackTrace();
						logger.error(MessagerContainer.getMessage("@2999",new String[]{currentActivityDefId,listenerAuth.getClass().getName(),invokeMothedName,e.getMessage()}));
					}
				}
				break;
			case AbstractWorkflowIntercepter.EVENT_ACTIVITYPERSON:
				IActivityPersonListener listenerPerson = activityConfig.getActivityPersonListener();
				if(listenerPerson!=null) {
					try {
						Method method = listenerPerson.getClass().getMethod(invokeMothedName,new Class[]{ActivityInstanceExtEvent.class});
						method.invoke(listenerPerson,new Object[]{event});
						logger.info(MessagerContainer.getMessage("@2998",new String[]{currentActivityDefId,listenerPerson.getClass().getName(),invokeMothedName}));
					}catch(Exception e) {
						e.printStackTrace();
						logger.error(MessagerContainer.getMessage("@2999",new String[]{currentActivityDefId,listenerPerson.getClass().getName(),invokeMothedName,e.getMessage()}));
					}
				}
				break;
			case AbstractWorkflowIntercepter.EVENT_ACTIVITYCOMPLETE:
				IActivityCompleteListener listenerComplete = activityConfig.getActivityCompleteListener();
				if(listenerComplete!=null) {
					try {
						Method method = listenerComplete.getClass().getMethod(invokeMothedName,new Class[]{ActivityInstanceExtEvent.class});
						method.invoke(listenerComplete,new Object[]{event});
						logger.info(MessagerContainer.getMessage("@2998",new String[]{currentActivityDefId,listenerComplete.getClass().getName(),invokeMothedName}));
					}catch(Exception e) {
						e.printStackTrace();
						logger.error(MessagerContainer.getMessage("@2999",new String[]{currentActivityDefId,listenerComplete.getClass().getName(),invokeMothedName,e.getMessage()}));
					}
				}
				break;
			case AbstractWorkflowIntercepter.EVENT_ACTIVITYDATA:
				IActivityDataListener listenerData = activityConfig.getActivityDataListener();
				if(listenerData!=null) {
					try {
						Method method = listenerData.getClass().getMethod(invokeMothedName,new Class[]{ActivityInstanceExtEvent.class});
						method.invoke(listenerData,new Object[]{event});
						logger.info(MessagerContainer.getMessage("@2998",new String[]{currentActivityDefId,listenerData.getClass().getName(),invokeMothedName}));
					}catch(Exception e) {
						e.printStackTrace();
						logger.error(MessagerContainer.getMessage("@2999",new String[]{currentActivityDefId,listenerData.getClass().getName(),invokeMothedName,e.getMessage()}));
					}
				}
				break;
			case AbstractWorkflowIntercepter.EVENT_PROCESSEVENT:
				IProcessEventListener listenerProcess = activityConfig.getProcessEventListener();
				if(listenerProcess!=null) {
					try {
						Method method = listenerProcess.getClass().getMethod(invokeMothedName,new Class[]{ActivityInstanceExtEvent.class});
						method.invoke(listenerProcess,new Object[]{event});
						logger.info(MessagerContainer.getMessage("@2998",new String[]{currentActivityDefId,listenerProcess.getClass().getName(),invokeMothedName}));
					}catch(Exception e) {
						e.printStackTrace();
						logger.error(MessagerContainer.getMessage("@2999",new String[]{currentActivityDefId,listenerProcess.getClass().getName(),invokeMothedName,e.getMessage()}));
					}
				}
				break;
    	}
    	// The listener's continue flag is copied back to the caller's context. If no listener ran,
    	// the event's own value is copied.
    	context.setToBeContinue(event.getToBeContinue());
    	// A listener can redirect the default outgoing activity by putting an activity id under
    	// EXETENSION_CHANGED_DEFAULT_ACTIVITYID in the event's extension attributes. Without that
    	// entry the context's default activity is left as it was.
    	if(event.getExtensionAttribute().get(ActivityInstanceExtEvent.EXETENSION_CHANGED_DEFAULT_ACTIVITYID)!=null)
    		context.setDefaultActivity((String)event.getExtensionAttribute().get(ActivityInstanceExtEvent.EXETENSION_CHANGED_DEFAULT_ACTIVITYID));
    }
    public IParticipant getParticipant(String logNames,String cnNames,String departmentNames) {
    	// Wraps the three strings as given, with no splitting or checking. Callers are expected to
    	// pass comma-joined lists that line up by position.
    	IParticipant  participant = new ParticipantImpl();
 		participant.setUserId(logNames);
		participant.setUserName(cnNames);
		participant.setUserDepartment(departmentNames);
		return participant;
    }
    /**
     * Joins the persons' log names, Chinese names and department names into three comma-separated
     * strings in list order. Example: [a/Alice/D1, b/Bob/D2] with isMulti gives "a,b", "Alice,Bob"
     * and "D1,D2". With isMulti false only the first person is used. An empty list leaves all
     * three values null.
     */
    public IParticipant personsToParticipant(List persons,boolean isMulti) {
    	IParticipant participant = new ParticipantImpl();
    	String logNames = null;
    	String cnNames = null;
    	String deptNames = null;
    	for(int i=0;i<persons.size();i++) {
    		PersonValueObject personVO = (PersonValueObject)persons.get(i);
    		if(i==0) {
        		logNames = personVO.getLogName();
        		cnNames  = personVO.getCnName();
        		deptNames = personVO.getDepartmentName();
        		if(!isMulti) {
        			break;
        		}
    		}else {
    			logNames = logNames+","+personVO.getLogName();
        		cnNames  = cnNames + ","+personVO.getCnName();
        		deptNames = deptNames+ ","+personVO.getDepartmentName();
    		}
    	}
    	participant.setUserId(logNames);
		participant.setUserName(cnNames);
		participant.setUserDepartment(deptNames);
		return participant;    	
    }
    public List getActivityParticipants(String workItemId){
    	List personList = new ArrayList();
    	// Resolves one person per pending record of the work item, looked up by the pending owner
    	// id and owner department name. Order follows the pending list.
    	List prePendingList = EnginexHelper.enginex.getPendingService().getActivityPendingList(workItemId);
		for(int i=0;i<prePendingList.size();i++) {
			PendingForm pending = (PendingForm)prePendingList.get(i);
			personList.add(EnginexHelper.enginex.getOrganizationService().getPerson(pending.getOwnerID(),pending.getOwnerDeptName()));
		}
		return personList;
    }
	public List getActivityParticipantPosts(String currentWorkItemId,String selectedActivityName,BasicPersonInfo person) throws RemoteException, WMWorkflowException{
		// The current record supplies the process definition and the author. The author is used as
		// the drafter when an authority condition refers to one.
		ActivityInfoForm activityForm = (ActivityInfoForm)dao.load(ActivityInfoForm.class,currentWorkItemId);
		String processDefinitionId = activityForm.getProcessDefinitionId();
		String initiator  = activityForm.getAuthorID();
    	
		WFProcessConfig processConfig = EnginexHelper.enginex.getDefinitionService().getProcessConfig(processDefinitionId);
		WFActivityConfig activityConfig = processConfig.getActivityConfigByName(selectedActivityName);
    	// Each of the three checks throws a RuntimeException naming the selected activity. The
    	// checks are: no configuration, no person conditions, and no condition of type
    	// SEARCH_POST.
    	if(activityConfig==null) {
    		throw new RuntimeException("环节["+selectedActivityName+"]没有配置扩展属性！");
    	}
    	if(activityConfig.getWfaPersonConditions()==null||activityConfig.getWfaPersonConditions().size()==0) {
    		throw new RuntimeException("环节["+selectedActivityName+"]没有配置活动参与人条件属性！");
    	}
    	
    	List conditionList= new ArrayList();
    	List list = new ArrayList(activityConfig.getWfaPersonConditions());
    	for(int i=0;i<list.size();i++) {
    		WFAPersonCondition conditionItem = (WFAPersonCondition)list.get(i);
    		if(conditionItem.getType().equals("SEARCH_POST")) {
    			conditionList.add(conditionItem);
    		}
    	}
    	if(conditionList.size() == 0){
    		throw new RuntimeException("环节["+selectedActivityName+"]没有配置活动参与岗位条件属性！");
    	}
    	List postIdList = new ArrayList();
    	for(int i=0;i<conditionList.size();i++) {
    		WFAPersonCondition personCondition = (WFAPersonCondition)conditionList.get(i);
    		if(personCondition==null||personCondition.getCondition()==null||personCondition.getCondition().equals("")){
    			continue;
    		}
    		// The condition value is a comma-separated list of authority item ids. Each id is
    		// resolved by getPostByAuthority, and all results are appended without removing
    		// duplicates.
    		String cs[] = personCondition.getCondition().split(",");
    		for(int j=0;j<cs.length;j++) {
    			String condition = cs[j];
    			postIdList.addAll(getPostByAuthority(condition, processDefinitionId, initiator, person.getLogName()));
    		}
		}
    	return postIdList;    	
	}	
    /**
     * Resolves candidate persons for selectedActivityName from the conditions whose isInType
     * accepts type. Unlike getActivityParticipantPosts, it returns an empty list when no condition
     * matches the type. Condition types other than INTERFACE, SEARCH and SEARCH_DELIVER add
     * nobody.
     */
    public List getActivityParticipants(String currentWorkItemId,String selectedActivityName,BasicPersonInfo person,String type) {
    	ActivityInfoForm activityForm = (ActivityInfoForm)dao.load(ActivityInfoForm.class,currentWorkItemId);
    	String currentActivityDefId = activityForm.getActivityDefId();
		String processDefinitionId = activityForm.getProcessDefinitionId();
    	String processInstanceId = activityForm.getProcessInstanceId().toString();
		String initiator  = activityForm.getAuthorID();
    	
		WFProcessConfig processConfig = EnginexHelper.enginex.getDefinitionService().getProcessConfig(processDefinitionId);
		WFActivityConfig activityConfig = EnginexHelper.enginex.getDefinitionService().getActivityConfigByName(processDefinitionId, selectedActivityName);
		
    	if(activityConfig==null) {
    		throw new RuntimeException("环节["+selectedActivityName+"]没有配置扩展属性！");
    	}
    	if(activityConfig.getWfaPersonConditions()==null||activityConfig.getWfaPersonConditions().size()==0) {
    		throw new RuntimeException("环节["+selectedActivityName+"]没有配置活动参与人条件属性！");
    	}
    	
    	List conditionList= new ArrayList();
    	List list = new ArrayList(activityConfig.getWfaPersonConditions());
    	for(int i=0;i<list.size();i++) {
    		WFAPersonCondition conditionItem = (WFAPersonCondition)list.get(i);
    		if(conditionItem.isInType(type)) {
    			conditionList.add(conditionItem);
    		}
    	}
    	List personList = new ArrayList();
    	for(int i=0;i<conditionList.size();i++) {
    		WFAPersonCondition personCondition = (WFAPersonCondition)conditionList.get(i);
    		if(personCondition==null||personCondition.getCondition()==null||personCondition.getCondition().equals("")) {
    			continue;
    		}
    		// An INTERFACE condition names a class that implements PersonConditionInterface and
    		// has a no-arg constructor. An optional "INTERFACE:" prefix is stripped, so
    		// "INTERFACE:pkg.MyCondition" loads pkg.MyCondition. The class gets a context built
    		// from the loaded work form and the DAO.
    		if(personCondition.getType().equals("INTERFACE")) {
    			try {
					IActionForm actionForm = EnginexHelper.enginex.loadWorkForm(person, currentWorkItemId,currentActivityDefId,null);
					String interf = personCondition.getCondition();
					if(interf!=null&&interf.startsWith("INTERFACE:")) {
						interf = interf.substring("INTERFACE:".length());
					}
					Class conditionClass = Class.forName(interf);
					PersonConditionInterface condition = (PersonConditionInterface)conditionClass.newInstance();
					PersonConditionContext context = new PersonConditionContext(actionForm,dao);
					context.setCurrentPerson(person);
					condition.loadPersons(context);
					List logNameList = context.getLognameList();
					List departmentIdList = context.getDepartmentIdList();
					// The interface fills two parallel lists, and the department id at each index
					// belongs to the log name at the same index. Any error here, including a
					// shorter department list, is printed, and the rest of this condition is
					// skipped.
					for(int j=0;j<logNameList.size();j++) {
						String logName = (String)logNameList.get(j);
						Integer departmentId = (Integer)departmentIdList.get(j);
						personList.add(EnginexHelper.enginex.getOrganizationService().getPerson(logName, departmentId));
					}
    			}catch(Exception e) {
    				e.printStackTrace();
    			}
    		}else if(personCondition.getType().equals("SEARCH")
    				||personCondition.getType().equals("SEARCH_DELIVER")) {
        		// Each comma-separated token is routed by its prefix: "FIELD:" to
        		// getPersonByField, "ACTIVITY:" to getPersonByActivity, and anything else is taken
        		// as an authority item id. For example, "FIELD:approver,ACTIVITY:act2,auth1" makes
        		// three lookups. Because tokens are split on commas first, a FIELD token cannot
        		// itself contain commas.
        		String cs[] = personCondition.getCondition().split(",");
        		for(int j=0;j<cs.length;j++) {
        			String condition = cs[j];
        			if(condition.startsWith("FIELD:")) {
        				personList.addAll(getPersonByField(condition,processConfig,activityForm.getBusinessObjectId(),activityForm.getNodeUUID()));
        			}else if(condition.startsWith("ACTIVITY:")) {
        				personList.addAll(getPersonByActivity(condition, processInstanceId));
        			}else {
        				personList.addAll(getPersonByAuthority(condition, processDefinitionId, initiator, person.getLogName()));
        			}
        		}
    		}
		}
    	return personList;    	
    }	
	/**
	 * Reads person log names from properties of the business object and resolves each to persons.
	 * An empty list is returned when both the pojo id and the uid are null or empty, or when no
	 * property yielded a value.
	 */
	public List getPersonByField(String condition,WFProcessConfig processConfig,Object pojoId,Object uid) {
		List personList = new ArrayList();
		logger.info("通过字段域["+condition+"] 获取人员！");
		if((pojoId==null||pojoId.equals(""))&&(uid==null||uid.equals(""))) {
			logger.info("没有指定pojo的ID，无法通过字段域获取人员！");
			return personList;
		}
		String pojoClassName = processConfig.getWfpPojoName();
		// The text after "FIELD:" is a ';'-separated list of property paths, each optionally
		// written as "ClassName:path" to name a different pojo class. For example,
		// "FIELD:approver;dept.manager" reads two nested properties of the process's configured
		// pojo class.
		String fieldString  = condition.substring(condition.indexOf("FIELD:")+"FIELD:".length());
		String fields[] = fieldString.split(";");
		String fieldValue = "";
		for(int j=0;j<fields.length;j++) {
			
			String fieldName =fields[j];
			if(fieldName.indexOf(":")>=0) {
				String str[] = fieldName.split(":");
				// The class override is kept for the fields after it, because pojoClassName is
				// reassigned and not reset.
				pojoClassName = str[0];
				fieldName = str[1];
			}
			if(fieldName==null||fieldName.equals("")) {
				continue;
			}
			try {
				Class pojoClass = Class.forName(pojoClassName);
				Object pojo = null;
				// A workflow intercepter gets the first chance to load the pojo from both ids. If
				// it returns nothing, the generic DAO loads it by pojoId parsed as an Integer.
				if(processConfig.getWorkflowIntercepterInstance()!=null) {
					pojo = processConfig.getWorkflowIntercepterInstance().loadDBPojo(pojoClass, pojoId, uid);
				}
				if(pojo==null) {
					pojo = dao.load(pojoClass,new Integer(pojoId.toString()));
				}
				// Values from all fields are joined with commas. With approver "a,b" and
				// dept.manager "c", fieldValue becomes "a,b,c", which later gives three person
				// lookups. Any failure on one field is logged, and that field is skipped.
				if(fieldValue.equals("")) {
					fieldValue = (String)PropertyUtils.getNestedProperty(pojo,fieldName);
				}else {
					fieldValue = fieldValue + "," + PropertyUtils.getNestedProperty(pojo,fieldName);
				}
			}catch(Exception e) {
				e.printStackTrace();
				logger.info("无法通过["+condition+"] 找到人员ID！");
				continue;
			}
		}
		if(fieldValue.equals("")) {
			logger.info("没有指定pojo的ID，无法通过字段域获取人员！");
			return personList;
		}
		String logNames[] = fieldValue.split(",");
		for(int i=0;i<logNames.length;i++) {
			personList.addAll(EnginexHelper.enginex.getOrganizationService().getPerson(logNames[i]));
		}
		return personList;
	}
	public List getPersonByActivity(String condition,String processInstanceID) {
		logger.info("通过环节["+condition+"] 寻找人员ID！");
		// The text after "ACTIVITY:" is an activity definition id. Every record of this instance
		// with that definition and a state of zero or above contributes the owners of its pending
		// records. An activity that ran several times adds people from each run, and duplicates
		// are kept.
		String activityDefId = condition.substring(condition.indexOf("ACTIVITY:")+"ACTIVITY:".length());
		List activityList = getProcessActivityList(processInstanceID);
		List personList = new ArrayList();
		for(int j=0;j<activityList.size();j++){
			ActivityInfoForm activity = (ActivityInfoForm)activityList.get(j);
			if(activity.getActivityDefId().equals(activityDefId)&&activity.getActivityState().intValue()>=0) {
				List pendingList = EnginexHelper.enginex.getPendingService().getActivityPendingList(activity.getId().toString());
				for(int k=0;k<pendingList.size();k++){
					PendingForm pending = (PendingForm)pendingList.get(k);
					personList.add(EnginexHelper.enginex.getOrganizationService().getPerson(pending.getOwnerID(),pending.getOwnerDeptName()));
				}
			}
		}		
		return personList;
	}
	/**
	 * Each search condition of the authority item chooses one branch. Role plus level and
	 * reference person gives role holders under that person's upper department. Role with a
	 * department name gives role holders in that department, and role alone gives role holders
	 * anywhere. Without a role, the same level and name options select all persons of a
	 * department. Explicit log names from strPersons are appended in every case. A missing
	 * authority item gives an empty list.
	 */
	public List getPersonByAuthority(String authorityItemId,String processDefinitionId,String initiatorLogname,String currentUserLogname) {
		logger.info("通过流程中定义的<ECAuthorityItem id='"+authorityItemId+"'> 获取人员！");
		IOrganizationService organizationService = EnginexHelper.enginex.getOrganizationService();
		List list = new ArrayList();
		WFAuthority authority = EnginexHelper.enginex.getDefinitionService().getAuthority(processDefinitionId, authorityItemId);
		if(authority==null) {
			logger.info("在流程["+processDefinitionId+"]中没有找到的<ECAuthorityItem id='"+authorityItemId+"'>，无法获取人员！");
			return list;
		}
		List conditionList = authority.getSearchCondition();
		for(int j=0;j<conditionList.size();j++) {
			WFSearchCondition condition = (WFSearchCondition)conditionList.get(j);
			String roleName = condition.getRoleName();
			String departmentName = condition.getDepName();
			int departmentLevel = condition.getDepLevelNum();
			String referencePerson = condition.getReferencePerson();
			String persons = condition.getStrPersons();
			if(roleName!=null&&!roleName.equals("")) {
				if(departmentLevel>0&&referencePerson!=null&&!referencePerson.equals("")) {
					// The reference person "起草人" (drafter) maps to the initiator's log name, and
					// "当前用户" (current user) maps to the current user's log name. Any other value
					// is used as a log name directly. The same mapping is repeated in the other
					// branches and in getPostByAuthority.
					String referencePersonLogName = referencePerson.equals("起草人")?initiatorLogname
							:(referencePerson.equals("当前用户")?currentUserLogname:referencePerson);
					List personList = organizationService.getPerson(referencePersonLogName);
					for(int k=0;k<personList.size();k++) {
						PersonValueObject person = (PersonValueObject)personList.get(k);
						List departmentIdList = organizationService.getUpperDepartmentList(person.getDepartmentId());
						// The department level is 1-based into the upper-department list, so level
						// 2 picks the element at index 1. A level beyond the list's size skips
						// this reference person.
						if(departmentLevel>departmentIdList.size()) {
							continue;
						}
						Integer departmentId = (Integer)departmentIdList.get(departmentLevel-1);
						String subDepartmentId;
						if(departmentName!=null&&!departmentName.equals("")) {
							logger.info("获取" + referencePersonLogName + "的上" + departmentLevel + "级部门下 "+departmentName+" 子部门中角色为 " + roleName + " 的人员。");
							// With a department name, the scope is the named sub-department found
							// under the upper department plus its descendants, for example "7"
							// with descendants "12,13" giving "7,12,13". If no such sub-department
							// exists, this person is skipped.
							subDepartmentId = organizationService.getSubDepartment(departmentId, departmentName);
							if(subDepartmentId==null||subDepartmentId.equals("")) {
								logger.info(referencePersonLogName + "的上" + departmentLevel + "级部门下没有子部门" + departmentName + "。");
								continue;
							}
							String subIds = organizationService.getSubDepartments(new Integer(subDepartmentId));
							if(subIds!=null&&!subIds.equals("")) {
								subDepartmentId = subDepartmentId+","+subIds;
							}
						}else {
							logger.info("获取" + referencePersonLogName + "的上" + departmentLevel + "级部门下，所有角色为" + roleName + "的人员。");
							// Without a department name, the scope is the upper department itself
							// plus all its sub-departments. For example, 5 with sub-departments
							// "8,9" gives "5,8,9", and 5 with none gives "5".
							subDepartmentId = organizationService.getSubDepartments(departmentId);
							if(subDepartmentId!=null&&!subDepartmentId.equals("")) {
								subDepartmentId = departmentId.toString()+","+subDepartmentId;
							}else {
								subDepartmentId = departmentId.toString();
							}
						}
						if(subDepartmentId!=null&&!subDepartmentId.equals("")) {
							list.addAll(organizationService.getPersonByRoleName(roleName,subDepartmentId,null));
						}
					}
				}else if(departmentName!=null&&!departmentName.equals("")){
					logger.info("获取指定部门["+departmentName+"]下，所有角色为" + roleName + "的人员。");
					list.addAll(organizationService.getPersonByRoleName(roleName,null,departmentName));
				}else {
					logger.info("获取所有角色为" + roleName + "的人员。");
					list.addAll(organizationService.getPersonByRoleName(roleName,null,null));
				}
			}else if(departmentName!=null&&!departmentName.equals("")) {
				if(departmentLevel>0&&referencePerson!=null&&!referencePerson.equals("")) {
					String referencePersonLogName = referencePerson.equals("起草人")?initiatorLogname
							:(referencePerson.equals("当前用户")?currentUserLogname:referencePerson);
					List personList = organizationService.getPerson(referencePersonLogName);
					for(int k=0;k<personList.size();k++) {
						PersonValueObject person = (PersonValueObject)personList.get(k);
						List departmentIdList = organizationService.getUpperDepartmentList(person.getDepartmentId());
						if(departmentLevel>departmentIdList.size()) {
							continue;
						}
						Integer departmentId = (Integer)departmentIdList.get(departmentLevel-1);
						logger.info("获取" + referencePersonLogName + "的上" + departmentLevel + "级部门下 "+departmentName+" 子部门中的全体人员。");
						String subDepartmentIds = organizationService.getSubDepartment(departmentId, departmentName);
						if(subDepartmentIds==null||subDepartmentIds.equals("")) {
							logger.info(referencePersonLogName + "的上" + departmentLevel + "级部门下没有子部门" + departmentName + "。");
							continue;
						}else {
							// Only the first id in the comma-separated sub-department result is
							// used. All persons of that one department are added, and its
							// descendants are not included.
							Integer subDepartmentId = new Integer(subDepartmentIds.split(",")[0]);
							list.addAll(organizationService.getDepartmentAllPersons(subDepartmentId));
						}
					}
				}else {
					logger.info("获取指定部门[" + departmentName + "]下所有的人员。");
					list.addAll(organizationService.getDepartmentAllPersons(departmentName));
				}
			}else if(departmentLevel>0&&referencePerson!=null&&!referencePerson.equals("")) {
				String referencePersonLogName = referencePerson.equals("起草人")?initiatorLogname
						:(referencePerson.equals("当前用户")?currentUserLogname:referencePerson);
				List personList = organizationService.getPerson(referencePersonLogName);
				for(int k=0;k<personList.size();k++) {
					PersonValueObject person = (PersonValueObject)personList.get(k);
					List departmentIdList = organizationService.getUpperDepartmentList(person.getDepartmentId());
					if(departmentLevel>departmentIdList.size()) {
						continue;
					}
					Integer departmentId = (Integer)departmentIdList.get(departmentLevel-1);
					logger.info("获取" + referencePersonLogName + "的上" + departmentLevel + "级部门下的全体人员。");
					list.addAll(organizationService.getDepartmentAllPersons(departmentId));
				}
			}
			// Explicit log names in the condition are always added, whatever branch ran above. The
			// list is never de-duplicated, so a person found by both role and name appears twice.
			if(persons!=null&&!persons.equals("")) {
				String logNames[] = persons.split(",");
				for(int i=0;i<logNames.length;i++) {
					list.addAll(organizationService.getPerson(logNames[i]));
				}
			}
		}
		return list;
	}

	/**
	 * Works like getPersonByAuthority but returns post ids for the condition's post name, and
	 * conditions without a post name are skipped. Only the first person matching the reference log
	 * name is used, and a lookup that finds nobody skips the condition.
	 */
	public List getPostByAuthority(String authorityItemId,String processDefinitionId,String initiatorLogname,String currentUserLogname) {
		logger.info("通过流程中定义的<ECAuthorityItem id='"+authorityItemId+"'> 获取岗位！");
		IOrganizationService organizationService = EnginexHelper.enginex.getOrganizationService();
		List list = new ArrayList();
		WFAuthority authority = EnginexHelper.enginex.getDefinitionService().getAuthority(processDefinitionId, authorityItemId);
		if(authority==null) {
			logger.info("在流程["+processDefinitionId+"]中没有找到的<ECAuthorityItem id='"+authorityItemId+"'>，无法获取岗位！");
			return list;
		}
		List conditionList = authority.getSearchCondition();
		for(int i=0;i<conditionList.size();i++) {
			WFSearchCondition condition = (WFSearchCondition)conditionList.get(i);
			String postName = condition.getPostName();
			String departmentName = condition.getDepName();
			int departmentLevel = condition.getDepLevelNum();
			String referencePerson = condition.getReferencePerson();
			if(postName==null||postName.length()==0) {
				continue;
			}
			if(departmentLevel>0&&StringUtils.isNotEmpty(referencePerson)){
				String referencePersonLogName = referencePerson.equals("起草人")?initiatorLogname
						:(referencePerson.equals("当前用户")?currentUserLogname:referencePerson);
				List personList = organizationService.getPerson(referencePersonLogName);
				if(personList.isEmpty()) {
					continue;
				}
				PersonValueObject person = (PersonValueObject)personList.get(0);
				//取第一个人的部门
				List departmentIdList = organizationService.getUpperDepartmentList(person.getDepartmentId());
				if(departmentLevel>departmentIdList.size()) {
					continue;
				}
				Integer departmentId = (Integer)departmentIdList.get(departmentLevel-1);
				String subDepartmentId;
				if(StringUtils.isNotEmpty(departmentName)){
					logger.info("获取" + referencePersonLogName + "的上" + departmentLevel + "级部门下 "+departmentName+" 子部门中的岗位："+postName);
					subDepartmentId = organizationService.getSubDepartment(departmentId, departmentName);
					// When the named sub-department is not found, subDepartmentId stays null or
					// empty. The check below then skips the post lookup, so this condition adds
					// nothing.
					if(subDepartmentId==null||subDepartmentId.equals("")) {
						logger.info(referencePersonLogName + "的上" + departmentLevel + "级部门下没有子部门" + departmentName + "。");
					}else{
						String subIds = organizationService.getSubDepartments(new Integer(subDepartmentId));
						if(StringUtils.isNotEmpty(subIds)) {
							subDepartmentId = subDepartmentId+","+subIds;
						}
					}
				}else {
					logger.info("获取" + referencePersonLogName + "的上" + departmentLevel + "级部门下，所有的岗位："+postName);
					subDepartmentId = organizationService.getSubDepartments(departmentId);
					// Without a department name, the scope is the upper department followed by any
					// sub-departments, for example "5" or "5,8,9". This is the same format used
					// for person lookups.
					if(StringUtils.isEmpty(subDepartmentId)) {
						subDepartmentId = departmentId.toString();
					}else {
						subDepartmentId = departmentId.toString()+","+subDepartmentId;
					}
				}
				if(StringUtils.isNotEmpty(subDepartmentId)){
					list.addAll(organizationService.getPostIds(postName,subDepartmentId));
				}
			}else if(StringUtils.isNotEmpty(departmentName)){
				logger.info("获取所有" + departmentName + "部门以及其子部门中，所有的岗位："+postName);
				// Without a reference person, the named department is expanded to its own id and
				// sub-department ids by getAllDepartmentIds before the post lookup. With no
				// department at all, a null scope is passed to getPostIds.
				String departmentIds = organizationService.getAllDepartmentIds(departmentName);
				list.addAll(organizationService.getPostIds(postName,departmentIds));
			}else {
				logger.info("获取所有名为" + postName + "的岗位。");
				list.addAll(organizationService.getPostIds(postName,null));
			}
		}
		return list;
	}

	
	/**
	 * Returns false for a missing person, a person without posts, or an empty id string. Otherwise
	 * it returns true when any of the person's post ids appears in the comma-separated
	 * postIdString.
	 */
	public boolean isInPost(BasicPersonInfo curPerson,String postIdString) {
		if(curPerson==null||curPerson.getPosts()==null||curPerson.getPosts().size()==0){
			return false;
		}
		if(postIdString==null||postIdString.length()==0){
			return false;
		}
		// Wrapping both the list and each id in commas makes the test match whole ids only.
		// "12,30" becomes ",12,30,", so post 3 looks for ",3," and is not found, while post 30
		// matches ",30,".
		postIdString = ","+postIdString+",";
		List posts = curPerson.getPosts();
		for(int i=0;i<posts.size();i++){
			Post post = (Post) posts.get(i);
			int index = postIdString.indexOf(","+post.getId().toString()+",");
			if(index>=0){
				//找到相同的ID了
				return true;
			}
		}
		return false;
	}
	public ProcessInstanceExtForm getProcessInstanceExtForm(String instanceid,String workItemid) {
		if(instanceid!=null){
			// The instance id must be numeric, or new Integer throws. A null instance id gives
			// null.
			return (ProcessInstanceExtForm)workflowDao.load(ProcessInstanceExtForm.class,new Integer(instanceid));
		}
		return null;
	}
	/**
	 * 检查当前流程是否已经完成
	 */
	public boolean isProcessInstanceFinished(String processInstanceId) {
		// An instance counts as finished exactly when the DAO reports a non-null finish time.
		Timestamp finishedTime = workflowDao.getProcessInstanceFinishedTime(processInstanceId);
		if(finishedTime!=null) {
			return true;
		}
		return false;
	}
	public void setProcessCurrentWorkItemId(String processInstanceId,String currentWorkItemId) {
		workflowDao.setProcessCurrentActivity(processInstanceId,currentWorkItemId);
	}
	public void rollbackWorkItem(String workItemId) {
		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}
	public void mockWorkItem(String workItemId) {
		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}
	public void deleteActivityInstance(String processInstanceId,String activityNames){
		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}
}
