/*
 * Binds business forms (IActionForm) to a process engine (IWFEngine) and to locally stored
 * activity, pending (to-do) and user-operation records. A typical life cycle runs loadNewForm to
 * build a blank form with field permissions, startProcess to create the instance and its first
 * activity with pendings, moveToNextActivity to complete the current work item and raise pendings
 * for the next one, and endProcess to finish the instance. State passes between these calls
 * through the form's WorkFlowForm: current work item id, next work items, next participants, path
 * state and multi-person counters. setApplicationContext builds the helper services from the
 * injected dao and platform organization service, so both must be set before Spring calls it. The
 * fork, join, clone, deliver and carbon-copy operations throw a WorkflowMessageException.
 */
package com.daldetec.workflow.ext.service;

import com.ec.module.OwnForm;
import com.ec.api.ContextHelper;
import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.easycare.common.exception.BizException;
import com.daldetec.easycare.common.exception.RollbackableBizException;
import com.daldetec.easycare.common.exception.SysMessage;
import com.daldetec.easycare.component.SelectItem;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.IParticipant;
import com.daldetec.easycare.control.internal.impl.ParticipantImpl;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.easycare.org.service.IOrganizationService;
import com.daldetec.workflow.delegate.IWFEngine;
import com.daldetec.workflow.ext.EnginexHelper;
import com.daldetec.workflow.ext.IWorkflowExtEngine;
import com.daldetec.workflow.ext.dao.WorkflowDao;
import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;
import com.daldetec.workflow.ext.event.WorkflowLinkContext;
import com.daldetec.workflow.ext.exception.WorkflowMessageException;
import com.daldetec.workflow.ext.exception.WorkflowTXRollbackException;
import com.daldetec.workflow.ext.metadata.WFAFormControl;
import com.daldetec.workflow.ext.metadata.WFAPersonCondition;
import com.daldetec.workflow.ext.metadata.WFActivityConfig;
import com.daldetec.workflow.ext.metadata.WFDefinitions;
import com.daldetec.workflow.ext.metadata.WFProcessConfig;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.ProcessInstanceExtForm;
import com.daldetec.workflow.ext.model.UseroperateForm;
import com.daldetec.workflow.ext.org.OrganizationNode;
import com.daldetec.workflow.ext.util.IUserSelectForm;
import com.daldetec.workflow.ext.util.Pagination;
import com.daldetec.workflow.ext.util.PendingCriterion;
import com.daldetec.workflow.ext.util.PersonValueObject;
import com.daldetec.workflow.wapi.WMWorkItemImpl;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.wfmc.wapi.WMWorkItem;
import org.wfmc.wapi.WMWorkflowException;

/**
 * 工作流引擎代理
 * 
 * 需要spring配置的属性：
 * 1. dao
 * 2. wfDelegate
 * 3. ECOrganizationService
 */
public class WorkFlowService implements IWorkflowExtEngine, ApplicationContextAware
{
	/**
	 * One logger shared by all instances. Most messages are looked up by key through
	 * MessagerContainer.
	 */
	private static Logger logger = Logger.getLogger(WorkFlowService.class);
		
	/**
	 * Only reachable through its getter and setter. The Hibernate update in callBackPending goes
	 * through dao's own template instead.
	 */
	private HibernateTemplate hibernateTemplate;
	/**
	 * Platform organization service, injected through setECOrganizationService.
	 * setApplicationContext wraps it into the workflow-level organizationService field.
	 */
	private IOrganizationService ECOrganizationService;
	/**
	 * Engine delegate used to start processes, pass relative data, complete work items, call back
	 * work items, and suspend or resume instances.
	 */
	private IWFEngine wfDelegate;
	/**
	 * Generic DAO used to load and save ActivityInfoForm, PendingForm and ProcessInstanceExtForm
	 * records. Each helper service created in setApplicationContext is built from it.
	 */
	private DbHandleDao dao;

	/**
	 * This field and the five below are assigned in setApplicationContext. That call replaces
	 * anything set earlier through setWfDAO, setAssistantService or setIntercepter.
	 */
	private WorkflowDao wfDAO;
	private WorkflowAssistantService assistantService;
	private com.daldetec.workflow.ext.IOrganizationService organizationService;
	private PendingService pendingService;
	private WorkFlowIntercepter intercepter;
	private DefinitionService definitionService;
	
 	/**
	 * 根据流程定义加载业务对象的空白状态.<br>
	 * 生成ownform, 并填写权限信息.<br>
	 * 此方法不会创建流程对象记录.<br>
	 */
	public IActionForm loadNewForm(BasicPersonInfo curPerson,String processDefinitionId,String activityName, Class pojoClass) throws BizException 
	{
		/**
		 * 获得流程定义信息
		 */
		WFProcessConfig processConfig = this.getProcessConfig(processDefinitionId);
		// An unknown process definition aborts with a rollback exception before any form is
		// created.
		if(processConfig ==null)
			throw new WorkflowTXRollbackException(MessagerContainer.getMessage("@0001",new String []{processDefinitionId}));
		// With no activity name the process's first activity is used, which is how startProcess
		// builds its form. A name selects that activity and also becomes the routing path state
		// below.
		WFActivityConfig activityConfig;
		
		/**
		 * 获得活动定义信息
		 */
		if(StringUtils.isEmpty(activityName))
			activityConfig= processConfig.getFirstActivityConfig();
		else
			activityConfig =processConfig.getActivityConfig(activityName);
		if(activityConfig ==null)
			throw new WorkflowTXRollbackException(MessagerContainer.getMessage("@0002",new String []{processDefinitionId}));
				
		/* 
		 * 加载业务对象. 业务对象并没有id.
		 */
		Class cls = processConfig.getPojoClass();
		//没有流程对象实例.
		IActionForm pojo =loadDBPojo(cls, null);
		// The blank business object comes from the process config's POJO class with a null id, so
		// loadDBPojo builds it with its no-arg constructor and no database read happens. Its
		// operation key is the process link id, set before the beforeOpen hook runs.
		pojo.setOperationKey(processConfig.getWfpLinkId());
		pojo.beforeOpen();

		/* 
		 * 填写流程信息
		 */
		WorkFlowForm workflowForm = pojo.getWorkflowform();
		// The process instance id and work item id stay unset here. startProcess fills them once
		// the engine has created the instance.
		workflowForm.setProcessDefinitionID(processDefinitionId);
		workflowForm.setCurrentActivityName(activityConfig.getWfaName());
		workflowForm.setCurrentActivityDefId(activityConfig.getWfaId());
		workflowForm.setActivityType(activityConfig.getWfaIsMulti());//多人和单人
		// State "0" marks an activity that has not started yet.
		workflowForm.setActivityState("0");
		
		/* 当前处理人信息 */
		workflowForm.setAuthorID(curPerson.getLogName());
		// The person opening the blank form becomes its author. startProcess sets the same values
		// again.
		workflowForm.setAuthorCN(curPerson.getName());
		
		// Copies the activity's automation settings onto the form. moveToNextActivity later checks
		// whether the automation mode contains "Auto" to decide how next participants are chosen.
		workflowForm.setAutomationMode(activityConfig.getWfaAutomationMode());
		workflowForm.setIfDriveOther(String.valueOf(activityConfig.getWfaIfDriveOther()));
		workflowForm.setIfPause(String.valueOf(activityConfig.getWfaIfPause()));
		workflowForm.setAutoNextActivity(activityConfig.getWfaAutoNextActivity());
		workflowForm.setIsMultiple(activityConfig.getWfaIsMulti());
		
		//保存路由状态
		if(StringUtils.isNotEmpty(activityName))
			workflowForm.setCurPathState(activityConfig.getWfaName());

		//设置权限		
		loadOwnForm(pojo,processConfig,activityConfig,curPerson,null);
		
		//设置显示的URL
		if(activityConfig.getWfaFormName()!=null && activityConfig.getWfaFormName().length()>0 )
		{
			// A form name configured on the activity takes precedence. An empty or null activity
			// form name falls back to the process-level form.
			pojo.setRedirectURL(activityConfig.getWfaFormName());
		}
		else
		{
			pojo.setRedirectURL(processConfig.getWfpFormName());
		}
		
		// The opener also owns the new form. Field permissions were already merged into this
		// OwnForm by loadOwnForm.
		pojo.getOwnform().setOwnCN(curPerson.getName());
		pojo.getOwnform().setOwnid(curPerson.getLogName());
		
		// afterOpen runs last, so the hook sees the finished workflow data, permissions and
		// redirect URL.
		pojo.afterOpen();
		
		return pojo;
	}

	/**
	 * Returns null for a null class. A null id creates a fresh instance. Otherwise wfDAO loads the
	 * record, with the id parsed as an Integer from its string form, so ids must be numeric. Any
	 * failure, including a non-numeric id or a class without a usable constructor, surfaces as a
	 * rollback exception with a fixed message.
	 */
	private IActionForm loadDBPojo(Class pojoClass, Object id) throws BizException {
		if(pojoClass ==null) return null;
		IActionForm pojo;
		try 
		{
			if(id==null)
				pojo = (IActionForm) pojoClass.newInstance();
			else
				pojo = (IActionForm) wfDAO.load(pojoClass, new Integer(id.toString()));
		} catch (Exception e) {
			throw new WorkflowTXRollbackException("不能加载业务对象.");
		}

		return pojo;
	}
	/**
	 * Looks the definition up in the static WFDefinitions registry. Callers in this class treat a
	 * null result as an unknown process.
	 */
	public WFProcessConfig getProcessConfig(String processDefinitionId)
	{
		return WFDefinitions.getProcessConfig(processDefinitionId);
	}
	/**
	 * 根据workitemid加载业务对象的实际状态.<br>
	 * Pending页面打开的时候，会根据workitemid直接调用该方法.<br>
	 * 注意该方法要求workitem对应的workflowinstance必须存在.
	 */
	public IActionForm loadWorkForm(BasicPersonInfo curPerson, String workitemId, String activityDefId, Class pojoClass) throws BizException 
	{
		// Opening a pending always needs a work item id. The record is then loaded by that id as a
		// string key.
		if(workitemId==null)
			throw new WorkflowMessageException("WorkItem is null.");
		ActivityInfoForm activityInfo = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workitemId);
		if(activityInfo==null)
			throw new WorkflowMessageException("没有ActiveInfoForm!");
		// When the opened work item is no longer in processing (for example completed or called
		// back), the process's current activity replaces it, and workitemId switches to that
		// activity's id. Later lookups, permissions and openPending then use the live activity. If
		// no current activity exists, the original record is kept.
		if(!activityInfo.getActivityState().equals(ActivityInfoForm.STATE_INPROCESSING)) //当前活动不在处理中，取流程的当前活动
		{	
			ActivityInfoForm activity = assistantService.getProcessCurrentActivity(activityInfo.getProcessInstanceId().toString());
			if(activity!=null)
			{
				activityInfo=activity; //更新值
				workitemId=activityInfo.getId().toString();
			}
		}
		WFProcessConfig wfProcess = this.getProcessConfig(activityInfo.getProcessDefinitionId());
		if(wfProcess ==null)
			throw new WorkflowMessageException("找不到相应的流程定义扩展属性！");
		WFActivityConfig activityConfig;
		// Without an explicit activity definition id, the config is derived from the work item.
		// getWorkItem stores the activity definition id as the item name, and that name is used as
		// the lookup key.
		if(activityDefId==null || activityDefId.equals(""))
		{
			activityConfig = this.getActivityConfig(workitemId);
		}
		else
		{
			activityConfig= this.getActivityConfig(activityInfo.getProcessDefinitionId(),activityDefId);
		}
		if(activityConfig ==null)
			throw new WorkflowMessageException("找不到相应的活动定义扩展属性！");
		
		// Loads the stored business object by the id saved on the activity record. Its class comes
		// from the process config.
		IActionForm pojo=loadDBPojo(wfProcess.getPojoClass(),activityInfo.getBusinessObjectId());
		pojo.beforeOpen();
		WorkFlowForm workFlowForm =pojo.getWorkflowform();
		workFlowForm.setCurrentWorkItemID(workitemId);
		workFlowForm.setProcessDefinitionID(wfProcess.getWfpId());
		workFlowForm.setProcessInstanceID(activityInfo.getProcessInstanceId().toString());
		workFlowForm.setProcessInstanceName(wfProcess.getWfpTitle());
		workFlowForm.setCurrentActivityName(activityConfig.getWfaName());
		workFlowForm.setCurrentActivityDefId(activityConfig.getWfaId());
		workFlowForm.setFromActivityName(activityInfo.getFromActivityName());
		
		// Null counts on the record become 0. performActivity only increments the completed count
		// when the working count is at least 1.
		workFlowForm.setActivityType(activityInfo.getActivityType()!=null?activityInfo.getActivityType().toString():"");
		workFlowForm.setActivityState(activityInfo.getActivityState().toString());
		workFlowForm.setWorkingPersonNum(activityInfo.getParticipantCount()!=null?activityInfo.getParticipantCount().intValue():0); //会签人数
		workFlowForm.setCompletedPersonNum(activityInfo.getCompletedPersonNum()!=null?activityInfo.getCompletedPersonNum().intValue():0); //已会签人数
        workFlowForm.setAuthorID(activityInfo.getAuthorID());

		workFlowForm.setAutomationMode(activityConfig.getWfaAutomationMode());
		workFlowForm.setIfDriveOther(String.valueOf(activityConfig.getWfaIfDriveOther()));
		workFlowForm.setIfPause(String.valueOf(activityConfig.getWfaIfPause()));
		workFlowForm.setAutoNextActivity(activityConfig.getWfaAutoNextActivity());
		workFlowForm.setIsMultiple(activityConfig.getWfaIsMulti());
		
		workFlowForm.setPendingTitle(pendingService.getPendingTitle(workitemId));
		workFlowForm.setRemark(activityInfo.getRemark());
		
		//设置完成策略
		if (activityConfig.getWfaIsMulti()!=null && activityConfig.getWfaIsMulti().equals("1"))
		{
			String remark=activityInfo.getRemark();
		
			String strategy=null;
			
			//只有在remark中存在提示的情况下才读取，否则从WFA的配置中读取完成策略.
			if (remark!=null && remark.startsWith("multiCompleteStrategy@"))
				strategy = remark.substring("multiCompleteStrategy@".length());
			if(strategy!=null)
				workFlowForm.setCompletionStrategy(strategy);
			else
				workFlowForm.setCompletionStrategy(activityConfig.getWfaCompletionStrategy());
		}
		
		//setRedirectURL
		if(activityConfig.getWfaFormName()!=null && !activityConfig.getWfaFormName().equals(""))
		{
			pojo.setRedirectURL(activityConfig.getWfaFormName());
		}
		else
		{
			pojo.setRedirectURL(wfProcess.getWfpFormName());
		}
		// Ownership shown on the form is the activity's participant, not the person opening it.
		pojo.getOwnform().setOwnid(activityInfo.getParticipantId());
		pojo.getOwnform().setOwnCN(activityInfo.getParticipantCN());
		pojo.getOwnform().setCurrentDepartment(activityInfo.getParticipantDept());
		
		//是否流程发起人
		if(activityInfo.getSenderID()!=null && activityInfo.getSenderID().equals(curPerson.getLogName()))
		{
			// "1" marks that the opener is the sender recorded on the activity. Everyone else gets
			// "0".
			workFlowForm.setFromUserName("1");//流程发起人
		}
		else
		{
			workFlowForm.setFromUserName("0");//待办
		}
		//设置权限
		loadOwnForm(pojo,wfProcess,activityConfig,curPerson,workitemId);
		// Records the open for this user only after loadOwnForm has granted permissions. A
		// permission failure therefore leaves the pending unopened.
		pendingService.openPending(workitemId,curPerson.getLogName());
		
		//如果流程实例已经完成，显示 "办理完毕"
		if(assistantService.isProcessInstanceFinished(activityInfo.getProcessInstanceId().toString()))
		{
			// For a finished instance the activity name is replaced with a "handling complete"
			// label and the owner name is cleared.
			workFlowForm.setCurrentActivityName("办理完毕");
			pojo.getOwnform().setOwnCN("");
		}

		return pojo;
	}
	
	
	/**
	 * Starts an instance for a given definition and returns the id of the first created activity.
	 * A null form is replaced by a blank one built from the definition's first activity.
	 */
	public String startProcess(IActionForm actionForm,BasicPersonInfo curPerson,String processDefinitionId, Class bizClass) throws BizException
	{
		if(processDefinitionId == null)
			throw new WorkflowMessageException(MessagerContainer.getMessage("@1006"));
		if(actionForm==null)
		{
			actionForm=loadNewForm(curPerson, processDefinitionId,null, bizClass);
		}
		WorkFlowForm workflowForm= actionForm.getWorkflowform();
		
		//启动流程
		this.startProcess(curPerson,workflowForm);
		
		//更新参与者信息，发起者是办理人
		List participants = new ArrayList();
		// The starter is the only next participant. createActivityAndPending pairs work item i
		// with participant i, so each work item returned by the engine needs an entry at the same
		// index.
		participants.add(assistantService.getParticipant(curPerson.getLogName(),curPerson.getName(),curPerson.getCurrentDepartment().getName()));
		workflowForm.setAuthorID(curPerson.getLogName());
		workflowForm.setAuthorCN(curPerson.getName());

		workflowForm.setNextActivityParticipants(participants);
		// A null user selector means ordinary person pendings, not post pendings. An empty result
		// aborts the whole start with a rollback exception.
		List activityList =createActivityAndPending(actionForm,curPerson,null);
		//判断是否存在后续活动
		if(activityList ==null || activityList.size()==0)
			throw new WorkflowTXRollbackException(MessagerContainer.getMessage("@1007",new String []{processDefinitionId}));
		
		//将当前活动名称和id保存到oaform
		ActivityInfoForm activity = (ActivityInfoForm) activityList.get(0);
		// The first created activity becomes the form's current work item. Later
		// moveToNextActivity calls complete this id.
		String currentWorkItemId = activity.getId().toString();
		
		// Both name and definition id are set to the activity definition id, matching getWorkItem,
		// which also uses the definition id as the item name.
		workflowForm.setCurrentActivityName(activity.getActivityDefId());
		workflowForm.setCurrentActivityDefId(activity.getActivityDefId());
		workflowForm.setCurrentWorkItemID(currentWorkItemId);
		
		//保存流程实例扩展，用于自定义流程名字
		if(activity.getProcessInstanceId()!=null)
		{
			// The extension record shares the engine's process instance id and is named after the
			// definition id. endProcess later loads it by that id to stamp the completion date.
			ProcessInstanceExtForm processInstanceExt = new ProcessInstanceExtForm();
			processInstanceExt.setName(workflowForm.getProcessDefinitionID());
			processInstanceExt.setId(activity.getProcessInstanceId());
			processInstanceExt.setCreatedDate(new Date());
			
			dao.saveOrUpdate(processInstanceExt);
			// The process instance id is written to the form only when the activity carries one.
			workflowForm.setProcessInstanceID(activity.getProcessInstanceId().toString());
		}
		
		return currentWorkItemId;
	}
	
	/**
	 * 启动流程定义 
	 */
	private WorkFlowForm startProcess(BasicPersonInfo curPerson,WorkFlowForm workflowform)throws WorkflowTXRollbackException
	{
		// Asks the engine to create an instance and stores the returned work items on the form as
		// the next work items for createActivityAndPending.
		String processDefinitionId=workflowform.getProcessDefinitionID();
		logger.info(MessagerContainer.getMessage("@1000",new String []{processDefinitionId}));
	
		// The instance name is the current time in milliseconds as a decimal string.
		workflowform.setProcessInstanceName(Long.toString(System.currentTimeMillis()));
	
		// The starter's logon name is passed in both person positions. The path state is null
		// unless loadNewForm was given an explicit activity name.
		List workItems = wfDelegate.startProcess(workflowform.getProcessDefinitionID(),workflowform.getProcessInstanceName(),curPerson.getLogName(),curPerson.getLogName(),workflowform.getCurPathState());
		workflowform.setNextActivityWorkItems(workItems);
		return workflowform; 
	}
	
	/* 一般提交普通活动业务数据 
	 */
	public IActionForm moveToNextActivity(IActionForm actionForm, BasicPersonInfo curPerson, IUserSelectForm userSelectForm) throws BizException 
	{
		// Submits the current activity and raises pendings for the next one, using the same form
		// object for input and result.
		logger.info(MessagerContainer.getMessage("@2000"));
		// A null form cannot be submitted.
		if(actionForm==null)
			throw new WorkflowMessageException(MessagerContainer.getMessage("@9000"));
		WorkFlowForm workflowForm=actionForm.getWorkflowform();

		// Any automation mode containing "Auto" takes participants from the selected person ids or
		// the activity config. Otherwise one participant is built from the form's own person id,
		// name and department strings. createActivityAndPending later splits these by commas, so
		// "u1,u2" with "A,B" and "D1,D2" yields two pendings.
		if(workflowForm.getAutomationMode()!=null && workflowForm.getAutomationMode().indexOf("Auto")!=-1)
		{
			// 解决自由活动自动继承参与者问题,按工作模式的定义进行参与者选择
			loadAutoNextActivityParticipants(actionForm);
		}
		else
		{
			// 提交时从OAForm中填写了下一步参与者
			List participants=new ArrayList();
			participants.add(assistantService.getParticipant(workflowForm.getOwnPersonIDs(),workflowForm.getOwnPersonCNs(),workflowForm.getOwnDepartments()));
			workflowForm.setNextActivityParticipants(participants);
		}
		// Order matters: performActivity completes the work item and updates the counters, the
		// current user's pending is then closed, and new pendings are created only when the engine
		// returned at least one next work item. An unfinished multi-person activity yields none.
		boolean flag = performActivity(actionForm, curPerson);

		/** 完成pending */
		completeActivityAndPending(actionForm,curPerson.getLogName(),flag);
		if((workflowForm.getNextActivityWorkItems()!=null) && (workflowForm.getNextActivityWorkItems().size()!=0))
		{
			//创建活动和pending
			createActivityAndPending(actionForm,curPerson,userSelectForm);
			logger.info(MessagerContainer.getMessage("@2001"));
		}
		return actionForm;
	}

	/**
	 * Closes the current user's pending on the current work item. isActivityCompleted is not
	 * consulted, so the pending is closed even while a multi-person activity stays open.
	 */
	private void completeActivityAndPending(IActionForm actionForm,String curPersonId, boolean isActivityCompleted)
	{
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		String currentWorkItemID = workflowForm.getCurrentWorkItemID();
		String strategy = workflowForm.getCompletionStrategy();
		
		if(currentWorkItemID!=null && curPersonId!=null)
		{
			pendingService.completePending(currentWorkItemID,curPersonId);
			//轮流完成策略下，激活下一个人的PENDING
			if(strategy!=null && strategy.startsWith("Turn")&&workflowForm.getCompletedPersonNum()<workflowForm.getWorkingPersonNum())
			{
				// Under a turn strategy such as "Turn:a,b,c", one separator character after "Turn"
				// is skipped, leaving "a,b,c". Because performActivity has already incremented the
				// completed count, that count indexes the next person: with 1 of 3 done,
				// lognames[1] = "b" gets an active pending.
				String turn = strategy.substring("Turn".length()+1);
				String []lognames =turn.split(",");
				String nextPerson = lognames[workflowForm.getCompletedPersonNum()];
				pendingService.activePending(currentWorkItemID, nextPerson);
			}	
		}
		
		
	}
	/**
	 * 自动流转时，加载下一步参与者的信息 
	 * 			1，优先考虑人员选择器的参与者
	 * 			2，其次考虑配置文件的参与者
	 */
	private void loadAutoNextActivityParticipants(IActionForm actionForm) throws BizException
	{
		// Fills next participants and the routing path state for automatic activities. A
		// participant list that is still empty at the end aborts with a rollback exception.
		logger.info(MessagerContainer.getMessage("@2100"));
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		// The activity config is resolved from the current work item, so the form must already
		// have one.
		String currentWorkItemId = workflowForm.getCurrentWorkItemID();
		WFActivityConfig activityConfig = getActivityConfig(currentWorkItemId);
		List autoParticipants = null;
		
		//Step 1：尝试设置基于人员选择器的活动参与者, 即根据用户选择的人员产生参与者
		String pStr = actionForm.getNextPersonIDs();
		// A selector value such as "u1,u2" becomes two participants carrying only user ids. Names
		// and departments are added in the loop below.
		if(pStr!=null && !pStr.equals(""))
		{
			autoParticipants = new ArrayList();
			String []persons=pStr.split(",");
			for (int i = 0; i < persons.length; i++)
			{
				ParticipantImpl p = new ParticipantImpl();
				p.setUserId(persons[i]);
				autoParticipants.add(p);
			}
		}
		
		//Step 2：如果不存在，则尝试通过活动的配置产生下一环节参与者
		if(autoParticipants==null || autoParticipants.size()==0)
		{
			// Used only when the selector gave no one. The config's participant objects are then
			// filled in place by the loop below.
			autoParticipants = activityConfig.getWfaAutoNextParticipants();
		}

		if(autoParticipants==null || autoParticipants.size()==0)
		{
			logger.error(MessagerContainer.getMessage("@2102"));
			SysMessage msg = new SysMessage("Error",MessagerContainer.getMessage("@2102"),null);
			throw new RollbackableBizException(msg);
		}
		else
		{
			List participants = new ArrayList();
			String names="";
			// Participants with an empty user id are skipped. For the rest, the first person the
			// organization service returns supplies the display name. A department already set on
			// the participant is kept, otherwise the person's department is used.
			for(int i=0;i<autoParticipants.size();i++)
			{
				IParticipant participant = (IParticipant)autoParticipants.get(i);
				if(participant.getUserId()!=null&& participant.getUserId().length()!=0)
				{
					//获取logname和department信息
					PersonValueObject personVO = (PersonValueObject)organizationService.getPerson(participant.getUserId()).get(0);
					participant.setUserName(personVO.getCnName());
					if(participant.getUserDepartment()==null|| participant.getUserDepartment().length()==0)
						participant.setUserDepartment(personVO.getDepartmentName());
					names +=","+participant.getUserName();
					participants.add(participant);
				}
			}
			workflowForm.setNextActivityParticipants(participants);
			
			//获取下一个活动名称,路由线上属性作为当前选中的线，优先权大于配置文件中的默认节点
			String nextActivity=actionForm.getNextActivity();
			// A next activity chosen on the form takes priority over the config's default next
			// activity.
			if(nextActivity==null || nextActivity.equals(""))
				nextActivity=activityConfig.getWfaAutoNextActivity();
			
			if(nextActivity!=null)
			{
				// The next activity is looked up by id and its name becomes the path state passed
				// to the engine. An unknown id leaves the path state as it was and only logs.
				WFActivityConfig nextAc= this.getActivityConfig(workflowForm.getProcessDefinitionID(),nextActivity);
				if(nextAc!=null)
					workflowForm.setCurPathState(nextAc.getWfaName());
				else
					logger.info(MessagerContainer.getMessage("@2103",null));
			}

			// Drops the leading separator from the logged list: ",A,B" becomes "A,B".
			names=names.substring(1);
			logger.info(MessagerContainer.getMessage("@2101",new String [] {names}));
		}
	}
	/* 通过下一步工作项、参与者、完成策略, 由引擎产生ActivityInfoForm、PendingForm、UseroperateForm
	 * @return
	 * @throws WorkflowMessageException
	 */
	private List createActivityAndPending(IActionForm actionForm,BasicPersonInfo sender,IUserSelectForm userSelectForm)throws WorkflowTXRollbackException,WorkflowMessageException
	{
		// Creates one ActivityInfoForm per next work item plus its pendings and user operations,
		// and returns the created activities in work-item order.
		logger.info(MessagerContainer.getMessage("@2005"));
		List activityList=new ArrayList();
		// A null form yields an empty list. startProcess treats an empty list as a failed start.
		if(actionForm==null) return activityList;
		
		WorkFlowForm workflowForm=actionForm.getWorkflowform();
		
		String processDefinitionID=workflowForm.getProcessDefinitionID();
		
		List workitemlist = workflowForm.getNextActivityWorkItems();
		List participants = workflowForm.getNextActivityParticipants();
		List idList=new ArrayList();
		
		// Work items and participants are read by the same index, so the participant list must be
		// at least as long as the work item list.
		for(int i=0;i<workitemlist.size();i++)
		{
			WMWorkItem workItem=(WMWorkItem) workitemlist.get(i);
			
			IParticipant participant=(IParticipant) participants.get(i);
			//创建一个新的活动信息
			ActivityInfoForm activity=assistantService.createActivity(actionForm,workItem,participant,sender.getLogName());
			
			// In post mode the activity is typed as a post activity and saved again with a remark
			// of the form "post:department:name:id".
			if(userSelectForm!=null && userSelectForm.getMode().equals("post"))
			{
				//设置为岗位类型
				activity.setActivityType(ActivityInfoForm.TYPE_POST);
				//设置岗位参与者,格式为"post:deptCN:ownCN:ownid"-->"岗位标志:部门名称:人员名称:人员帐号"
				String remark=	"post:"+participant.getUserDepartment()+":"+participant.getUserName()+":"+participant.getUserId();
				activity.setRemark(remark);
				dao.saveOrUpdate(activity);
			}
			activityList.add(activity);
			// Ids are collected so the process's current work item can be set to all new
			// activities at the end.
			idList.add(activity.getId());
			
			//设置pending信息
			String openUrl =getOpenURL(actionForm,workflowForm,sender);

			//对于普通的待办节点
			if (userSelectForm==null || !userSelectForm.getMode().equals("post"))
			{
				
				//参与者数组严格保持一致, 因为目前的参与者选择器都要进行姓名解析
				String [] toOwnIDs =null;
				// The ids, names and departments are split into arrays that are indexed together.
				// Each string must hold the same number of comma-separated entries, and a missing
				// part aborts with a rollback exception.
				if (participant != null && participant.getUserId() != null && !participant.getUserId().equals(""))
				{
					toOwnIDs = participant.getUserId().split(",");
				}
				String [] toOwnCNs=null;
				if (participant != null && participant.getUserName() !=null && !participant.getUserName().equals(""))
				{
					toOwnCNs = participant.getUserName().split(",");
				}
				String [] toDepartments=null;
				if (participant != null && participant.getUserDepartment() != null && !participant.getUserDepartment().equals(""))
				{
					toDepartments = participant.getUserDepartment().split(",");
				}
				
				if(toOwnIDs==null||toOwnCNs==null||toDepartments==null)
					throw new WorkflowTXRollbackException("There is no participants at activity "+workflowForm.getCurPathState());
				
				// The title is read once from the form and cached on the WorkFlowForm, so every
				// pending of this call shares it.
				loadPendingTitle(actionForm); //read the title prompt
				// For each person, earlier CC and running pendings on the work item being left are
				// invalidated before the new pending is created on the new work item. A
				// user-operation row then links the pending, the activity and the person.
				for(int j=0;j<toOwnIDs.length;j++)
				{
					//invalidatePending in case of old reception and run pendings
					String pendingState=PendingForm.PENDING_STATE_CC +","+PendingForm.PENDING_STATE_RUNNING;
					pendingService.invalidatePending(workflowForm.getCurrentWorkItemID(), toOwnIDs[j], pendingState);
					
					PendingForm pending = pendingService.createPending(openUrl, toOwnIDs[j],toOwnCNs[j],toDepartments[j],workItem.getId(), workflowForm.getPendingTitle(), sender.getName(), actionForm.getId(),processDefinitionID);
					pendingService.createUserOperation(pending.getId(),activity.getId(), toOwnIDs[j], toOwnCNs[j]);
				}
			}
			//对于岗位待办节点
			else
			{
				//创建岗位待办，创建一个待办给一个人
				PendingForm pending = pendingService.createPending(openUrl, participant.getUserId(),participant.getUserName(),participant.getUserDepartment(),workItem.getId(), workflowForm.getPendingTitle(), sender.getName(), actionForm.getId(),processDefinitionID);
				// A post pending goes to a single participant. Its remark keeps the original post
				// owner so dropPostPending can restore that owner after someone claims and
				// releases it.
				pendingService.createUserOperation(pending.getId(),activity.getId(), participant.getUserId(), participant.getUserName());
				
				//设置岗位参与者,格式为"tag:deptCN:ownCN:ownid"-->"岗位标志:部门名称:人员名称:人员帐号"
				String remark=	"post:"+participant.getUserDepartment()+":"+participant.getUserName()+":"+participant.getUserId();
				pending.setRemark(remark);
				dao.saveOrUpdate(pending);
			}
		}
		// Records every activity created in this call as the process's current work item, joined
		// into one string by ConversionService.
		assistantService.setProcessCurrentWorkItemId(workflowForm.getProcessInstanceID(),ConversionService.listToString(idList));
		return activityList;
	}
	/**
	 * 获得活动对应的URL
	 * @param actionForm
	 * @param workflowForm
	 * @param sender
	 * @return 表单URL
	 */	
	
	public String getOpenURL(IActionForm actionForm, WorkFlowForm workflowForm,BasicPersonInfo sender) {

		// The form's own URL wins. Only a null result falls back to the current activity's form
		// name and then to the process form name, so an empty string from the form is returned
		// unchanged.
		String openUrl = actionForm.getOpenUrl(sender.getLogName(),workflowForm.getCurrentActivityName());
		String processDefinitionID = workflowForm.getProcessDefinitionID();
		if (openUrl == null) {
			/**
			 * 设置Pending的执行URL,根据流程定义里面，获得当前活动的表单
			 */
			String currentActivityName = workflowForm.getCurrentActivityName();
			WFActivityConfig activityConfig = this.getActivityConfig(
					processDefinitionID, currentActivityName);
			if (activityConfig != null) {
				openUrl = activityConfig.getWfaFormName();
			}
			if (openUrl == null || openUrl.equals("")) {
				WFProcessConfig processConfig = this
						.getProcessConfig(processDefinitionID);
				if (processConfig != null) {
					openUrl = processConfig.getWfpFormName();
				}
			}
		}
		return openUrl;
	}

	/**
	 * Keeps a title that is already set. Otherwise asks the business form for one.
	 */
	private void loadPendingTitle(IActionForm actionForm) {
		WorkFlowForm workflowForm=actionForm.getWorkflowform();
		if(workflowForm.getPendingTitle()==null || workflowForm.getPendingTitle().equals(""))
		{
			String title=actionForm.getPendingTitle();
			workflowForm.setPendingTitle(title);
		}
	}

	/**
	 * 提交当前活动，返回当前活动是否已完成
	 */
	private boolean performActivity(IActionForm actionForm,BasicPersonInfo curPerson) throws WorkflowTXRollbackException, WorkflowMessageException
	{
		// Returns true only when the work item was actually completed in the engine. An unfinished
		// multi-person activity returns false and leaves no next work items.
		boolean isPerformed = false;
		WorkFlowForm workflowForm = actionForm.getWorkflowform();

		String workItemId=workflowForm.getCurrentWorkItemID();
		String currentActivityDefId = workflowForm.getCurrentActivityDefId();
		
		String processInstanceId=workflowForm.getProcessInstanceID();
		String processDefinitionID=workflowForm.getProcessDefinitionID();
		
		String curPathState=workflowForm.getCurPathState();
		

		logger.info(MessagerContainer.getMessage("@2002",new String []{currentActivityDefId,curPathState}));

		//获取当前活动配置
		WFProcessConfig processConfig = this.getProcessConfig(processDefinitionID); 
		WFActivityConfig activityConfig=processConfig.getActivityConfig(currentActivityDefId);
		
		
		// The before-completion listener runs first and can veto by clearing its continue flag.
		// The veto throws before any counter or engine state changes.
		WorkflowLinkContext context = new WorkflowLinkContext(curPerson,actionForm);
		assistantService.executeActivityListener(activityConfig,context,AbstractWorkflowIntercepter.EVENT_ACTIVITYEVENT,"activityInstanceBeforeCompleted",currentActivityDefId);
		if (context.toBeContinue() == false)
			throw new WorkflowMessageException("环节监听器中止了提交！");
				
		logger.info(MessagerContainer.getMessage("@9014",new String [] {actionForm.getClass().getName()}));
		// The business hook runs before the sign-off count and engine completion, so it can still
		// change the form data that is passed on.
		actionForm.beforeMoveToNextStage();
		
		/** 会签数量加一 */
		if(workflowForm.getWorkingPersonNum()>=1)
		{
			// For counted activities the stored record is reloaded and its completed count
			// incremented, for example from 1 to 2. The new value goes to both the form and the
			// database, and multiCompleteStrategy and the turn logic then read it.
			ActivityInfoForm activityForm =(ActivityInfoForm)this.getDao().load(ActivityInfoForm.class, workflowForm.getCurrentWorkItemID());
			int count = activityForm.getCompletedPersonNum().intValue()+1;
			workflowForm.setCompletedPersonNum(count);
			activityForm.setCompletedPersonNum(new Integer(count));

			this.getDao().saveOrUpdate(activityForm);
		}
		
		
		/** 这将在多人环节的情况下判断是否需要终止当前的活动 */
		boolean canComplete=multiCompleteStrategy(actionForm,curPerson);
		// Only when the strategy allows completion is the engine called. Otherwise the method
		// returns false with the counter already raised.
		if(canComplete)
		{
			logger.info(MessagerContainer.getMessage("@2201",new String[]{currentActivityDefId}));
			
			/** 完成活动 */
			List itemList;
			try
			{
				// The path state and the whole workflow form are handed to the engine as relative
				// data before completion, so routing can read them. Any engine failure is rethrown
				// as a rollback exception.
				Map relativeData=new HashMap();
				relativeData.put("curPathState",workflowForm.getCurPathState());
				relativeData.put("WFFORM", workflowForm);
				wfDelegate.setRelativeData(processInstanceId, relativeData);
				itemList= wfDelegate.completeWorkItem(processInstanceId,workItemId,curPerson.getLogName(),workflowForm.getOwnPersonIDs());
			}
			catch(Exception e)
			{
				throw new WorkflowTXRollbackException("环节提交出现错误！",e);
			}
			/** 保存下一个活动进workflowform中 */

			int size=(itemList==null)?0:itemList.size();
			logger.info(MessagerContainer.getMessage("@2003",new String[]{workItemId,""+size}));
			
			// A null item list is stored as is. moveToNextActivity checks for both null and empty.
			workflowForm.setNextActivityWorkItems(itemList);
			isPerformed = true;
			
			//更新活动状态
			
			WMWorkItem workItem = getWorkItem(workItemId);
			// The completion date comes from the stored activity record through getWorkItem and is
			// passed to completeActivity.
			assistantService.completeActivity(workItemId, workItem.getCompletedDate());
			
			// The after-completion listener and the afterMoveToNextStage hook run only when the
			// activity really completed.
			assistantService.executeActivityListener(activityConfig, context,
					AbstractWorkflowIntercepter.EVENT_ACTIVITYEVENT, "activityInstanceAfterCompleted", currentActivityDefId);

			logger.info(MessagerContainer.getMessage("@9015",new String [] {actionForm.getClass().getName()}));
			actionForm.afterMoveToNextStage();
			
		}
		
		return isPerformed;
	}
	
	/**
	 * setDefaultActor
	 * @param workItemId
	 * @param userSelectForm
	 */
	private void setDefaultActor(String workItemId,IUserSelectForm userSelectForm)
	{
		// Runs the activity's "loadDefaultActors" person listener with the selector's current
		// person and copies the listener's default actor onto the selector.
		String activityName= assistantService.getActivityCNName(workItemId);	
		WFActivityConfig activityConfig = this.getActivityConfig(workItemId);
		WorkflowLinkContext context =new WorkflowLinkContext(userSelectForm.getCurrentPersonInfo());
		assistantService.executeActivityListener(activityConfig,context,AbstractWorkflowIntercepter.EVENT_ACTIVITYPERSON,"loadDefaultActors",activityName);
		userSelectForm.setDefaultActor(context.getDefaultActor());
	}
	/* 结束流程
	 */
	public void endProcess(IActionForm actionForm, BasicPersonInfo curPerson, Class bizClass)
		throws WorkflowTXRollbackException, WorkflowMessageException 
	{
		//调用活动监听器
		WorkFlowForm workflowForm= actionForm.getWorkflowform();
		
		// Ends the instance by submitting the current activity along the "end" path and then
		// marking the instance complete.
		logger.info(MessagerContainer.getMessage("@1100",new String [] {workflowForm.getProcessInstanceID()}));
		
		// The path state "end" is set before performActivity so the engine completes along the end
		// transition.
		workflowForm.setCurPathState("end"); //对对应结束线的设置
		
		// The activity config is looked up by the current activity name, and the process config
		// must exist. The before-finished listener's continue flag is not checked here, unlike in
		// performActivity.
		WFActivityConfig activityConfig = this.getProcessConfig(workflowForm.getProcessDefinitionID()).getActivityConfigByName(workflowForm.getCurrentActivityName());
		WorkflowLinkContext context = new WorkflowLinkContext(curPerson,actionForm);
		assistantService.executeActivityListener(activityConfig,context,AbstractWorkflowIntercepter.EVENT_PROCESSEVENT,"processInstanceBeforeFinished",workflowForm.getCurrentActivityName());
		//提交活动
		boolean flag=this.performActivity(actionForm,curPerson);

		/** 完成pending */
		completeActivityAndPending(actionForm,curPerson.getLogName(),flag);
		
		//完成流程
		assistantService.completeProcessInstance(workflowForm.getProcessInstanceID()); //刷新状态
		// The extension record written by startProcess gets a completion date. A missing record is
		// skipped, and the notify-all flag only adds a log line.
		ProcessInstanceExtForm processInstanceExt =(ProcessInstanceExtForm) dao.load(ProcessInstanceExtForm.class, workflowForm.getProcessInstanceID());
		if(processInstanceExt!=null)
		{
			processInstanceExt.setCompletedDate(new Date());
			dao.saveOrUpdate(processInstanceExt);
		
			if(processInstanceExt.isNotifyAll())
			{
				logger.info(MessagerContainer.getMessage("@1103",new String [] {workflowForm.getProcessInstanceID()}));
			}
		}
		logger.info(MessagerContainer.getMessage("@1104",new String [] {workflowForm.getProcessInstanceID()}));
		
	}
	/**
	 * 取回已经发送的任务,退回到上一环节.
	 * 仅仅负责退回工作项,不负责退回业务对象.
	 * 非强制时,如果待办已经被打开则无法收回; 前一环节为多人环节时也无法收回.
	 * @return 无法收回时返回原因, 成功时返回null
	 */
	public String callBackPending(IActionForm actionform, BasicPersonInfo curPerson,boolean isForced)
		throws WorkflowTXRollbackException, WorkflowMessageException 
	{


		// Pulls back work already sent: the previous activity is reopened and the current one is
		// marked called back. Any returned string explains a refusal, and null means success.
		logger.info("取回已经发送的任务。");

		WorkFlowForm workflowForm = actionform.getWorkflowform();
		
		String workItemId=workflowForm.getCurrentWorkItemID();
		// The work item id is parsed as an Integer, so it must be numeric.
		ActivityInfoForm currentActivity =(ActivityInfoForm)this.getDao().load(ActivityInfoForm.class, new Integer(workItemId));
		if (currentActivity == null)
			return "当前环节为null，无法收回！";
		
		List pendingList=pendingService.getActivityPendingList(workItemId);

		// Without force, any pending on this work item with an open state above 0 blocks the
		// callback. A forced callback ignores open pendings.
		if(!isForced)
		{
			for(int i=0;i<pendingList.size();i++)
			{
				PendingForm pending = (PendingForm)pendingList.get(i);
				if(pending.getOpenState().intValue()>0)
					return "待办任务已经被打开，无法收回！";
			}
		}
		// The parent activity is the step that is reopened. A first activity has none and cannot
		// be called back.
		Integer preWorkItemId = currentActivity.getParentActivityId();
		if (preWorkItemId == null)
			return "当前环节没有前一环节，无法收回！";

		//前一环节
		ActivityInfoForm preActivity =(ActivityInfoForm) this.getDao().load(com.daldetec.workflow.ext.model.ActivityInfoForm.class, preWorkItemId);
		// A multi-person previous activity cannot be reopened this way.
		if (isMultiMode(preActivity))
		{
			return "当前为多人环节，无法收回！";
		}
		/**
		* 调用流程接口作处理
		*/
		if (!wfDelegate.callBack(curPerson.getLogName(), currentActivity.getId().toString(),currentActivity.getActivityInstId(), currentActivity.getActivityDefId(), currentActivity.getProcessInstanceId().toString()))
			throw new WorkflowTXRollbackException("收回出现错误！");
		
		/** 取消下层结束标志 */
		preActivity.setCompletedDate(null);
		// After the engine accepts the callback, the previous activity is reopened: completion
		// date cleared, state set to in processing, and sign-off count reset to 0.
		preActivity.setActivityState(ActivityInfoForm.STATE_INPROCESSING);
		preActivity.setCompletedPersonNum(0);
		/** 更新下层状态 */
		this.getDao().saveOrUpdate(preActivity);
		
		
		/** 更新上层状态 */
		currentActivity.setCompletedPersonNum(currentActivity.getParticipantCount());
		// The current activity is closed as called back, with its completed count set to its
		// participant count so it reads as fully signed off.
		currentActivity.setActivityState(ActivityInfoForm.STATE_PROCESS_CALLBACK);
		currentActivity.setCompletedDate(new Date());
		this.getDao().saveOrUpdate(currentActivity);
		
		//修改上次被收回时的操作权限为可写
		String hql="update UseroperateForm u set u.popedom="+UseroperateForm.POPEDOM_WRITE+" where u.workItemId="+preActivity.getId()+" and u.personID in(?)";
		try {
			this.getDao().getHibernateTemplate().bulkUpdate(hql, preActivity.getParticipantId());
		} catch (Exception e) {
			throw new WorkflowTXRollbackException("收回出现错误！", e);
		}
		

		//Delete pending,不再处理当前活动
		pendingService.completePending(workItemId);
		
		// The current work item's pendings were completed just before this, so no one keeps
		// working on it.
		return null;
	}
	/**
	 * 判断活动是否是多实例
	 * @param activity
	 * @return
	 */
	private boolean isMultiMode(ActivityInfoForm activity)
	{
		// Looks up the activity's config through its process and definition id, and treats "1" as
		// multi-person.
		String mode=this.getProcessConfig(activity.getProcessDefinitionId()).getActivityConfig(activity.getActivityDefId()).isWfaIsMulti();
		return mode.equals("1");		
	}
	

	/**
	 * Not supported by this engine proxy. Every call throws.
	 */
	public String callbackForkActivity(IActionForm actionForm, BasicPersonInfo curPerson, String activityNames, boolean isForced)
		throws WorkflowTXRollbackException, WorkflowMessageException 
	{

		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}
	public String cancelForkActivity(IActionForm actionForm, BasicPersonInfo curPerson, boolean isForced)
		throws WorkflowTXRollbackException, WorkflowMessageException 
	{
		
		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}
	public void carbonCopyPending(IActionForm actionform, BasicPersonInfo curPerson) throws WorkflowTXRollbackException, WorkflowMessageException {

		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}

	/**
	 * No state to clear, so this does nothing.
	 */
	public void clear() {

	}


	public String clonePending(IActionForm actionForm, BasicPersonInfo currentPerson) throws WorkflowTXRollbackException, WorkflowMessageException {

		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}

	public void deliverPending(IActionForm actionForm, BasicPersonInfo currentPerson) throws WorkflowTXRollbackException, WorkflowMessageException {

		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}

	/* 领取岗位待办.将岗位待办的拥有者变成当前领取者
	 * 岗位待办的拥有者在待办产生的时候，放入了remark属性
	 */
	public String drawPostPending(IActionForm actionform, BasicPersonInfo curPerson) throws WorkflowTXRollbackException, WorkflowMessageException {
		// Lets the current user claim a post pending. Returned text explains a refusal, and null
		// means the claim succeeded.
		WorkFlowForm workflowForm = actionform.getWorkflowform();
		String workItemId = workflowForm.getCurrentWorkItemID();
		
		//获取岗位活动
		List pendingList = pendingService.getActivityPendingList(workItemId);
		if(pendingList==null || pendingList.size()==0)
			return "当前环节["+workItemId+"]无待办任务";

		int index=-1;
		// The first pending whose remark starts with "post:" is taken as the post pending, as
		// createActivityAndPending writes it.
		for(int i=0;i<pendingList.size();i++)
		{
			PendingForm pending = (PendingForm)pendingList.get(i);
			if(pending.getRemark().startsWith("post:"))
			{
				index=i;
				break;
			}
		}
			
		if(index<0)
			return "当前环节["+workItemId+"]无岗位待办";

		PendingForm postPending = (PendingForm)pendingList.get(index);
		
		// A post pending that is already opened belongs to whoever claimed it, and that person's
		// name is returned in the message.
		if(postPending.getOpenState().equals(PendingForm.PENDING_OPENSTATE_OPENED))
			return "当前岗位待办已经被 "+postPending.getOwnerCN()+" 领取";
		
		//领取操作
		logger.info(curPerson.getLogName()+"领取岗位任务");
		// Claiming marks the pending opened and makes the current user its owner. The remark is
		// left untouched so the original post owner can be restored.
		postPending.setOpenState(PendingForm.PENDING_OPENSTATE_OPENED);
		postPending.setOwnerID(curPerson.getLogName());
		postPending.setOwnerCN(curPerson.getName());
		postPending.setOwnerDeptName(curPerson.getCurrentDepartmentName());
		dao.saveOrUpdate(postPending);
		return null;		

	}

	public String dropPostPending(IActionForm actionform, BasicPersonInfo curPerson) throws WorkflowTXRollbackException, WorkflowMessageException {
		// Reverses drawPostPending for the person who claimed the post pending.
		WorkFlowForm workflowForm = actionform.getWorkflowform();
		String workItemId = workflowForm.getCurrentWorkItemID();
		
		//获取岗位活动
		List pendingList = pendingService.getActivityPendingList(workItemId);
		if(pendingList==null || pendingList.size()==0)
			return "当前环节["+workItemId+"]无待办任务";

		int index=-1;
		for(int i=0;i<pendingList.size();i++)
		{
			PendingForm pending = (PendingForm)pendingList.get(i);
			if(pending.getRemark().startsWith("post:"))
			{
				index=i;
				break;
			}
		}
			
		if(index<0)
			return "当前环节["+workItemId+"]无岗位待办";

		PendingForm postPending = (PendingForm)pendingList.get(index);
		
		// An unclaimed pending cannot be released.
		if(postPending.getOpenState().equals(PendingForm.PENDING_OPENSTATE_UNOPENED))
			return "当前岗位待办无人领取";
		
		//如果待办处理人和当前人不一致，就无法放弃待办
		if(!postPending.getOwnerID().equals(curPerson.getLogName()))
			return curPerson.getLogName()+"不是当前岗位任务的处理人";
		
		//放弃操作，从remark中恢复岗位拥有者
		logger.info(curPerson.getLogName()+"放弃已领取的岗位任务");
		String remark=postPending.getRemark();
		// The remark "post:Sales:Name:id" splits into four parts. Index 3 restores the owner id, 2
		// the owner name, and 1 the department.
		String []strs = remark.split(":");
		postPending.setOpenState(PendingForm.PENDING_OPENSTATE_UNOPENED);
		postPending.setOwnerID(strs[3]);
		postPending.setOwnerCN(strs[2]);
		postPending.setOwnerDeptName(strs[1]);
		dao.saveOrUpdate(postPending);
		return null;		
	}
	public void forkActivity(IActionForm actionForm, BasicPersonInfo curPerson, Map participantMap) throws WorkflowTXRollbackException, WorkflowMessageException {

		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
		
	}
	/**
	 * 获取后续节点
	 */
	public List getFollowingActivities(IUserSelectForm additionInfo, WMWorkItem workItem,boolean isScheduler) throws Exception {

		// A null work item yields an empty list without touching the configs.
		List activities = new ArrayList();
		if(workItem==null) return activities;
		WFProcessConfig wfc= this.getProcessConfig(workItem.getProcessDefinitionId());
		WFActivityConfig ac = wfc.getActivityConfig(workItem.getActivityDefinitionId());
		Map activityMap=new HashMap();
		
		//如果是超级跳转模式，将取全体活动
		if (isScheduler)
		{
			// Scheduler mode offers every activity of the process, not just the configured
			// successors.
			Iterator itor=wfc.getWfpActivityCollection().values().iterator();
			while(itor.hasNext())
			{
				WFActivityConfig nexta=(WFActivityConfig)itor.next();
				if (nexta!=null)
					activityMap.put(nexta.getWfaId(), new SelectItem(nexta.getWfaId(),nexta.getWfaName()));
			}

		}
		else
		{
			// Otherwise only configured next activities that resolve to a config are offered.
			// Keying by activity id drops duplicates.
			String[] nexts=ac.getNextActivities();
			for(int i=0;i<nexts.length;i++)
			{
				WFActivityConfig nexta=wfc.getActivityConfig(nexts[i]);
				if (nexta!=null)
					activityMap.put(nexts[i], new SelectItem(nexta.getWfaId(),nexta.getWfaName()));
			}
		}
	    if(activityMap.size()==0)
	    {
	    	// With no successors a single item with value "-1" is returned.
	    	activities.add(new SelectItem("-1","无后续环节"));
	    }
	    else
	    {
		    // The items come from a HashMap, so their order is not defined. When nothing is chosen
		    // yet, the first item becomes the selected activity.
		    activities.addAll(activityMap.values());

		    if(additionInfo.getChangeActivity()==null){
		    	SelectItem selectItem=(SelectItem)activities.get(0);
		    	additionInfo.setChangeActivity((String) selectItem.getValue());
		    }
	    }

	    // The map is only a staging area. The assistant service then orders the list around the
	    // selected activity.
	    activityMap.clear();
		//排序当前选择的活动
		return assistantService.sortSelectedActivity(activities,additionInfo.getChangeActivity());
	}
	
	public List getForkActivities(String workItemId) {
		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}

	public com.daldetec.workflow.ext.IOrganizationService getOrganizationService() {

		return organizationService;
	}

	public IECTreeNodeForOrg getOrganizationTree() {
		// Every tree method here builds the same root node, labelled "candidate participants" with
		// identifier "1", and hangs the real tree under it as the only child.
		IECTreeNodeForOrg tree=  new OrganizationNode("root","候选参与者", false);
		tree.setIdentifier("1");
		tree.addChild(organizationService.getOrganizationTree());
		return tree;
	}
	public PendingService getPendingService() {
		return pendingService;
	}
	/**
	 * Forwards to the pending service unchanged.
	 */
	public List getPendings(PendingCriterion criterion, Map handlers) throws BizException {
		return pendingService.getPendings(criterion, handlers);
	}
	public List getPendings(Pagination pagination, PendingCriterion criterion, Map handlers) throws Exception {
		return pendingService.getPendings(pagination, criterion, handlers);
	}

	public List getRunningForkActivities(String workItemId) {
		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}

	public IECTreeNodeForOrg getThisDepartmentTree() {
		// The current user comes from the session attribute "EC_CURRUSER". The tree holds all
		// people in that user's current department.
		BasicPersonInfo curPerson = (BasicPersonInfo) ContextHelper.getContext().getSessionAttibute("EC_CURRUSER");
		IECTreeNodeForOrg tree=  new OrganizationNode("root","候选参与者", false);
		tree.setIdentifier("1");
		tree.addChild(organizationService.getUserTree(organizationService.getDepartmentAllPersons(curPerson.getCurrentDepartment().getId())));
		return tree;

	}

	/* 獲取選擇的人員,如果沒有參與者列表,默認取全體人員
	 */
	public IECTreeNodeForOrg getUserTree(String userIDs) {
		
		IECTreeNodeForOrg userTree=  new OrganizationNode("root","候选参与者", false);
		userTree.setIdentifier("1");
		// Given ids show only those users. A null or empty string shows the whole organization.
		if(userIDs!=null && !userIDs.equals(""))
		{
			userTree.addChild(organizationService.getUserTree(userIDs));
		}
		else
		{
			userTree.addChild(organizationService.getOrganizationTree());
		}
		return userTree;
	}
	public IECTreeNodeForOrg getUserTree(IUserSelectForm userSelectForm, String selectedActivity) throws Exception {
			
		IECTreeNodeForOrg authTree=  new OrganizationNode("root","候选参与者", false);
		authTree.setIdentifier("1");
		// The mode starts as "person" on each call and switches to "post" only in the post branch
		// below. createActivityAndPending reads this mode.
		userSelectForm.setMode("person"); // 默认
		
		String currentWorkItemId=userSelectForm.getCurrentWorkItemID();
		// Without a current work item or a selected activity, the whole organization is offered.
		if(currentWorkItemId==null ||currentWorkItemId.length() == 0 || selectedActivity == null)
		{
			authTree.addChild(organizationService.getOrganizationTree());
			return authTree;
		}
		//如果退回上一环节，就获得上一环节的参与者
		if(userSelectForm.getPreActivity()!=null && selectedActivity.equals(userSelectForm.getPreActivity()))
		{
			// Choosing the previous activity offers the people who took part in it.
			String workItemId = assistantService.getPreviousActivity(currentWorkItemId).getId().toString();
			List list = assistantService.getActivityParticipants(workItemId); //返回IUser中的内容，但是其实是一个Participant
			authTree.addChild(organizationService.getUserTree(list));
			return authTree;
		}
		if(selectedActivity.indexOf("return:")!=-1)
		{
			// For a selection such as "return:123:Review", the text between the first and last
			// colon is the work item id, "123", whose participants are offered.
			String workItemId = selectedActivity.substring(selectedActivity.indexOf(":")+1,selectedActivity.lastIndexOf(":"));
			List list = assistantService.getActivityParticipants(workItemId); //返回IUser中的内容，但是其实是一个Participant
			authTree.addChild(organizationService.getUserTree(list));
			return authTree;
		}
		
		// Returning to the author is allowed only when the current activity's config permits it
		// and the selection equals the first activity.
		WFActivityConfig activityConfig = getActivityConfig(currentWorkItemId);
		//允许退回申请人时，获取第一环节的参与者
		if(activityConfig.getWfaAllowReturnAuthor() && userSelectForm.getFirstActivity()!=null && selectedActivity.equals(userSelectForm.getFirstActivity()))
		{
			String firstWorkItemId = this.assistantService.getFirstWorkItemId(currentWorkItemId);
			List list = assistantService.getActivityParticipants(firstWorkItemId); //返回IUser中的内容，但是其实是一个Participant
			authTree.addChild(organizationService.getUserTree(list));
			return authTree;
		}

		//根据选择的活动定义ID获取活动配置
		ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, currentWorkItemId);
		// The selection is an activity definition id. It is turned into a name, and the config is
		// then looked up by that name.
		String selectedActivityName = definitionService.getActivityNameByID(activity.getProcessDefinitionId(),selectedActivity);
		activityConfig = this.getActivityConfigByName(activity.getProcessDefinitionId(),selectedActivityName);
					
		//获得人员
		if(activityConfig.getWfaPersonConditions()!=null)
		{
			// If any person condition of the target activity is of type SEARCH_POST, a post tree
			// is offered instead and the selector switches to post mode.
			boolean isPost=false;
			List list=new ArrayList(activityConfig.getWfaPersonConditions());
			for(int i=0;i<list.size();i++)
			{
				WFAPersonCondition conditionItem = (WFAPersonCondition) list.get(i);
				if(conditionItem.getType().equals("SEARCH_POST"))
				{
					isPost = true;
					break;
				}
			}
			if(isPost)
			{
				List postIds = assistantService.getActivityParticipantPosts(currentWorkItemId,selectedActivityName,userSelectForm.getCurrentPersonInfo());
				authTree.addChild(organizationService.getPostTree(postIds));
				userSelectForm.setMode("post");
				return authTree;
			}
		}
		
		// Resolves people through the listed condition types. Unlike the private getUserTree, an
		// empty result returns an empty root with no organization fallback, and default actors are
		// then not set.
		List personList=assistantService.getActivityParticipants(currentWorkItemId,selectedActivityName,userSelectForm.getCurrentPersonInfo(),"INTERFACE,SCRIPT,SEARCH,SEARCH_POST");
		
		if(personList==null || personList.size()==0)
			return authTree;
		/** 获取参与者树结构 */
		authTree.addChild(organizationService.getUserTree(personList));
		
		//获得默认的候选参与者
		setDefaultActor(currentWorkItemId,userSelectForm);
		
		return authTree;
	}
	
	/**
	 * 获取当前环节的候选人员树,去掉已有运行中待办的人员
	 */
	public IECTreeNodeForOrg getUserTree(String currentWorkItemId, BasicPersonInfo currentPerson) throws Exception {
		
		// The candidates come from the current activity itself (the item name is its definition
		// id) using the SEARCH_DELIVER condition type.
		WMWorkItem workItem = getWorkItem(currentWorkItemId);
		String activityName = workItem.getName();
		IECTreeNodeForOrg tree=getUserTree(currentWorkItemId,activityName,currentPerson,"SEARCH_DELIVER");
		
		List pendingList=pendingService.getActivityPendingList(currentWorkItemId);
		// People who already hold a running pending on this work item are removed from the
		// candidate tree, which is the root's first and only child.
		for(int i=0;i<pendingList.size();i++)
		{
			PendingForm pending = (PendingForm)pendingList.get(i);
			if(pending.getPendingState().equals(PendingForm.PENDING_STATE_RUNNING))
			{
				organizationService.removePersonFromTree((IECTreeNodeForOrg)tree.getChildren().get(0),pending.getOwnerID(), pending.getOwnerDeptName());
			}
		}

		return tree;
	}
	/* 获取当前环节的候选人员树,去掉已有运行中待办的人员
	 */
	public IECTreeNodeForOrg getUserTree(String currentWorkItemId,BasicPersonInfo currentPerson,String selectedActivityName) throws Exception
	{
		// Builds the same tree as the variant above, from the current activity with the
		// SEARCH_DELIVER type, and removes holders of running pendings in the same way.
		WMWorkItem workItem = getWorkItem(currentWorkItemId);
		String activityName = workItem.getName();
		IECTreeNodeForOrg tree=getUserTree(currentWorkItemId,activityName,currentPerson,"SEARCH_DELIVER");
		List pendingList=pendingService.getActivityPendingList(currentWorkItemId);
		for(int i=0;i<pendingList.size();i++)
		{
			PendingForm pending = (PendingForm)pendingList.get(i);
			if(pending.getPendingState().equals(PendingForm.PENDING_STATE_RUNNING))
			{
				organizationService.removePersonFromTree((IECTreeNodeForOrg)tree.getChildren().get(0),pending.getOwnerID(), pending.getOwnerDeptName());
			}
		}
		return tree;
	}
	
	/**
	 * Shared by the two public variants above. When no configured person condition yields anyone,
	 * the whole organization tree is offered instead.
	 */
	private IECTreeNodeForOrg getUserTree(String currentWorkItemId,String selectedActivityName,BasicPersonInfo currentPerson,String type) throws RemoteException, WMWorkflowException
	{
		IECTreeNodeForOrg userTree=  new OrganizationNode("root","候选参与者", false);
		userTree.setIdentifier("1");
		
		//注意此处使用当前环节名称，而不是下一环节的名称。
		List personList=assistantService.getActivityParticipants(currentWorkItemId,selectedActivityName,currentPerson, type);
		if(personList.size() ==0)
		{
			logger.info("无法通过<APersonCondition>的配置获取人员，所以默认取全体组织和人员。");
			userTree.addChild(organizationService.getOrganizationTree());
		}
		else
		{
			userTree.addChild(organizationService.getUserTree(personList));
		}
		return userTree;		
	}
	/**
	 * Builds a WAPI work item from the stored activity record. The id must be numeric, and the
	 * name is set to the activity definition id, which getActivityConfig(WMWorkItem) relies on.
	 */
	public WMWorkItem getWorkItem(String workitemid) {
        ActivityInfoForm form = (ActivityInfoForm) this.getDao().load(ActivityInfoForm.class, new Integer(workitemid));
        WMWorkItemImpl workitem = new WMWorkItemImpl();
        workitem.setProcessInstanceId(form.getProcessInstanceId().toString());
        workitem.setActivityDefinitionId(form.getActivityDefId());
        workitem.setActivityInstanceId(form.getActivityInstId());
        workitem.setName(form.getActivityDefId());
        workitem.setId(form.getId().toString());
        workitem.setCompletedDate(form.getCompletedDate());
        workitem.setProcessDefinitionId(form.getProcessDefinitionId());
		return workitem;
	}
	public WorkflowAssistantService getWorkflowAssistantService() {
		return assistantService;
	}
	public void joinActivity(IActionForm actionForm, BasicPersonInfo curPerson) throws WorkflowTXRollbackException, WorkflowMessageException {
		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}
	/**
	 * 控制多人并联环节，是否可以完成，判断依据包括 
	 * 活动监听器返回的完成策略 -> 优先
	 * 流程配置结点的完成策略 -> 全局策略
	 */
	public boolean multiCompleteStrategy(IActionForm actionForm, BasicPersonInfo curPerson) 
	{
		// Non-multi-person activities can always complete. For multi-person ones, a strategy
		// returned by the "loadCompletionStrategy" listener wins.
		boolean canComplete=false;
		WorkFlowForm workflowform= actionForm.getWorkflowform();
		if(workflowform.getIsMultiple()!=null && workflowform.getIsMultiple().equals("1"))
		{
			logger.info(MessagerContainer.getMessage("@2200",new String []{workflowform.getCurrentActivityDefId()}));
			
			WFActivityConfig activityConfig = this.getActivityConfig(workflowform.getProcessDefinitionID(), workflowform.getCurrentActivityDefId());
			WorkflowLinkContext context = new WorkflowLinkContext(curPerson,actionForm);
			assistantService.executeActivityListener(activityConfig,context,AbstractWorkflowIntercepter.EVENT_ACTIVITYCOMPLETE,"loadCompletionStrategy",workflowform.getCurrentActivityDefId());
			if(context.getCompletionStrategy()!=null)
			{
				canComplete = context.getCompletionStrategy().booleanValue();
				logger.info(MessagerContainer.getMessage("@2202",new String []{canComplete+""}));
			}
			else
			{
				int count = workflowform.getWorkingPersonNum();
				int completedCount = workflowform.getCompletedPersonNum();

				String strategy = workflowform.getCompletionStrategy();
				// Without a listener answer, zero working people means done. While fewer have
				// finished than are working, "All" and "Turn..." wait and "Any" completes. Any
				// other value keeps the activity open, and equal counts complete it.
				if(count==0)
				{
					logger.info(MessagerContainer.getMessage("@2203"));
					canComplete = true;
				}
				else
				{
					logger.info(MessagerContainer.getMessage("@2204",new String []{count+""}));
					
					if(completedCount<count)
					{
						logger.info(MessagerContainer.getMessage("@2205",new String []{strategy}));
						if(strategy.equals("All"))
						{
							logger.info(MessagerContainer.getMessage("@2206",new String []{count+"",completedCount+""}));
							canComplete=false;
						}
						else if(strategy.equals("Any"))
						{
							logger.info(MessagerContainer.getMessage("@2207"));
							canComplete=true;
						}
						else if (strategy.startsWith("Turn"))
						{
							logger.info(MessagerContainer.getMessage("@2208",new String []{count+"",completedCount+""}));
							canComplete= false;
						}
						else if (strategy.startsWith("Scale"))
						{
							// One separator character after "Scale" is skipped. For "Scale:60"
							// with 2 of 3 done, completedScale = 2*100/3 = 66 in integer division,
							// which is at least 60, so the activity completes. With "Scale:70" it
							// waits.
							String strategyScale = strategy.substring("Scale".length()+1);
							int scale = Integer.parseInt(strategyScale);
							
							int completedScale = completedCount*100/count;
							if(completedScale<scale)
							{
								logger.info(MessagerContainer.getMessage("@2209",new String []{scale+""}));
								canComplete = false;
							}
							else
							{
								logger.info(MessagerContainer.getMessage("@2210",new String []{scale+""}));
								canComplete = true;
							}
						}
						else
						{
							logger.info(MessagerContainer.getMessage("@2211",new String []{strategy}));
							canComplete= false;
						}
					}
					else if(completedCount ==count)
					{
						logger.info(MessagerContainer.getMessage("@2212",new String []{completedCount+""}));
						canComplete = true;
					}
				}
			}
		}
		else
		{	
			canComplete=true;
		}
		return canComplete;
	}
	public String notifyRelationProcess(IActionForm actionForm, BasicPersonInfo curPerson, Class bizClass) throws WorkflowTXRollbackException, WorkflowMessageException {

		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}

	public void resumeProcess(BasicPersonInfo curPerson, String workitemId) throws WorkflowTXRollbackException, WorkflowMessageException {

		// Resolves the process instance from the work item record, then resumes it in the engine
		// as the current user.
		ActivityInfoForm activity=(ActivityInfoForm)dao.load(ActivityInfoForm.class, workitemId);
		wfDelegate.resumeProcessInstance(activity.getProcessInstanceId().toString(),curPerson.getLogName());
		
	}
	/**
	 * 退回待办,以非强制方式收回
	 */
	public String sendBackPending(IActionForm actionform, BasicPersonInfo curPerson) throws WorkflowTXRollbackException, WorkflowMessageException {
		// Sending back is a non-forced callback, so it fails once any pending of the work item has
		// been opened.
		return callBackPending(actionform, curPerson, false);
	}
	public void startRelationProcess(IActionForm actionForm, BasicPersonInfo startPerson, Class bizClass)	throws WorkflowTXRollbackException, WorkflowMessageException {
	}
	
	/**
	 * 挂起流程实例
	 */
	public void suspendProcess(BasicPersonInfo curPerson, String workitemId) throws WorkflowTXRollbackException, WorkflowMessageException {
		// Suspends the whole process instance that the work item belongs to, not just the work
		// item.
		ActivityInfoForm activity=(ActivityInfoForm)dao.load(ActivityInfoForm.class, workitemId);
		wfDelegate.suspendProcessInstance(activity.getProcessInstanceId().toString(),curPerson.getLogName());
	}
	public ActivityInfoForm load(Class clazz,Serializable id) {
		// Returns null for every input. Records are loaded through getActivityInfoForm or the dao
		// instead.
		return null;
	}

	/* 不涉及业务对象的修改.
	 */
	private void loadOwnForm(IActionForm pojo, WFProcessConfig processConfig,
			WFActivityConfig activityConfig, BasicPersonInfo curPerson, String curWorkItemId) throws WorkflowTXRollbackException {
		// Switches the form to field-level control and makes sure the read, write and operation
		// collections exist, so later merges never hit null.
		OwnForm ownform = pojo.getOwnform();
		ownform.setFieldControled(true);
		if (ownform.getReadFields() == null) {
			ownform.setReadFields(new HashSet());
		}
		if (ownform.getWriteFields() == null) {
			ownform.setWriteFields(new HashSet());
		}
		if (ownform.getOperations() == null) {
			ownform.setOperations(new ArrayList());
		}
		// Roles come from the interceptor for this business object. Each control entry of the
		// activity whose role the user holds is merged into the permissions.
		List roleList = intercepter.calcRoles(null, pojo);

		List controlList = activityConfig.getWfaFormControlCollection();
		boolean isRoleFound = false;

		if (roleList.size() > 0 && controlList != null) {
			for (int i = 0; i < controlList.size(); i++) {
				WFAFormControl cont = (WFAFormControl) controlList.get(i);

				if (roleList.contains(cont.getWfaFormRole())) {
					isRoleFound = true;
					setControlFields(cont, ownform);
				}
			}
		}
		if (!isRoleFound) {
			// With no matching role, the process's "DEFAULT" activity supplies the controls.
			// Scanning stops at the first entry with a null role.
			WFActivityConfig defaultActiv = this.getActivityConfig(
					processConfig.getWfpId(), "DEFAULT");
			if (defaultActiv != null) {
				controlList = defaultActiv.getWfaFormControlCollection();
				for (int i = 0; i < controlList.size(); i++) {
					WFAFormControl cont = (WFAFormControl) controlList.get(i);
					if (cont.getWfaFormRole() == null)
						break;

					// The administrator-role entry applies only to users who hold that role. An
					// entry whose role is "DEFAULT" (any case) applies to everyone.
					if (roleList.contains("管理员")&& cont.getWfaFormRole().equals("管理员")) {
						isRoleFound = true;
						setControlFields(cont, ownform);
					} else if (cont.getWfaFormRole().equalsIgnoreCase(
							"DEFAULT")) {
						isRoleFound = true;
						setControlFields(cont, ownform);
					}
				}
			}
		}
		// No applicable entry at all means the user may not see the form, and the whole
		// transaction rolls back.
		if (!isRoleFound) // 没有显示当前表单的任何权限
			throw new WorkflowTXRollbackException("没有权限查看当前表单");
	}
	private WFActivityConfig getActivityConfig(String workitemId) 
	{
		// Goes through getWorkItem, so the work item id must be numeric and the stored activity
		// definition id is the lookup key.
		return getActivityConfig(this.getWorkItem(workitemId));
	}
	private WFActivityConfig getActivityConfig(WMWorkItem workitem) 
	{
		String workflowid = workitem.getProcessDefinitionId();
		String activityid = workitem.getName();
		return getActivityConfig(workflowid,activityid);
	}
	public WFActivityConfig getActivityConfigByName(String wfpId,String activityName) 
	{
		// Same lookup by activity name rather than id. Both variants return null for an unknown
		// process.
		WFProcessConfig wfc = this.getProcessConfig(wfpId);
		if(wfc!=null)
			return wfc.getActivityConfigByName(activityName);
		else return null;
	}
	public WFActivityConfig getActivityConfig(String wfpId,String activityId) 
	{
		WFProcessConfig wfc = this.getProcessConfig(wfpId);
		if(wfc!=null)
			return wfc.getActivityConfig(activityId);
		else return null;
	}
	private void setControlFields(WFAFormControl cont, OwnForm ownform) {
		// Merges one control entry into the OwnForm. Read and write fields are sets, so repeats
		// collapse. Operations form a list, so a command granted by two roles is added twice.
		Set readFields = cont.getWfaReadFields();
		Set writeFields = cont.getWfaWriteFields();
		List cmmands = cont.getWfaCommandFields();

		if (readFields != null)
			CollectionUtils.addAll(ownform.getReadFields(), readFields.toArray());

		if (writeFields != null)
			CollectionUtils.addAll(ownform.getWriteFields(), writeFields.toArray());

		if (cmmands != null)
			CollectionUtils.addAll(ownform.getOperations(), cmmands.toArray());
	}

	public HibernateTemplate getHibernateTemplate() {
		return hibernateTemplate;
	}

	public void setHibernateTemplate(HibernateTemplate hibernateTemplate) {
		this.hibernateTemplate = hibernateTemplate;
	}

	public WorkflowDao getWfDAO() {
		return wfDAO;
	}

	public void setWfDAO(WorkflowDao wfDAO) {
		this.wfDAO = wfDAO;
	}

	public WorkflowAssistantService getAssistantService() {
		return assistantService;
	}

	public void setAssistantService(WorkflowAssistantService assistantService) {
		this.assistantService = assistantService;
	}

	public WorkFlowIntercepter getIntercepter() {
		return intercepter;
	}

	public void setIntercepter(WorkFlowIntercepter intercepter) {
		this.intercepter = intercepter;
	}

	public DbHandleDao getDao() {
		return dao;
	}

	public void setDao(DbHandleDao dao) {
		this.dao=dao;
	}

	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		// Spring calls this after injecting properties, so dao and ECOrganizationService are
		// already set when the helper services are built. The instance is also stored in the
		// static EnginexHelper.enginex field.
		wfDAO = new WorkflowDao(dao);
		assistantService = new WorkflowAssistantService(dao, wfDAO); 
		intercepter = new WorkFlowIntercepter(wfDAO, assistantService);
		pendingService = new PendingService(dao);
		definitionService = new DefinitionService(dao);
		organizationService = new OrganizationService(ECOrganizationService);
		EnginexHelper.enginex=this;
	}
	public DefinitionService getDefinitionService() {
		return definitionService;
	}
	/**
	 * The setter name binds the Spring property ECOrganizationService to the platform service. It
	 * must be injected before setApplicationContext wraps it.
	 */
	public void setECOrganizationService(IOrganizationService organizationService) {
		this.ECOrganizationService = organizationService;
	}
	public IWFEngine getWfDelegate() {
		return wfDelegate;
	}
	public void setWfDelegate(IWFEngine wfDelegate) {
		this.wfDelegate = wfDelegate;
	}
	public ActivityInfoForm getActivityInfoForm(String workItemId)
	{
        // The work item id is parsed as an Integer, so a non-numeric id fails before the load.
        return (ActivityInfoForm) dao.load(ActivityInfoForm.class, new Integer(workItemId));
	}
}
