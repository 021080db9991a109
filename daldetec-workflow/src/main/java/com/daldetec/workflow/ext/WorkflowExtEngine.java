package com.daldetec.workflow.ext;

import com.ec.module.OwnForm;
import com.ec.api.ContextHelper;
import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.easycare.common.exception.BizException;
import com.daldetec.easycare.component.SelectItem;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.IParticipant;
import com.daldetec.easycare.control.internal.impl.ParticipantImpl;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.engine.service.ServerConfig;
import com.daldetec.workflow.delegate.IWFEngine;
import com.daldetec.workflow.engine.WorkflowEngine;
import com.daldetec.workflow.eval.ExpressionEval;
import com.daldetec.workflow.ext.dao.WorkflowDao;
import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;
import com.daldetec.workflow.ext.event.TransitionConditionEvent;
import com.daldetec.workflow.ext.event.TransitionConditionListener;
import com.daldetec.workflow.ext.event.WorkflowLinkContext;
import com.daldetec.workflow.ext.exception.WorkflowMessageException;
import com.daldetec.workflow.ext.exception.WorkflowTXRollbackException;
import com.daldetec.workflow.ext.metadata.TransitionScriptParser;
import com.daldetec.workflow.ext.metadata.WFAFormControl;
import com.daldetec.workflow.ext.metadata.WFAPersonCondition;
import com.daldetec.workflow.ext.metadata.WFAShowCondition;
import com.daldetec.workflow.ext.metadata.WFAShowConditions;
import com.daldetec.workflow.ext.metadata.WFActivityConfig;
import com.daldetec.workflow.ext.metadata.WFDefinitions;
import com.daldetec.workflow.ext.metadata.WFProcessConfig;
import com.daldetec.workflow.ext.model.ActivityExtInfoForm;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.ProcessInstanceExtForm;
import com.daldetec.workflow.ext.model.UseroperateForm;
import com.daldetec.workflow.ext.model.WorkflowRelation;
import com.daldetec.workflow.ext.org.OrganizationNode;
import com.daldetec.workflow.ext.service.ConversionService;
import com.daldetec.workflow.ext.service.DelegationService;
import com.daldetec.workflow.ext.service.ExtDefinitionService;
import com.daldetec.workflow.ext.service.ExtPendingService;
import com.daldetec.workflow.ext.service.ExtWorkflowAssistantService;
import com.daldetec.workflow.ext.service.MessagerContainer;
import com.daldetec.workflow.ext.service.MessagerService;
import com.daldetec.workflow.ext.service.OrganizationService;
import com.daldetec.workflow.ext.service.TimerService;
import com.daldetec.workflow.ext.util.IUserSelectForm;
import com.daldetec.workflow.ext.util.Pagination;
import com.daldetec.workflow.ext.util.PendingCriterion;
import com.daldetec.workflow.ext.util.PersonValueObject;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.xpdl.model.activity.Activity;
import com.daldetec.xpdl.model.transition.Transition;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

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

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.wfmc.wapi.WMAttribute;
import org.wfmc.wapi.WMWorkItem;
import org.wfmc.wapi.WMWorkflowException;

/**
 * Holds the engine and DAO references injected through setters and the services that initializing
 * builds from them; the static extEngine keeps the most recently initialized instance for code
 * that reaches the engine through getExtEngine or EnginexHelper.
 */
public class WorkflowExtEngine implements IWorkflowExtEngine {
	private static Logger logger = Logger.getLogger(WorkflowExtEngine.class);
	/**
	 * Token inside an activity's allow-return list that stands for "the previous handler" rather
	 * than an activity name; loadBackActivity compares each comma-separated entry against it.
	 */
	public static String ALLOW = "1";
	/**
	 * Gates creation of activity timers in createActivityAndPending; when false, activity
	 * extensions are saved but no trigger is registered.
	 */
	private boolean timeEnable = false;	
	private WorkflowEngine wfEngine;
	/**
	 * Set by initializing and returned by getExtEngine; it stays null until some instance has been
	 * initialized, and a second initialization replaces it.
	 */
	private static WorkflowExtEngine extEngine;
	/**
	 * Held only for its getter and setter here; every record this class reads or writes goes
	 * through dao instead.
	 */
	private DbHandleDao ecdao;
	/**
	 * Store for activity, pending, relation and process-extension records, and the DAO passed to
	 * every service that initializing creates, so it must be injected before that call.
	 */
	private DbHandleDao dao;
	private WorkflowDao wfDAO;
	private TimerService timerService;
	private ExtPendingService pendingService;
	private MessagerService messagerService;

	private ExtDefinitionService definitionService;
	private DelegationService delegationService;
	private IOrganizationService organizationService;
	private ExtWorkflowAssistantService assistantService;
	/**
	 * Raw organization service, injected through setECOrganizationService and wrapped into
	 * organizationService during initializing.
	 */
	private com.daldetec.easycare.org.service.IOrganizationService ECOrganizationService;
	/**
	 * Kept only for its getter and setter in this class.
	 */
	private IWFEngine wfDelegate;
	
	/**
	 * Builds every helper service from the injected dao, wfEngine and ECOrganizationService, then
	 * publishes this instance statically; calling it before those setters would hand null
	 * collaborators to the services.
	 */
	public void initializing(){
		logger.info("workflow extension engine is initializing...");
		// Created first because the assistant service built below takes it as a constructor
		// argument.
		wfDAO = new WorkflowDao(dao);
		timerService = new TimerService(dao);
		pendingService = new ExtPendingService(dao);
		messagerService = new MessagerService(dao);
		assistantService = new ExtWorkflowAssistantService(dao,wfDAO);
		definitionService = new ExtDefinitionService(dao,wfEngine);
		// Wraps the injected organization service; every participant and person lookup in this
		// class goes through this wrapper.
		organizationService = new OrganizationService(ECOrganizationService);
		delegationService = new DelegationService(dao);
		// Both static hooks point at this instance, so a later initialization on another instance
		// redirects all static callers to it.
		extEngine = this;
		EnginexHelper.enginex = this;
		logger.info("workflow extension engine is initialized !");
	}

	/**
	 * Creates and starts an engine process instance for the form's process definition and stores
	 * the first work items on the form; any exception from the engine is rethrown as
	 * WorkflowTXRollbackException carrying the definition id, instance name and original message.
	 */
	private WorkFlowForm startProcess(BasicPersonInfo curPerson, WorkFlowForm workflowform, Class bizClass)
			throws WorkflowTXRollbackException {
		String processDefinitionID = workflowform.getProcessDefinitionID();//得到需要启动的流程
		logger.info(MessagerContainer.getMessage("@1000", new String[] {processDefinitionID}));

		// The instance name is the current time in milliseconds as a decimal string, so two starts
		// in the same millisecond receive the same name.
		workflowform.setProcessInstanceName(Long.toString(System.currentTimeMillis()));
		try {
			// The returned array carries the new instance id at index 0 and the process definition
			// id at index 1; the definition id is written back because the engine may report a
			// different id from the one requested.
			String[] piStr = wfEngine.createProcessInstance(processDefinitionID, workflowform.getProcessInstanceName(), false);//创建流程实例
			workflowform.setProcessInstanceID(piStr[0]);
			workflowform.setProcessDefinitionID(piStr[1]);
			logger.info(MessagerContainer.getMessage("@1001", new String[] {piStr[0] ,piStr[0]}));
			logger.info(MessagerContainer.getMessage("@1003", new String[] {piStr[1], piStr[1]}));

			// The form's curPathState selects the route out of the start activity; the returned
			// work items are copied into a list because createActivityAndPending iterates a List.
			WMWorkItem[] workItems = wfEngine.startProcess(workflowform.getProcessInstanceID(), null, workflowform.getCurPathState());
			List allItems = new ArrayList();
			for (int i = 0; i < workItems.length; i++) {
				allItems.add(workItems[i]);		
			}
			workflowform.setNextActivityWorkItems(allItems);
			logger.info(MessagerContainer.getMessage("@1004", new String[] {piStr[1] ,piStr[0]}));
			// A placeholder name; the public startProcess replaces it with the name of the first
			// activity record it creates.
			workflowform.setCurrentActivityName("START");
			
			return workflowform;
		} catch (Exception e) {
			throw new WorkflowTXRollbackException(MessagerContainer.getMessage("@1005", new String[] {processDefinitionID,
					workflowform.getProcessInstanceName(),e.getMessage()}));
		}
	}

	/**
	 * Starts a process for the given person and returns the work item id of its first activity. It
	 * loads a fresh form when none is supplied, starts the engine instance, makes the initiator
	 * the only next participant, creates activity and pending records, marks the first activity as
	 * current, and saves a process-instance extension row. A null definition id raises
	 * WorkflowMessageException; a start that yields no activity record raises
	 * WorkflowTXRollbackException.
	 */
	public String startProcess(IActionForm actionForm, BasicPersonInfo curPerson, String processDefinitionId, Class bizClass)
			throws WorkflowTXRollbackException, WorkflowMessageException {
		if (processDefinitionId == null)
			throw new WorkflowMessageException(MessagerContainer.getMessage("@1006"));// 参数为空

		// loadNewForm also runs the start-permission check, so a null form still cannot bypass it.
		if (actionForm == null)
			actionForm = loadNewForm(curPerson, processDefinitionId, null, bizClass);
		WorkFlowForm workflowForm = actionForm.getWorkflowform();

		/* start creating workflow process and get next activity info */
		this.startProcess(curPerson, workflowForm, bizClass);

		/* create activity in external systems */
		List participants = new ArrayList();
		// Exactly one participant is supplied. createActivityAndPending pairs work item i with
		// participant i, so the engine start must yield at most one work item. curPerson and its
		// current department must be non-null.
		participants.add(assistantService.getParticipant(curPerson.getLogName(), curPerson.getName(), curPerson
				.getCurrentDepartment().getName()));
		workflowForm.setAuthorID(curPerson.getLogName());
		workflowForm.setAuthorCN(curPerson.getName());
		workflowForm.setNextActivityParticipants(participants);
		// A null or empty result means no first activity exists to hand back, so the whole start
		// is rolled back.
		List activityList = createActivityAndPending(actionForm, curPerson);
		if(activityList == null || activityList.size()==0)
			throw new WorkflowTXRollbackException(MessagerContainer.getMessage("@1007", new String[] {processDefinitionId}));

		/** save current work item id into work form */
		ActivityInfoForm activity = (ActivityInfoForm) activityList.get(0);
		// Only the first created activity becomes the form's current activity; its numeric id
		// becomes the string returned to the caller.
		String currentWorkItemId = activity.getId().toString();
		workflowForm.setCurrentActivityName(activity.getActivityName());
		workflowForm.setCurrentActivityDefId(activity.getActivityDefId());
		workflowForm.setCurrentWorkItemID(currentWorkItemId);

		/* save process instance extension */
		if(activity.getProcessInstanceId()!=null){
			// The extension row is keyed by the activity's process instance id and stores the
			// definition id as its name; endProcess later loads it to set the completion date and
			// choose notifications.
			ProcessInstanceExtForm processInstanceExt = new ProcessInstanceExtForm();
			processInstanceExt.setName(workflowForm.getProcessDefinitionID());
			processInstanceExt.setId(activity.getProcessInstanceId());
			processInstanceExt.setCreatedDate(new Date());
			dao.saveOrUpdate(processInstanceExt);
			workflowForm.setProcessInstanceID(activity.getProcessInstanceId().toString());
		}

		return currentWorkItemId;
	}

	public void endProcess(IActionForm actionForm, BasicPersonInfo curPerson, Class bizClass) throws BizException {
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		logger.info(MessagerContainer.getMessage("@1100", new String[] { workflowForm.getProcessInstanceID() }));
		// performActivity copies form properties into same-named process attributes, so "end"
		// reaches the engine when the process defines a curPathState attribute.
		workflowForm.setCurPathState("end");

		/** execute activity listener */
		WFActivityConfig activityConfig = getActivityConfig(workflowForm.getProcessDefinitionID(), workflowForm
				.getCurrentActivityName());
		// The before-finished process listener runs before the current activity is performed, so
		// it sees the form as the user submitted it.
		WorkflowLinkContext context = new WorkflowLinkContext(curPerson, actionForm);
		assistantService.executeActivityListener(activityConfig, context, AbstractWorkflowIntercepter.EVENT_PROCESSEVENT,
				"processInstanceBeforeFinished", workflowForm.getCurrentActivityName());

		/** perform current activity */
		boolean flag = performActivity(actionForm, curPerson);

		/** complete activity and pending */
		completeActivityAndPending(actionForm, curPerson.getLogName(), flag);

		// Marks the instance complete and clears its current work item pointer, since no activity
		// remains open once the process has ended.
		assistantService.completeProcessInstance(workflowForm.getProcessInstanceID());
		assistantService.setProcessCurrentWorkItemId(workflowForm.getProcessInstanceID(), null);

		ProcessInstanceExtForm processInstanceExt = (ProcessInstanceExtForm) dao.load(ProcessInstanceExtForm.class,
				workflowForm.getProcessInstanceID());
		// Instances started without the public startProcess may have no extension row; in that
		// case there is no completion date and no notification.
		if (processInstanceExt != null) {
			processInstanceExt.setCompletedDate(new Date());
			dao.saveOrUpdate(processInstanceExt);

			// notifyAll is checked first, so when both flags are set only the message to the whole
			// process is sent.
			if (processInstanceExt.isNotifyAll()) {
				logger.info(MessagerContainer.getMessage("@1103", new String[] { workflowForm
						.getProcessInstanceID() }));
				messagerService.sendMessageToProcess(workflowForm.getCurrentWorkItemID(), curPerson.getLogName());
			} else if (processInstanceExt.isNotifyInit()) {
				logger.info(MessagerContainer.getMessage("@1103", new String[] { workflowForm
						.getProcessInstanceID() }));
				messagerService.sendMessageToInitiator(workflowForm.getCurrentWorkItemID(), curPerson.getLogName());
			}
		}

		// Work items left after the instance finishes belong to a parent process; when the
		// instance has a parent, the first of those items is handed to endSubProcess so the parent
		// continues.
		if (workflowForm.getNextActivityWorkItems() != null && workflowForm.getNextActivityWorkItems().size() > 0) {
			String parentProcessInstanceId = assistantService.getParentProcessInstanceId(workflowForm
					.getProcessInstanceID());
			if (parentProcessInstanceId != null && parentProcessInstanceId.length() > 0) {
				WMWorkItem workItem = (WMWorkItem) workflowForm.getNextActivityWorkItems().get(0);
				endSubProcess(actionForm, workItem, curPerson, bizClass);
			}
		}
		logger.info(MessagerContainer.getMessage("@1104", new String[] { workflowForm.getProcessInstanceID() }));
	}
	
	/**
	 * Starts each process listed in the current activity's wfaAOtherProcess setting and links it
	 * to the current instance. Each started process runs as the configured participant at the same
	 * position in wfaAOtherParticipants, or as startPerson when there is none. Suspended-activity
	 * listeners run before and after each start. The current activity is suspended when pausing
	 * applies, and a WorkflowRelation records the pair. A blank setting raises
	 * WorkflowMessageException.
	 */
	public void startRelationProcess(IActionForm actionForm, BasicPersonInfo startPerson, Class bizClass)
			throws WorkflowTXRollbackException, WorkflowMessageException {

		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		String currentWorkItemId = workflowForm.getCurrentWorkItemID();

		WFActivityConfig activityConfig = getActivityConfig(currentWorkItemId);
		String otherProcessDefinitionId = activityConfig.getWfaAOtherProcess();
		if (otherProcessDefinitionId != null && !otherProcessDefinitionId.equals("")) {
			logger.info(MessagerContainer.getMessage("@1200", new String[] { otherProcessDefinitionId }));
		} else {
			throw new WorkflowMessageException(MessagerContainer.getMessage("@1201", new String[] {
					workflowForm.getProcessDefinitionID(), workflowForm.getCurrentActivityName() }));
		}

		// Positions are matched by index: with "A,B" and a single configured participant, A starts
		// as that participant and B as startPerson.
		String processDefIds[] = otherProcessDefinitionId.split(",");
		List participants = activityConfig.getWfaAOtherParticipants();
		BasicPersonInfo newPerson = startPerson;
		for (int i = 0; i < processDefIds.length; i++) {
			if (participants != null && participants.size() > i) {
				IParticipant participant = (IParticipant) participants.get(i);
				// A participant entry with a blank user id falls back to startPerson instead of
				// performing an organization lookup.
				if (participant.getUserId() != null && participant.getUserId().length() > 0) {
					newPerson = organizationService.getBasicPersonInfo(participant.getUserId(), participant
							.getUserDepartment());
				} else {
					newPerson = startPerson;
				}
			} else {
				newPerson = startPerson;
			}

			/*
			 * start the related process
			 */
			IActionForm newActionForm;
			String workItemId;
			newActionForm = loadNewForm(newPerson, processDefIds[i], null, bizClass);
			// The new form is saved before its process starts, because the pending records created
			// during the start carry newActionForm.getId().
			dao.saveOrUpdate(newActionForm);

			// The context carries the original form as its source and the new form as its target,
			// so the before-suspended listener can copy data across; after the start, the new form
			// is set as the source for the after-suspended listener.
			WorkflowLinkContext context = new WorkflowLinkContext(newPerson, actionForm);
			context.setToPOJO(newActionForm);
			assistantService.executeActivityListener(activityConfig, context,
					AbstractWorkflowIntercepter.EVENT_ACTIVITYEVENT, "activityInstanceBeforeSuspended", workflowForm
							.getCurrentActivityName());
			workItemId = this.startProcess(newActionForm, newPerson, processDefIds[i], null);
			context.setFromPOJO(newActionForm);
			assistantService.executeActivityListener(activityConfig, context,
					AbstractWorkflowIntercepter.EVENT_ACTIVITYEVENT, "activityInstanceAfterSuspended", workflowForm
							.getCurrentActivityName());
			// if it need pause current process
			boolean isPause = activityConfig.getWfaIfPause();
			// A non-null ifPause string on the form overrides the configuration; Boolean.valueOf
			// yields true only for "true" in any case, so any other text means no pause.
			if (workflowForm.getIfPause() != null)
				isPause = Boolean.valueOf(workflowForm.getIfPause()).booleanValue();
			// The check sits inside the loop, so with several definitions the suspension is
			// applied once per started process on the same work item.
			if (isPause) {
				suspendProcess(startPerson, currentWorkItemId);
			}
			/*
			 * create relation
			 */
			ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, currentWorkItemId);
			ActivityInfoForm nextActivity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workItemId);
			// The paused work item id is recorded only when the current activity was actually
			// suspended; otherwise the relation links the two instances alone.
			assistantService.createWorkFlowRelation(activity.getProcessInstanceId(), isPause ? activity.getId() : null,
					nextActivity.getProcessInstanceId(), null);

			logger.info(MessagerContainer.getMessage("@1206", new String[] { processDefIds[i] }));
		}
	}

	/**
	 * Wakes the process that is waiting on the current instance and returns a work item id in the
	 * target process. It takes the first relation in which this instance is the active side,
	 * optionally pauses the current activity, records a new relation between the two activities,
	 * and resumes the target when it is suspended. When driving is enabled, it also submits the
	 * target automatically; the id returned is then the target's next work item, otherwise the
	 * paused work item itself.
	 */
	public String notifyRelationProcess(IActionForm actionForm, BasicPersonInfo curPerson, Class bizClass)
			throws BizException {

		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		String currentWorkItemId = workflowForm.getCurrentWorkItemID();

		List relationList = assistantService.getWorkflowRelationList("activeProcessId", workflowForm
				.getProcessInstanceID());
		// Without a relation there is no paused process to notify, so the call is refused with a
		// message exception.
		if (relationList == null || relationList.size() == 0) {
			throw new WorkflowMessageException(MessagerContainer.getMessage("@1301", new String[] { workflowForm
					.getProcessInstanceID() }));
		}

		// Only the first matching relation is used, even when several processes wait on this
		// instance.
		WorkflowRelation relation = (WorkflowRelation) relationList.get(0);
		ActivityInfoForm targetActivity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, relation
				.getPauseWorkItemId());

		logger.info(MessagerContainer.getMessage("@1300", new String[] {
				targetActivity.getProcessInstanceId().toString(), targetActivity.getActivityDefId() }));

		WFActivityConfig activityConfig = getActivityConfig(currentWorkItemId);

		// if it need pause current process
		boolean isPause = activityConfig.getWfaIfPause();
		// As in startRelationProcess, a non-null ifPause on the form overrides the configured
		// pause flag.
		if (workflowForm.getIfPause() != null)
			isPause = Boolean.valueOf(workflowForm.getIfPause()).booleanValue();
		if (isPause) {
			suspendProcess(curPerson, currentWorkItemId);
		}

		String workItemId = targetActivity.getId().toString();

		// create relation
		ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, currentWorkItemId);
		assistantService.createWorkFlowRelation(activity.getProcessInstanceId(), activity.getId(), targetActivity
				.getProcessInstanceId(), targetActivity.getId());

		/*
		 * if target process is suspend + resume target process + judge the
		 * case: if it need drive other + resume target process
		 */
		if (targetActivity.getActivityState().equals(ActivityInfoForm.STATE_SUSPENDED)) {
			// Only a suspended target is resumed; a target in any other state just gains the new
			// relation record.
			resumeProcess(curPerson, targetActivity.getId().toString());
			// currentWorkItemId must be a decimal integer string, since it is stored as the
			// relation's active work item.
			relation.setActiveWorkItemId(new Integer(currentWorkItemId));
			dao.saveOrUpdate(relation);
			// if it need drive other and resume process
			boolean isDrive = activityConfig.getWfaIfDriveOther();
			if (workflowForm.getIfDriveOther() != null)
				isDrive = Boolean.valueOf(workflowForm.getIfDriveOther()).booleanValue();
			// ifDriveOther on the form, when set, overrides the configured flag, using the same
			// Boolean.valueOf rule.
			if (isDrive) {
				WFActivityConfig targetActivityConfig = getActivityConfig(workItemId);
				String curPathState = targetActivityConfig.getWfaAutoNextActivity();
				logger.info(MessagerContainer.getMessage("@1300", new String[] { curPathState }));

				// The target's stored participant acts as the submitting person, so the automatic
				// step runs under that person rather than the caller.
				BasicPersonInfo person = organizationService.getBasicPersonInfo(targetActivity.getParticipantId(),
						targetActivity.getParticipantDept());
				IActionForm targetActionForm = loadWorkForm(person, workItemId, targetActivity.getActivityDefId(),
						bizClass);
				targetActionForm.getWorkflowform().setCurPathState(curPathState);
				// Any mode containing "auto" makes moveToNextActivity take participants and route
				// from loadAutoNextActivityParticipants instead of the form's selected people.
				targetActionForm.getWorkflowform().setAutomationMode("Auto");
				moveToNextActivity(targetActionForm, person, null);
				// When the automatic move produced work items, the first one replaces the returned
				// id, so the caller lands on the target's new activity.
				if (targetActionForm.getWorkflowform().getNextActivityWorkItems() != null
						&& targetActionForm.getWorkflowform().getNextActivityWorkItems().size() > 0) {
					workItemId = ((WMWorkItem) targetActionForm.getWorkflowform().getNextActivityWorkItems().get(0))
							.getId();
				}
			}
		}

		logger.info(MessagerContainer.getMessage("@1306", new String[] {
				targetActivity.getProcessInstanceId().toString(), targetActivity.getActivityDefId() }));
		return workItemId;
	}

	/**
	 * Prepares a form for a sub process whose first work item the engine has just produced. It
	 * loads a new form for the sub-process definition, owned by the person chosen on the
	 * submitting form, and runs the after-started process listener. It then moves the existing
	 * WorkFlowForm onto the new form, re-pointed at the sub-process instance, and returns that
	 * form for moveToNextActivity to continue with.
	 */
	public IActionForm startSubProcess(IActionForm actionForm, WMWorkItem workItem, BasicPersonInfo sender)
			throws BizException {
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		String subProcessDefinitionId = workItem.getProcessDefinitionId();

		/* call before starting sub process link */
		assistantService.beforeStartSubprocess(actionForm, workItem, sender);

		/* start a sub process */
		BasicPersonInfo person = organizationService.getBasicPersonInfo(workflowForm.getOwnPersonIDs(), workflowForm
				.getOwnDepartments());
		// The chosen owner comes from ownPersonIDs and ownDepartments, so those fields must name a
		// single resolvable person.
		IActionForm newActionForm;
		newActionForm = loadNewForm(person, subProcessDefinitionId, null, null);
		dao.saveOrUpdate(newActionForm);

		WorkflowLinkContext context = new WorkflowLinkContext(person, actionForm);
		context.setToPOJO(newActionForm);
		context.setDao(dao);
		// The listener configuration is that of the sub-process work item, not that of the parent
		// activity being submitted.
		WFActivityConfig activityConfig = getActivityConfig(workItem.getId());
		assistantService.executeActivityListener(activityConfig, context, AbstractWorkflowIntercepter.EVENT_PROCESSEVENT,
				"processInstanceAfterStarted", workItem.getName());

		// The existing WorkFlowForm is reused, so the next work items and participants computed
		// during the parent's submission stay in place for the records created in the sub process.
		workflowForm.setProcessDefinitionID(subProcessDefinitionId);
		workflowForm.setProcessInstanceID(workItem.getProcessInstanceId());

		workflowForm.setPendingTitle(newActionForm.getPendingTitle());
		// curPathState becomes the work item's name because createActivityAndPending looks up the
		// target activity configuration by it.
		workflowForm.setCurPathState(workItem.getName());// for creating activity instance

		workflowForm.setAuthorID(person.getLogName());
		workflowForm.setAuthorCN(person.getName());

		newActionForm.setWorkflowform(workflowForm);
		return newActionForm;
	}

	/**
	 * Continues the parent process after a sub process ends. It finds the parent activity that
	 * started the sub process, resolves who handled it, and computes the participants for the
	 * parent's next work item. It then loads that parent activity's form, runs the after-finished
	 * listener and creates the parent's new activity and pending records.
	 */
	public void endSubProcess(IActionForm actionForm, WMWorkItem workItem, BasicPersonInfo curPerson, Class bizClass)
			throws BizException {
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		// The sub process's first activity carries, as its parent activity id, the parent-process
		// activity that started it; that record must exist and have a parent id.
		String startActicityId = assistantService.getFirstWorkItemId(workflowForm.getCurrentWorkItemID());
		ActivityInfoForm startActivity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, startActicityId);
		String parentActivityId = startActivity.getParentActivityId().toString();
		String parentActivityName = startActivity.getFromActivityName();
		assistantService.beforeEndSubprocess(parentActivityId);

		List personList = assistantService.getActivityParticipants(parentActivityId);
		// The first participant of the parent activity is treated as the person who launched the
		// sub process; that activity must have at least one participant.
		PersonValueObject personVO = (PersonValueObject) personList.get(0);
		BasicPersonInfo prePerson = organizationService.getBasicPersonInfo(personVO.getLogName(), personVO
				.getDepartmentName());

		List nextActivityWorkItems = new ArrayList();
		nextActivityWorkItems.add(workItem);
		// The multi flag of the next work item decides how the resolved persons are merged into a
		// single participant.
		boolean isMulti = this.getActivityConfig(workItem.getId()).isMulti();

		// Only the listed person-condition types are evaluated when resolving the next activity's
		// people.
		List persons = assistantService.getActivityParticipants(parentActivityId, workItem.getName(), prePerson,
				"INTERFACE,SCRIPT,SEARCH,SEARCH_POST");
		IParticipant participant = assistantService.personsToParticipant(persons, isMulti);
		List nextActivityParticipants = new ArrayList();
		nextActivityParticipants.add(participant);
		IActionForm newActionForm = loadWorkForm(prePerson, parentActivityId, parentActivityName, bizClass);

		/* set current rfform context */
		newActionForm.getWorkflowform().setCurrentWorkItemID(workflowForm.getCurrentWorkItemID());
		// The current work item and activity name are taken from the finishing sub-process form,
		// not from the parent activity that was just loaded.
		newActionForm.getWorkflowform().setCurrentActivityName(workflowForm.getCurrentActivityName());
		newActionForm.getWorkflowform().setCurPathState(workItem.getName());// for creating activity instance
		newActionForm.getWorkflowform().setNextActivityWorkItems(nextActivityWorkItems);
		newActionForm.getWorkflowform().setNextActivityParticipants(nextActivityParticipants);

		WFActivityConfig activityConfig = getActivityConfig(workflowForm.getCurrentWorkItemID());
		WorkflowLinkContext context = new WorkflowLinkContext(curPerson, actionForm);
		context.setToPOJO(newActionForm);
		context.setDao(dao);
		assistantService.executeActivityListener(activityConfig, context, AbstractWorkflowIntercepter.EVENT_PROCESSEVENT,
				"processInstanceAfterFinished", workflowForm.getCurrentActivityName());
		// The sender of the new parent activity is curPerson, the person finishing the sub
		// process, while prePerson only opened the parent form.
		this.createActivityAndPending(newActionForm, curPerson);
	}

	/**
	 * Puts one activity on hold in three places: the activity record, its pending tasks, and the
	 * engine process instance. The work item must have an activity record.
	 */
	public void suspendProcess(BasicPersonInfo curPerson, String workitemId) throws WorkflowTXRollbackException,
			WorkflowMessageException {
		ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workitemId);
		logger.info(MessagerContainer.getMessage("@1400", new String[] { activity.getActivityDefId() }));
		activity.setActivityState(ActivityInfoForm.STATE_SUSPENDED);
		dao.saveOrUpdate(activity);
		pendingService.suspendPending(workitemId);
		assistantService.suspendProcessInstance(activity.getProcessInstanceId().toString());
	}

	/**
	 * Reverses suspendProcess, but resumes the engine instance before the pending tasks, the
	 * opposite order to suspending.
	 */
	public void resumeProcess(BasicPersonInfo curPerson, String workitemId) throws WorkflowTXRollbackException,
			WorkflowMessageException {
		ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workitemId);
		logger.info(MessagerContainer.getMessage("@1401", new String[] { activity.getActivityDefId() }));
		activity.setActivityState(ActivityInfoForm.STATE_INPROCESSING);
		dao.saveOrUpdate(activity);
		assistantService.resumeProcessInstance(activity.getProcessInstanceId().toString());
		pendingService.resumePending(workitemId);
	}

	/**
	 * Submits the current activity and creates the next one, returning the form the caller should
	 * continue with; it is a different form when a sub process starts. Participants come from
	 * automatic rules or from the form's selected people. The activity is then performed and its
	 * pendings closed. A sub process or driven process starts when one applies, and activity and
	 * pending records are created for the next work items. A null form raises
	 * WorkflowMessageException.
	 */
	public IActionForm moveToNextActivity(IActionForm actionForm, BasicPersonInfo curPerson,
			IUserSelectForm userSelectForm) throws BizException {
		logger.info(MessagerContainer.getMessage("@2000"));
		if (actionForm == null) {
			throw new WorkflowMessageException(MessagerContainer.getMessage("@9000"));// 无
			// POJO对象，无法完成流程提交工作！
		}

		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		/**
		 * 1. 当设定了环节的自动流转时，由业务对象或定义中的自动分配策略给出下一个环节的参与人员<br>
		 * 2. 其他情况下，由表单中选定的人员作为下一环节参与人员<br>
		 */
		if (workflowForm.getAutomationMode() != null
				&& workflowForm.getAutomationMode().toLowerCase().indexOf("auto") != -1) {
			// The test is case-insensitive and matches anywhere in the mode, so "Auto" or
			// "AutoNext" both switch to automatic participants.
			loadAutoNextActivityParticipants(actionForm);
		} else {
			// In manual mode a single participant is built from the form's comma-separated person
			// ids, names and departments, so it covers the first next work item only.
			List participants = new ArrayList();
			participants.add(assistantService.getParticipant(workflowForm.getOwnPersonIDs(), workflowForm
					.getOwnPersonCNs(), workflowForm.getOwnDepartments()));
			workflowForm.setNextActivityParticipants(participants);
		}

		/** perform current activity */
		boolean flag = performActivity(actionForm, curPerson);

		/** complete activity and pending */
		completeActivityAndPending(actionForm, curPerson.getLogName(), flag);

		/** preparation for creating sub process if necessary */
		if (workflowForm.getNextActivityWorkItems() == null || workflowForm.getNextActivityWorkItems().size() == 0)
			return actionForm;// 流程完成

		/* create activity in external systems */
		WMWorkItem newWorkItem = (WMWorkItem) workflowForm.getNextActivityWorkItems().get(0);
		// A sub process is detected when the new work item belongs to another instance whose
		// parent is the current one; a work item in the same instance continues normally.
		if (!workflowForm.getProcessInstanceID().equals(newWorkItem.getProcessInstanceId())
				&& workflowForm.getProcessInstanceID().equals(
						assistantService.getParentProcessInstanceId(newWorkItem.getProcessInstanceId()))) {
			// start a sub process
			actionForm = startSubProcess(actionForm, newWorkItem, curPerson);
		}

		// start another process if the activity is configured to drive one
		WFActivityConfig activityConfig = getActivityConfig(workflowForm.getCurrentWorkItemID());
		// The configuration comes from currentWorkItemID, which still names the activity just
		// submitted, so driving follows the submitted activity's setting.
		if (activityConfig.getWfaIfDriveOther()) {
			this.startRelationProcess(actionForm, curPerson, null);
		}

		// userSelectForm travels on so that post mode, the activity extension, timers and
		// end-of-process notification choices reach the new records.
		this.createActivityAndPending(actionForm, curPerson, userSelectForm);

		logger.info(MessagerContainer.getMessage("@2001"));
		return actionForm;
	}

	/**
	 * Submits the activity that opens a concurrent block and creates one branch per work item the
	 * engine returns. Each branch is assigned the participant mapped to its work item name. The
	 * starter's own pending is parked, the branch titles get a prefix, and every branch is tagged.
	 * The fork activity stays in processing with its branch count and fork remark until the
	 * branches join. A null form raises WorkflowMessageException.
	 */
	public void forkActivity(IActionForm pojo, BasicPersonInfo curPerson, Map participantMap)
			throws WorkflowTXRollbackException, WorkflowMessageException {
		if (pojo == null)
			throw new WorkflowMessageException("业务对象为空.");

		/** perform current activity */
		boolean flag = performActivity(pojo, curPerson);

		// The fork's work item id is captured before completion, because it is needed again after
		// the branches are created.
		String currentWorkItemId = pojo.getWorkflowform().getCurrentWorkItemID();

		/** preparation for creating sub process if necessary */
		WorkFlowForm workflowForm = pojo.getWorkflowform();
		List nextWorkItem = workflowForm.getNextActivityWorkItems();
		// Relies on performActivity having completed the work item and stored the engine's next
		// items on the form.
		logger.info("驱动了" + nextWorkItem.size() + "个并发环节！");

		List participants = new ArrayList();
		for (int i = 0; i < nextWorkItem.size(); i++) {
			WMWorkItem workItem = (WMWorkItem) nextWorkItem.get(i);
			// participantMap must have a key for every branch name; a missing key gives a null
			// participant and the log line that follows fails on it.
			IParticipant participant = (IParticipant) participantMap.get(workItem.getName());
			participants.add(participant);
			logger.info("并发环节[" + workItem.getName() + "]的处理人是：" + participant.getUserName() + "！");
		}

		workflowForm.setNextActivityParticipants(participants);
		completeActivityAndPending(pojo, curPerson.getLogName(), flag);

		/**
		 * 更新原会签挂起的待办
		 */
		pendingService.updatePendingState(currentWorkItemId, curPerson.getLogName(), PendingForm.PENDING_STATE_FORKED);

		/**
		 * 为新的会签分支产生新的待办
		 */
		loadPendingTitle(pojo);
		// loadPendingTitle only fills an empty title; the prefix added here is stripped again by
		// the private joinActivity.
		workflowForm.setPendingTitle("会签:" + workflowForm.getPendingTitle());

		List activityList = createActivityAndPending(pojo, curPerson);
		// Each branch record gets the remark that getRunningForkActivities filters on.
		for(int i=0;i<activityList.size();i++){
			ActivityInfoForm subActivity = (ActivityInfoForm)activityList.get(i);
			subActivity.setRemark("activity in concurrent block");
			dao.saveOrUpdate(subActivity);
		}
		/** 并发发起环节在各分支聚合前保持处理中(取消会签、收回分支和聚合据此识别) */
		ActivityInfoForm forkActivity = (ActivityInfoForm)dao.load(ActivityInfoForm.class, currentWorkItemId);
		forkActivity.setActivityState(ActivityInfoForm.STATE_INPROCESSING);
		// The participant count becomes the number of branches, for example 3;
		// callbackForkActivity subtracts cancelled branches from it.
		forkActivity.setParticipantCount(new Integer(activityList.size()));
		forkActivity.setRemark(ActivityInfoForm.remark_fork);
		dao.saveOrUpdate(forkActivity);

		// createActivityAndPending pointed the instance at the branch ids; this resets the pointer
		// to the fork activity while the branches run.
		assistantService.setProcessCurrentWorkItemId(workflowForm.getProcessInstanceID(), currentWorkItemId);
	}

	/**
	 * Submits one concurrent branch toward its join activity. The join configuration, looked up by
	 * curPathState, names the fork activity, whose record is loaded before anything changes. The
	 * branch is performed and completed and its remaining running pendings are invalidated. Only
	 * when the engine produced next work items is the join activity created.
	 */
	public void joinActivity(IActionForm actionForm, BasicPersonInfo curPerson) throws WorkflowTXRollbackException,
			WorkflowMessageException {		
		if (actionForm == null)
			throw new WorkflowMessageException("业务对象为空.");

		WorkFlowForm workFlowForm = actionForm.getWorkflowform();
		String currentWorkItemId = workFlowForm.getCurrentWorkItemID();
		
		// curPathState holds the join activity's name here, so this configuration is the join's
		// and not the branch's.
		WFActivityConfig activityConfig = definitionService.getActivityConfigByName(
				workFlowForm.getProcessDefinitionID(), workFlowForm.getCurPathState());
		String forkActivityName = activityConfig.getForkActivityName();
		logger.info("聚合环节["+workFlowForm.getCurPathState()+"]对应的并发环节是："+forkActivityName);
		
		String parentProcessInstanceId = workFlowForm.getProcessInstanceID();
		// The fork activity is found by name within the same process instance, and its record is
		// loaded before the branch is performed.
		String forkWorkItemId = assistantService.getWorkItemId(parentProcessInstanceId, forkActivityName);
		ActivityInfoForm activity = (ActivityInfoForm)dao.load(ActivityInfoForm.class, forkWorkItemId);

		boolean flag = true;
		/** perform current activity */
		performActivity(actionForm, curPerson);

		/** preparation for creating sub process if necessary */
		if (workFlowForm.getNextActivityWorkItems().size() == 0)
			flag = false;

		// flag stays true unless the engine returned no next work items, so the branch activity is
		// marked complete only when it actually released the join.
		completeActivityAndPending(actionForm, curPerson.getLogName(), flag);

		// The instance pointer is set to the branch work item just submitted, not to a newly
		// created activity.
		assistantService.setProcessCurrentWorkItemId(workFlowForm.getProcessInstanceID(), currentWorkItemId);
		
		// Other running pendings of this branch are invalidated and their owners lose write
		// access, because the branch has been submitted.
		List forkPendingList = pendingService.getActivityPendingList(currentWorkItemId);
		for(int i=0;i<forkPendingList.size();i++){
			PendingForm pending = (PendingForm)forkPendingList.get(i);
			if(pending.getPendingState().equals(PendingForm.PENDING_STATE_RUNNING)){
				pending.setPendingState(PendingForm.PENDING_STATE_INVALIDATE);
				assistantService.setUserOperationRead(currentWorkItemId, pending.getOwnerID());
			}
		}

		/**
		 * 产生聚合环节
		 */
		if(flag)
			joinActivity(actionForm, curPerson, activity);
	}

	/**
	 * 产生聚合（JOIN）环节
	 * 
	 * @param actionForm
	 * @param curPerson
	 * @param forkActivity 并发发起环节
	 * @throws WorkflowTXRollbackException
	 * @throws WorkflowMessageException
	 */
	private void joinActivity(IActionForm actionForm, BasicPersonInfo curPerson, ActivityInfoForm forkActivity) 
			throws WorkflowTXRollbackException, WorkflowMessageException {
		// Creates the join activity after the last branch is submitted. Its participant is the
		// owner of the first pending on the fork activity, so the person who opened the block
		// handles the join. It also restores the untagged title, records the join in the fork's
		// instance, completes the fork activity and runs the after-joined extension listener.
		logger.info("所有产生的并发环节均已结束，流程进入聚合环节！");
		if (actionForm == null)
			throw new WorkflowMessageException("业务对象为空.");

		WorkFlowForm workFlowForm = actionForm.getWorkflowform();
		WFActivityConfig joinActivityConfig = definitionService.getActivityConfig(workFlowForm.getProcessDefinitionID(), workFlowForm.getCurPathState());
	
		List pendingList = pendingService.getActivityPendingList(forkActivity.getId().toString());
		List participants = new ArrayList();
		String forkParticipant = "";
		// The loop ends after its first pass, so only one participant is taken; the fork activity
		// must have at least one pending, or the call to createActivityAndPending below fails on
		// an empty participant list.
		for(int i=0;i<pendingList.size();i++){
			PendingForm pending = (PendingForm)pendingList.get(i);
			forkParticipant = pending.getOwnerID();
			IParticipant participant = assistantService.getParticipant(pending.getOwnerID(), pending.getOwnerCN(), pending.getOwnerDeptName());
			participants.add(participant);
			break;
		}
		workFlowForm.setNextActivityParticipants(participants);
		loadPendingTitle(actionForm);
		String title = workFlowForm.getPendingTitle();
		// replaceAll treats its first argument as a regular expression; the prefix contains no
		// regex metacharacters, so it is removed literally wherever it occurs.
		title = title.replaceAll("会签:", "");
		workFlowForm.setPendingTitle(title);
		// The instance id is reset to the fork's, so the join activity and the pointer update are
		// recorded against the instance that opened the block.
		workFlowForm.setProcessInstanceID(forkActivity.getProcessInstanceId().toString());
		logger.info("聚合环节的执行人是发起并发的人："+forkParticipant);
		List joinActivityList = createActivityAndPending(actionForm, curPerson);
		ActivityInfoForm joinActivity = (ActivityInfoForm)joinActivityList.get(0);
		joinActivity.setProcessInstanceId(forkActivity.getProcessInstanceId());
		
		// The fork activity is closed only after the join activity exists, which is what
		// callbackForkActivity and cancelForkActivity check to refuse further changes.
		forkActivity.setActivityState(ActivityInfoForm.STATE_COMPLETED);
		dao.saveOrUpdate(forkActivity);
		
		WorkflowLinkContext context = new WorkflowLinkContext();
		context.setCurrentWorkItemId(joinActivity.getId().toString());
		context.setDao(dao);
		assistantService.executeActivityListener(joinActivityConfig, context, AbstractWorkflowIntercepter.EVENT_ACTIVITYEXT,
				"activityInstanceAfterJoined", workFlowForm.getCurPathState());
	}

	/**
	 * Undoes an entire concurrent block and returns null on success or a message explaining the
	 * refusal. It checks that the current activity is an unfinished fork with branches and, unless
	 * forced, that no branch task has been opened. It then cancels every branch pending and
	 * activity and restores the fork activity and its starter's pending. Finally it rolls the
	 * engine work item back.
	 */
	public String cancelForkActivity(IActionForm actionForm,
			BasicPersonInfo curPerson, boolean isForced) throws WorkflowTXRollbackException, WorkflowMessageException {
		logger.info("取消并发操作....");
		
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		String workItemId = workflowForm.getCurrentWorkItemID();
    	// The current work item id must be a decimal integer string, or the Integer constructor
    	// throws NumberFormatException.
    	ActivityInfoForm forkActivity = (ActivityInfoForm)getDao().load(ActivityInfoForm.class, new Integer(workItemId));
    	if(forkActivity == null)
    		return "当前环节为null，无法执行操作！";
    	if(forkActivity.getRemark() == null || !forkActivity.getRemark().equals("fork activity"))
    		return "当前环节不是并发发起环节，无法执行操作！";
    	
    	if(forkActivity.getActivityState().equals(ActivityInfoForm.STATE_COMPLETED))
    		return "并发已经全部结束，无法执行操作！";
    	
    	// A fork with no concurrent activity records cannot be cancelled, so the method returns a
    	// refusal message instead.
    	List conCurrentActivityList = assistantService.getConcurrentActivityList(workItemId);
    	if(conCurrentActivityList == null || conCurrentActivityList.size() == 0)
    		return "当前流程没有并发环节，无法执行操作！";
    	
    	List conCurrentPendingList = new ArrayList();
    	for(int i=0;i<conCurrentActivityList.size();i++){
    		ActivityInfoForm activity = (ActivityInfoForm)conCurrentActivityList.get(i);
    		List pendingList = pendingService.getActivityPendingList(activity.getId().toString());
    		for(int j=0;j<pendingList.size();j++){
    			PendingForm pending = (PendingForm)pendingList.get(j);
    			// All checks run before any record changes, so a refusal leaves the block exactly
    			// as it was.
    			if(!isForced && pending.getOpenState().intValue() > 0)
    				return "待办任务已经被打开，无法执行操作！";
    			conCurrentPendingList.add(pending);
    		}
    	}
    	
    	logger.info("将所有并发产生的pending设置为："+PendingForm.PENDING_STATE_FORKED_CANCEL);
    	for(int i=0;i<conCurrentPendingList.size();i++){
    		PendingForm pending = (PendingForm)conCurrentPendingList.get(i);
    		pending.setPendingState(PendingForm.PENDING_STATE_FORKED_CANCEL);
    		dao.saveOrUpdate(pending);
    	}
    	
    	logger.info("将所有并发产生的activity设置为："+PendingForm.PENDING_STATE_FORKED_CANCEL);
    	for(int i=0;i<conCurrentActivityList.size();i++){
    		ActivityInfoForm activity = (ActivityInfoForm)conCurrentActivityList.get(i);
    		activity.setActivityState(ActivityInfoForm.STATE_CANCELED);
    		activity.setRemark("activity canceled in concurrent block");
    	}
    	
    	logger.info("恢复并发发起环节的数据。。。");
    	// The fork activity is reset to a one-person activity with nothing completed, as it was
    	// before the fork.
    	forkActivity.setActivityState(ActivityInfoForm.STATE_INPROCESSING);
    	forkActivity.setCompletedDate(null);
    	forkActivity.setParticipantCount(new Integer(1));
    	forkActivity.setCompletedPersonNum(new Integer(0));
    	forkActivity.setRemark(null);
    	dao.saveOrUpdate(forkActivity);
    	
    	// The starter's pending parked by forkActivity is found by its state; it is reopened as
    	// running and unopened, and its owner regains write access.
    	PendingForm forkPending = pendingService.getPending(workItemId, null, PendingForm.PENDING_STATE_FORKED.toString());
		forkPending.setPendingState(PendingForm.PENDING_STATE_RUNNING);
		forkPending.setOpenState(PendingForm.PENDING_OPENSTATE_UNOPENED);
		forkPending.setCompletedDate(null);
		dao.saveOrUpdate(forkPending);			
		assistantService.setUserOperationWrite(workItemId, forkPending.getOwnerID());
		
		// The engine work item is rolled back after the extension records are restored.
		assistantService.rollbackWorkItem(workItemId);
		
		return null;
	}
	
	/**
	 * Cancels only the named branches of a concurrent block, given as comma-separated activity
	 * definition ids. Naming as many as there are branches cancels the whole block through
	 * cancelForkActivity. Naming exactly the still-running branches when others were already
	 * submitted cancels them and then drives the last submitted branch into the join. Any other
	 * selection just cancels the named branches and lowers the fork's participant count. Returns
	 * null or a refusal message.
	 */
	public String callbackForkActivity(IActionForm actionForm, 
			BasicPersonInfo curPerson, String activityNames, boolean isForced) throws WorkflowTXRollbackException, WorkflowMessageException {
		logger.info("取消并发环节["+activityNames+"]....");
		if(activityNames == null || activityNames.length() == 0)
			return "没有指定环节，操作无法执行！";
		
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		String workItemId = workflowForm.getCurrentWorkItemID();
    	ActivityInfoForm forkActivity = (ActivityInfoForm)getDao().load(ActivityInfoForm.class, new Integer(workItemId));
    	if(forkActivity == null)
    		return "当前环节为null，无法执行操作！";
    	if(forkActivity.getRemark() == null || !forkActivity.getRemark().equals("fork activity"))
    		return "当前环节不是并发发起环节，无法执行操作！";
    	
    	if(forkActivity.getActivityState().equals(ActivityInfoForm.STATE_COMPLETED))
    		return "并发已经全部结束，无法执行操作！";
    	
    	List conCurrentActivityList = assistantService.getConcurrentActivityList(workItemId);
    	List runningActivityNames = getRunningForkActivities(workItemId);
    	if(conCurrentActivityList == null || conCurrentActivityList.size() == 0)
    		return "当前流程没有并发环节，无法执行操作！";
    	
    	// Only counts are compared, so three names with three branches cancel the whole block even
    	// if a name is misspelled.
    	if(activityNames.split(",").length == conCurrentActivityList.size()){
    		logger.info("选择取消全部的并发环节["+activityNames+"]，则应该执行cancelForkActivity方法，以回滚数据至并发发起环节！");
    		return cancelForkActivity(actionForm, curPerson, isForced);
    	}
    	
    	boolean isJoined = false;
    	ActivityInfoForm lastConcurrentActivity = null;
    	// Example: with branches A, B and C, B already submitted and "A,C" named, 2 equals 2
    	// running and 2 is below 3, so the join case applies with 1 submitted branch.
    	if(activityNames.split(",").length == runningActivityNames.size() && runningActivityNames.size() < conCurrentActivityList.size()){
    		int count = conCurrentActivityList.size() - runningActivityNames.size();
    		logger.info("已有 "+count+" 个并发环节被提交，选择取消剩余全部的并发环节["+activityNames+"]！");
    		isJoined = true;
    		for(int i=0;i<conCurrentActivityList.size();i++){
        		ActivityInfoForm activity = (ActivityInfoForm)conCurrentActivityList.get(i);
        		// Among branches no longer running, the one with the latest completion date
        		// becomes the one that triggers the join; those branches must have a completion
        		// date.
        		if(!runningActivityNames.contains(activity.getActivityDefId())){
        			if(lastConcurrentActivity == null)
        				lastConcurrentActivity = activity;
        			else if(activity.getCompletedDate().getTime() > lastConcurrentActivity.getCompletedDate().getTime())
        				lastConcurrentActivity = activity;
        		}
        	}
    		if(lastConcurrentActivity == null)
    			isJoined = false;
    	}
    	
    	List conCurrentPendingList = new ArrayList();
    	List selectedConCurrentActivityList = new ArrayList();
    	for(int i=0;i<conCurrentActivityList.size();i++){
    		ActivityInfoForm activity = (ActivityInfoForm)conCurrentActivityList.get(i);
    		// Branches not named are skipped before their pendings are collected, so only the
    		// selected ones are examined and changed.
    		if(ConversionService.isInString(activityNames, activity.getActivityDefId())){
    			// A named branch that is no longer in processing refuses the whole call before any
    			// record is changed.
    			if(!activity.getActivityState().equals(ActivityInfoForm.STATE_INPROCESSING))
    				return "环节["+activity.getActivityDefId()+"]已经结束，无法执行操作！";
    			selectedConCurrentActivityList.add(activity);
    		}else
    			continue; 
    		
    		List pendingList = pendingService.getActivityPendingList(activity.getId().toString());
    		for(int j=0;j<pendingList.size();j++){
    			PendingForm pending = (PendingForm)pendingList.get(j);
    			if(!isForced && pending.getOpenState().intValue() > 0)
    				return "环节["+activity.getActivityDefId()+"]待办任务已经被打开，无法执行操作！";
    			conCurrentPendingList.add(pending);
    		}
    	}
    	
    	logger.info("将所有被选中的并发环节所产生的pending设置为："+PendingForm.PENDING_STATE_FORKED_CANCEL);
    	for(int i=0;i<conCurrentPendingList.size();i++){
    		PendingForm pending = (PendingForm)conCurrentPendingList.get(i);
    		pending.setPendingState(PendingForm.PENDING_STATE_FORKED_CANCEL);
    		dao.saveOrUpdate(pending);
    	}
    	
    	logger.info("将所有被选中的并发环节设置为："+PendingForm.PENDING_STATE_FORKED_CANCEL);
    	for(int i=0;i<selectedConCurrentActivityList.size();i++){
    		ActivityInfoForm activity = (ActivityInfoForm)selectedConCurrentActivityList.get(i);
    		activity.setActivityState(ActivityInfoForm.STATE_CANCELED);
    		activity.setRemark("activity canceled in concurrent block");
    		dao.saveOrUpdate(activity);
    	}
    	
    	// Example: a fork with participant count 3 and 2 branches cancelled keeps a count of 1.
    	int count = forkActivity.getParticipantCount().intValue() - selectedConCurrentActivityList.size();
    	logger.info("取消并发环节["+activityNames+"]后，还有 "+count+" 个环节参与并发。");
    	forkActivity.setParticipantCount(new Integer(count));
    	dao.saveOrUpdate(forkActivity);
    	
    	// Engine activity instances of the named activities are deleted, so the engine no longer
    	// waits on them.
    	assistantService.deleteActivityInstance(forkActivity.getProcessInstanceId().toString(), activityNames);
    	
    	if(isJoined){
    		logger.info("并发操作由最后一个被提交的环节["+lastConcurrentActivity.getActivityDefId()+"]的处理人["+lastConcurrentActivity.getParticipantCN()+"]执行完毕！");
    		String lastWorkItemId = lastConcurrentActivity.getId().toString(); 		
    		
    		WFActivityConfig config = getActivityConfig(lastWorkItemId);
    		String curPathState = config.getWfaAutoNextActivity();
    		// The form is rewritten to describe the last submitted branch as a one-person activity
    		// with nothing completed, using that branch's automation settings.
    		workflowForm.setActivityState("0");
    		workflowForm.setAutomationMode(config.getWfaAutomationMode());
    		workflowForm.setAutoNextActivity(curPathState);
    		workflowForm.setCompletedPersonNum(0);
    		workflowForm.setCurPathState(curPathState);
    		workflowForm.setCurrentWorkItemID(lastWorkItemId);
    		workflowForm.setCurrentActivityName(lastConcurrentActivity.getActivityDefId());
    		workflowForm.setFromActivityName(lastConcurrentActivity.getFromActivityName());
    		workflowForm.setFromUserName("0");
    		workflowForm.setWorkingPersonNum(1);
    		BasicPersonInfo lastJoinPerson = organizationService.getBasicPersonInfo(lastConcurrentActivity.getParticipantId(), 
    				lastConcurrentActivity.getParticipantDept());   
    		
    		// The engine work item is prepared first, then curPathState steers completion toward
    		// the branch's automatic next activity, normally the join; any engine exception is
    		// rethrown as a rollback exception.
    		assistantService.mockWorkItem(lastWorkItemId);
    		List itemList = new ArrayList();
    		try{
    			getWfEngine().assignProcessInstanceAttribute(workflowForm.getProcessInstanceID(), "curPathState", curPathState);
    			WMWorkItem[] workItems = getWfEngine().completeWorkItem(lastWorkItemId);
  	      	    for(int i=0;i<workItems.length;i++){
  	      	    	itemList.add(workItems[i]);
  	      	    }
    		}catch (Exception e) {
				throw new WorkflowTXRollbackException("环节提交出现内部错误！", e);
			}
    		workflowForm.setNextActivityWorkItems(itemList);
    
    		// lastJoinPerson only acts as the submitter; the join's participant is still the owner
    		// of the fork's first pending.
    		joinActivity(actionForm, lastJoinPerson, forkActivity);
    	}
    	return null;
	}

	/**
	 * Submits the current person's share of the activity and returns true only when the engine
	 * work item was completed. A before-completed listener may stop the submission. The
	 * completed-person count is raised, and multiCompleteStrategy decides whether the activity is
	 * done. If it is, form properties are pushed into process attributes, the work item is
	 * completed and the next items are stored on the form. After that the after-completed hooks
	 * run and processes paused on this one may be resumed.
	 */
	private boolean performActivity(IActionForm actionForm, BasicPersonInfo curPerson)
			throws WorkflowTXRollbackException, WorkflowMessageException {
		boolean isPerformed = false;
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		String workItemId = workflowForm.getCurrentWorkItemID();

		String currentActivityName = workflowForm.getCurrentActivityName();
		String processInstanceId = workflowForm.getProcessInstanceID();
		String processDefinitionID = workflowForm.getProcessDefinitionID();
		String curPathState = workflowForm.getCurPathState();
		logger.info(MessagerContainer.getMessage("@2002", new String[] { currentActivityName, curPathState }));

		WFActivityConfig activityConfig = getActivityConfig(processDefinitionID, currentActivityName);
		WorkflowLinkContext context = new WorkflowLinkContext(curPerson, actionForm);
		assistantService.executeActivityListener(activityConfig, context, AbstractWorkflowIntercepter.EVENT_ACTIVITYEVENT,
				"activityInstanceBeforeCompleted", currentActivityName);
		// A listener that stops the submission causes a message exception before any counter or
		// engine state changes.
		if (!context.toBeContinue())
			throw new WorkflowMessageException("环节监听器中止了提交！");

		logger.info(MessagerContainer.getMessage("@9014", new String[] { actionForm.getClass().getName() }));
		// The business form's hook runs before completion, so it can still change values that are
		// copied into process attributes below.
		actionForm.beforeMoveToNextStage();

		/**
		 * count the current participant as completed when the activity has
		 * participants
		 */
		if (workflowForm.getWorkingPersonNum() >= 1) {
			// The count is raised and saved even when the strategy then keeps the activity open:
			// with 3 people and 1 done, 2 is stored, and the form gets 2 as well so the strategy
			// sees it.
			ActivityInfoForm activityForm = (ActivityInfoForm) this.getDao().load(ActivityInfoForm.class,
					workflowForm.getCurrentWorkItemID());
			int count = activityForm.getCompletedPersonNum().intValue() + 1;
			workflowForm.setCompletedPersonNum(count);
			activityForm.setCompletedPersonNum(new Integer(count));
			this.getDao().saveOrUpdate(activityForm);
		}

		// For activities that are not multi-person, the strategy always returns true.
		boolean canComplete = multiCompleteStrategy(actionForm, curPerson);
		if (canComplete) {
			logger.info(MessagerContainer.getMessage("@2201", new String[] { currentActivityName }));

			List itemList = new ArrayList();
			try {
				WMAttribute[] processAttribute = wfEngine.findProcessInstanceAttributes(processInstanceId, false);
				
				// Each process attribute takes the WorkFlowForm property of the same name, for
				// example curPathState; an attribute with no matching property or a null value
				// keeps its current value.
				for(int i=0;i<processAttribute.length;i++){
					WMAttribute attribute = processAttribute[i];
					Object attributeValue = null;
					try {
						attributeValue = PropertyUtils.getNestedProperty(workflowForm, attribute.getName());
					}catch (Exception e) {
						// the form has no such property; the attribute is left unchanged
					}
					if(attributeValue != null){
						wfEngine.assignProcessInstanceAttribute(processInstanceId, attribute.getName(), attributeValue);
					}
				}
				
    			// The returned items are the work items the engine activated next; an empty array
    			// means no follow-up work item was activated.
    			WMWorkItem[] workItems = wfEngine.completeWorkItem(workItemId);
  	      	    for(int i=0;i<workItems.length;i++){
  	      	    	itemList.add(workItems[i]);
  	      	    }
  	      	    
			} catch (Exception e) {
				e.printStackTrace();
				throw new WorkflowTXRollbackException("环节提交出现错误！", e);
			}
			int size = itemList == null ? 0 : itemList.size();
			logger.info(MessagerContainer.getMessage("@2003", new String[] { workItemId, Integer.toString(size) }));

			workflowForm.setNextActivityWorkItems(itemList);
			isPerformed = true;

			// The activity record's completion date is taken from the engine's completed work item
			// rather than from the local clock.
			WMWorkItem workItem = this.getWorkItem(workItemId);
			assistantService.completeActivity(workItemId, workItem.getCompletedDate());

			assistantService.executeActivityListener(activityConfig, context,
					AbstractWorkflowIntercepter.EVENT_ACTIVITYEVENT, "activityInstanceAfterCompleted",
					currentActivityName);

			logger.info(MessagerContainer.getMessage("@9015", new String[] { actionForm.getClass().getName() }));
			actionForm.afterMoveToNextStage();

			// When this activity notifies others, every relation in which this instance is the
			// active side is processed.
			if (activityConfig.getWfaIfNotifyOther()) {
				List relationList = assistantService.getWorkflowRelationList("activeProcessId", workflowForm
						.getProcessInstanceID());
				if (relationList != null && relationList.size() > 0) {
					for (int j = 0; j < relationList.size(); j++) {
						WorkflowRelation relation = (WorkflowRelation) relationList.get(j);
						assistantService.getProcessInstance(relation.getPauseProcessId().toString());
						// A relation with a paused work item and no active work item yet is woken:
						// its pendings are set back to running and the paused instance is resumed.
						if (relation.getActiveWorkItemId() == null && relation.getPauseWorkItemId() != null) {
							try {
								// The HQL is assembled from the running-state constant and the
								// paused work item id, both numeric values, and runs as an update.
								String hql = "update PendingForm p set p.pendingState = "
										+ PendingForm.PENDING_STATE_RUNNING + " where p.workItemId="
										+ relation.getPauseWorkItemId();
								dao.executeSQLUpdate(hql, true);
								assistantService.resumeProcessInstance(relation.getPauseProcessId().toString());
								
							} catch (Exception e) {
								throw new WorkflowTXRollbackException("环节提交出现错误！", e);
							}
						}
						// Every relation then records this work item as its active side, so a
						// later submit finds the active id set and does not wake the paused
						// process again.
						relation.setActiveWorkItemId(new Integer(workItem.getId()));
						dao.saveOrUpdate(relation);
					}
					// The early return gives the same value as the end of the method and only
					// skips the rest of the completion branch.
					return isPerformed;
				}
			}

		}

		return isPerformed;
	}

	/**
	 * Decides whether a multi-person activity is finished. It returns true at once for other
	 * activities. A loadCompletionStrategy listener may supply the answer. Otherwise the working
	 * and completed counts are compared under the strategy: "All" and "Turn..." wait for everyone,
	 * "Any" finishes at once, and "Scale" needs a minimum percentage. Any other strategy text
	 * keeps the activity open.
	 */
	public boolean multiCompleteStrategy(IActionForm actionForm, BasicPersonInfo curPerson) {
		boolean canComplete = false;
		WorkFlowForm workflowform = actionForm.getWorkflowform();

		if (workflowform.getIsMultiple() != null && workflowform.getIsMultiple().equals("1")) {
			logger.info(MessagerContainer.getMessage("@2200", new String[] { workflowform.getCurrentActivityName() }));
			WFActivityConfig activityConfig = this.getActivityConfig(workflowform.getProcessDefinitionID(), workflowform
					.getCurrentActivityName());
			WorkflowLinkContext context = new WorkflowLinkContext(curPerson, actionForm);
			assistantService.executeActivityListener(activityConfig, context,
					AbstractWorkflowIntercepter.EVENT_ACTIVITYCOMPLETE, "loadCompletionStrategy", workflowform
							.getCurrentActivityName());
			// A strategy supplied by the listener overrides counting completely.
			if (context.getCompletionStrategy() != null) {
				canComplete = context.getCompletionStrategy().booleanValue();
				logger.info(MessagerContainer.getMessage("@2202", new String[] { new Boolean(canComplete).toString() }));
				return canComplete;
			}

			int count = workflowform.getWorkingPersonNum();
			int completedCount = workflowform.getCompletedPersonNum();
			String strategy = workflowform.getCompletionStrategy();

			// A working count of zero completes immediately, since no one is left to wait for.
			if (count == 0) {
				logger.info(MessagerContainer.getMessage("@2203"));
				canComplete = true;
			} else {
				logger.info(MessagerContainer.getMessage("@2204", new String[] { new Integer(count).toString() }));
				if (completedCount < count) {
					logger.info(MessagerContainer.getMessage("@2205", new String[] { strategy }));
					// strategy must be non-null for a multi-person activity that still has people
					// outstanding, because equals is called on it.
					if (strategy.equals("All")) {
						logger.info(MessagerContainer.getMessage("@2206", new String[] { new Integer(count).toString(),
								new Integer(completedCount).toString() }));
						canComplete = false;
					} else if (strategy.equals("Any")) {
						logger.info(MessagerContainer.getMessage("@2207"));
						canComplete = true;
					} else if (strategy.startsWith("Turn")) {
						logger.info(MessagerContainer.getMessage("@2208", new String[] {
								new Integer(count).toString(), new Integer(completedCount).toString() }));
						canComplete = false;
					} else if (strategy.startsWith("Scale")) {
						// The percentage follows "Scale" plus one separator character: "Scale:60"
						// gives 60. With 2 of 3 done, 200/3 is 66, which is at least 60, so the
						// activity completes; with 1 of 3, 33 keeps it open. A non-numeric value
						// throws NumberFormatException.
						String strategyScale = strategy.substring("Scale".length() + 1);
						int scale = Integer.parseInt(strategyScale);
						int completedScale = (completedCount * 100) / count;
						if (completedScale < scale) {
							logger.info(MessagerContainer.getMessage("@2209", new String[] {
									new Integer(scale).toString() }));
							canComplete = false;
						} else {
							logger.info(MessagerContainer.getMessage("@2210", new String[] {
									new Integer(scale).toString() }));
							canComplete = true;
						}
					} else {
						logger.info(MessagerContainer.getMessage("@2211", new String[] { strategy }));
						canComplete = false;
					}
				} else if (completedCount == count) {
					// A completed count above the working count matches neither branch, so
					// canComplete stays false.
					logger.info(MessagerContainer.getMessage("@2212", new String[] {
							new Integer(completedCount).toString() }));
					canComplete = true;
				}
			}
		} else
			canComplete = true;

		return canComplete;
	}

	/**
	 * Closes the current person's pending, hands a "Turn" activity on to the next person in line,
	 * and completes the activity record when the engine finished the work item.
	 */
	private void completeActivityAndPending(IActionForm actionForm, String curPersonId, boolean isActivityCompleted) {
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		String currentWorkItemID = workflowForm.getCurrentWorkItemID();
		String strategy = workflowForm.getCompletionStrategy();

		// With no current work item or no person there is nothing to close, so the method returns
		// silently.
		if (currentWorkItemID == null || curPersonId == null)
			return;

		pendingService.completePending(currentWorkItemID, curPersonId);

		if (strategy != null && strategy.startsWith("Turn") && workflowForm.getCompletedPersonNum() < workflowForm.getWorkingPersonNum()) {
			// The names follow "Turn" plus one separator, and the next person is picked by the
			// completed count already raised in performActivity. With "Turn:u1,u2,u3" and 1 done,
			// u2's pending is activated.
			String turn = strategy.substring("Turn".length() + 1);
			String[] lognames = turn.split(",");
			String nextPerson = lognames[workflowForm.getCompletedPersonNum()];
			pendingService.activePending(currentWorkItemID, nextPerson);
		}

		if (isActivityCompleted)
			completeActivity(currentWorkItemID, curPersonId);
	}

	/**
	 * Marks the activity record complete with the engine's completion date. Every pending still
	 * running or in a delegation state loses its owner's write access and is invalidated. The
	 * previous activity's handler is notified when the activity extension asks for it.
	 */
	private void completeActivity(String currentWorkItemId, String userLogName) {
		logger.info(MessagerContainer.getMessage("@2004", new String[] { currentWorkItemId }));
		WMWorkItem workItem = this.getWorkItem(currentWorkItemId);
		assistantService.completeActivity(currentWorkItemId, workItem.getCompletedDate());
		String runningStates = PendingForm.PENDING_STATE_RUNNING + "," + PendingForm.PENDING_DELEGATION_OUT + ","
				+ PendingForm.PENDING_DELEGATION_IN;
		List pendingList = pendingService.getActivityPendingList(currentWorkItemId);
		for (int i = 0; i < pendingList.size(); i++) {
			PendingForm pending = (PendingForm) pendingList.get(i);
			// Both the state list and the pending state are wrapped in commas, so the match is on
			// whole entries and a state of 1 does not match an entry of 11.
			if (("," + runningStates + ",").indexOf("," + pending.getPendingState() + ",") >= 0)
				assistantService.setUserOperationRead(currentWorkItemId, pending.getOwnerID());
		}
		pendingService.updatePendingState(currentWorkItemId, null, runningStates,
						PendingForm.PENDING_STATE_INVALIDATE);

		ActivityExtInfoForm activityExt = (ActivityExtInfoForm)dao.load(ActivityExtInfoForm.class, currentWorkItemId);
		// Activities without an extension row send no notification.
		if(activityExt!=null && activityExt.isNotifySend()){
			messagerService.sendMessageToPreActivity(currentWorkItemId,userLogName);
		}
	}

	/**
	 * Without a user selection no post mode comes from the selection form, no activity extension
	 * or timer is created, and no notification flags are stored.
	 */
	private List createActivityAndPending(IActionForm actionForm, BasicPersonInfo sender)
			throws WorkflowTXRollbackException, WorkflowMessageException {
		return createActivityAndPending(actionForm, sender, null);
	}
	
	/**
	 * Creates an activity record for each next work item on the form, paired by index with the
	 * participant at the same position. Each activity gets either one shared post pending or one
	 * pending per listed person, with delegation, turn and waiting states applied as needed. It
	 * then stores the selection's end-of-process notification flags and points the instance at all
	 * new activities. Returns the created records, or an empty list when the form is null.
	 */
	private List createActivityAndPending(IActionForm actionForm, BasicPersonInfo sender, IUserSelectForm userSelectForm)
			throws WorkflowTXRollbackException, WorkflowMessageException {
		logger.info(MessagerContainer.getMessage("@2005"));
		List activityList = new ArrayList();
		if(actionForm == null)
			return activityList;
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		String processDefinitionID = workflowForm.getProcessDefinitionID();

		List workitemlist = workflowForm.getNextActivityWorkItems();
		List participants = workflowForm.getNextActivityParticipants();

		List idList = new ArrayList();

		boolean isPost = false;
		String defaultRemark = null;
		// Post mode is taken from a selection form in "post" mode; without one, a SEARCH_POST
		// person condition on the target activity named by curPathState switches it on.
		if (userSelectForm != null && userSelectForm.getMode().equals("post"))
			isPost = true;
		else {
			String selectedActivityName = workflowForm.getCurPathState();
			WFActivityConfig activityConfig = this.definitionService.getActivityConfigByName(workflowForm
					.getProcessDefinitionID(), selectedActivityName);
			if (activityConfig != null && activityConfig.getWfaPersonConditions() != null) {
				List list = new ArrayList(activityConfig.getWfaPersonConditions());
				for (int i = 0; i < list.size(); i++) {
					WFAPersonCondition conditionItem = (WFAPersonCondition) list.get(i);
					if ("SEARCH_POST".equals(conditionItem.getType())) {
						isPost = true;
						// When the previous activity was itself post-based, its "post:" remark is
						// reused so the new post pending keeps the same post.
						ActivityInfoForm preActivity = assistantService
								.getPreviousActivityForSendBack(workflowForm.getCurrentWorkItemID().toString());
						if (preActivity != null && preActivity.getRemark() != null
								&& preActivity.getRemark().startsWith("post:"))
							defaultRemark = preActivity.getRemark();
						break;
					}
				}
			}
		}
		
		for (int i = 0; i < workitemlist.size(); i++) {
			WMWorkItem workItem = (WMWorkItem) workitemlist.get(i);
			// participants must hold at least as many entries as there are work items, since both
			// lists are read by the same index.
			IParticipant participant = (IParticipant) participants.get(i);

			ActivityInfoForm activity = assistantService.createActivity(actionForm, workItem, participant, sender.getLogName());
			String remark = null;
			WFActivityConfig activityConfig = this.getActivityConfig(processDefinitionID, workItem.getName());
			// For an activity configured to pause, relations in which this instance is paused are
			// re-pointed at the new work item, but only those whose active process definition id
			// starts with the configured other-process value.
			if (activityConfig.getWfaIfPause()) {
				List relationList = assistantService.getWorkflowRelationList("pauseProcessId", workflowForm
						.getProcessInstanceID());
				if (relationList != null && relationList.size() > 0) {
					for (int j = 0; j < relationList.size(); j++) {
						WorkflowRelation relation = (WorkflowRelation) relationList.get(j);
						ProcessInstance pi = assistantService.getProcessInstance(relation.getActiveProcessId().toString());
						if (!pi.getProcessDefinitionId().startsWith(activityConfig.getWfaAOtherProcess()))
							continue;
						// If the active process has not progressed yet, the new activity is marked
						// as waiting; its pendings are held and the instance suspended further
						// down.
						if (relation.getActiveWorkItemId() == null) {							
							remark = "waiting";
						}
						relation.setPauseWorkItemId(new Integer(workItem.getId()));
						dao.saveOrUpdate(relation);
					}
				}
			}
			
			if (isPost) {// for assgin participants using post
				activity.setActivityType(ActivityInfoForm.TYPE_POST);
				// A post remark has the form "post:<department>:<name>:<id>", with ":waiting"
				// appended when needed. dropPostPending and loadUserRole split it on ":" and read
				// positions 1 to 3, so those values must not contain a colon.
				remark = defaultRemark != null ? defaultRemark : "post:" + participant.getUserDepartment() + ":"
						+ participant.getUserName() + ":" + participant.getUserId()
						+ (remark != null ? ":" + remark : "");
				activity.setRemark(remark);
				dao.saveOrUpdate(activity);
			}

			if(userSelectForm != null){
				// The activity extension from the selection form is keyed by the new activity's id
				// before it is saved.
				ActivityExtInfoForm activityExt = (ActivityExtInfoForm)userSelectForm.getActivityExt();
				if(activityExt != null){
					activityExt.setId(activity.getId());
					dao.saveOrUpdate(activityExt);
					// create timer for monitor activity
					if(timeEnable)
						timerService.createActivityTrigger(activityExt);
				}
			}
			
			activityList.add(activity);
			idList.add(activity.getId());
			
			// A post activity gets a single pending owned by the post participant, and the
			// per-person loop below is skipped.
			if(isPost){
				String openUrl = getOpenURL(actionForm, workflowForm, sender);
				PendingForm pending = pendingService.createPending(openUrl,
						participant.getUserId(), participant.getUserName(),
						participant.getUserDepartment(), workItem.getId(), workflowForm.getPendingTitle(), sender.getName(),
						actionForm.getId(), processDefinitionID);
				pendingService.createUserOperation(pending.getId(), activity.getId(),
						participant.getUserId(), participant.getUserName());
				
				pending.setRemark(remark);
				dao.saveOrUpdate(pending);
				
				continue;
			}		
			
			// Ids, names and departments are split separately and matched by position, so each
			// list must have one entry per person in the same order; all three must be non-empty
			// or the activity is rolled back.
			String[] toOwnIDs = null;
			if (participant != null && participant.getUserId() != null && !participant.getUserId().equals(""))
				toOwnIDs = participant.getUserId().split(",");
			
			String[] toOwnCNs = null;
			if (participant != null && participant.getUserName() != null && !participant.getUserName().equals(""))
				toOwnCNs = participant.getUserName().split(",");
			
			String[] toDepartments = null; 		
			if (participant != null && participant.getUserDepartment() != null && !participant.getUserDepartment().equals(""))
				toDepartments = participant.getUserDepartment().split(",");
			
			if (toOwnIDs == null || toOwnCNs == null || toDepartments == null)
				throw new WorkflowTXRollbackException("There is no participants at activity " + workflowForm.getCurPathState());			
			
			loadPendingTitle(actionForm);
			/** create Pending Info in external systems */
			for (int j = 0; j < toOwnIDs.length; j++) {
		  		String pendingState = PendingForm.PENDING_STATE_CC+","+PendingForm.PENDING_STATE_RUNNING;
				// Before the new pending is created, any copy or running pending the same person
				// still holds on the source work item is invalidated.
				pendingService.invalidatePending(workflowForm.getCurrentWorkItemID(), toOwnIDs[j], pendingState);
		  		String openUrl = getOpenURL(actionForm, workflowForm, sender);
				PendingForm pending = pendingService.createPending(openUrl,
						toOwnIDs[j], toOwnCNs[j], toDepartments[j], workItem.getId(), workflowForm.getPendingTitle(), sender.getName(),
						actionForm.getId(), processDefinitionID);
				pendingService.createUserOperation(pending.getId(), activity.getId(),
						toOwnIDs[j], toOwnCNs[j]);
				
				// If the owner has delegated this process, an agent pending is created next to the
				// owner's.
				PendingForm agentPending = delegatePending(pending);
				// In turn mode everyone after the first recipient waits: with "u1,u2,u3", u2 and
				// u3 start waiting, and delegated pairs use the delegation waiting states.
				// completeActivityAndPending later activates them one by one.
				if(workflowForm.getRemark()!=null && workflowForm.getRemark().startsWith("Turn") && j>0){
					if(agentPending == null)
						pending.setPendingState(PendingForm.PENDING_STATE_WAITTING);
					else{
						pending.setPendingState(PendingForm.PENDING_DELEGATION_OUT_WAITTING);
						agentPending.setPendingState(PendingForm.PENDING_DELEGATION_IN_WAITTING);
					}
				}
				
				// A waiting remark holds the pending and suspends the engine instance until the
				// related process notifies it.
				if(remark != null && remark.indexOf("waiting")>=0){
					pending.setPendingState(PendingForm.PENDING_STATE_WAITTING);	
					assistantService.suspendProcessInstance(activity.getProcessInstanceId().toString());
				}
			}
		}

		/** 选人时选定的流程结束通知方式(endProcess按此发送) */
		if (userSelectForm != null && userSelectForm.getProcessInstanceExt() != null) {
			// The notification flags chosen with the participants are stored on the instance
			// extension, where endProcess reads them.
			ProcessInstanceExtForm processInstanceExt = (ProcessInstanceExtForm) dao.load(ProcessInstanceExtForm.class,
					workflowForm.getProcessInstanceID());
			if (processInstanceExt != null) {
				processInstanceExt.setNotifyAll(userSelectForm.getProcessInstanceExt().isNotifyAll());
				processInstanceExt.setNotifyInit(userSelectForm.getProcessInstanceExt().isNotifyInit());
				dao.saveOrUpdate(processInstanceExt);
			}
		}

		// The instance's current work item pointer becomes the ids of all activities created here,
		// converted by ConversionService.listToString.
		assistantService.setProcessCurrentWorkItemId(workflowForm.getProcessInstanceID(), ConversionService
				.listToString(idList));

		return activityList;
	}

	/**
	 * Finds the URL used to open a task, in order of precedence: the business form's own URL for
	 * the sender and current activity, then the form name of the target activity named by
	 * curPathState, then the process form name. The result may still be null or empty.
	 */
	public String getOpenURL(IActionForm actionForm, WorkFlowForm workflowForm, BasicPersonInfo sender) {
		String openUrl = actionForm.getOpenUrl(sender.getLogName(),workflowForm.getCurrentActivityName());
		String processDefinitionID = workflowForm.getProcessDefinitionID();
		if (openUrl == null) {
			String currentActivityName = workflowForm.getCurPathState();
			WFActivityConfig activityConfig = this.getActivityConfig(processDefinitionID, currentActivityName);
			if (activityConfig != null)
				openUrl = activityConfig.getWfaFormName();
			if (openUrl == null || openUrl.equals("")) {
				WFProcessConfig processConfig = getProcessConfig(processDefinitionID);
				if (processConfig != null)
					openUrl = processConfig.getWfpFormName();
			}
		}
		return openUrl;
	}

	/**
	 * If the pending's owner has delegated this process definition, creates a matching pending for
	 * the agent and returns it; otherwise returns null. The agent pending has the same URL,
	 * business object and process, a title prefixed with "__delegation:", and its own user
	 * operation. The owner's pending becomes delegated-out and the agent's delegated-in.
	 */
	private PendingForm delegatePending(PendingForm pending) {
		Map agentMap = new HashMap();
		boolean flag = delegationService.isInDelegation(pending.getProcessDefinitionId(), pending.getOwnerID(), agentMap);
		if(!flag)
			return null;

		ActivityInfoForm activity = (ActivityInfoForm)dao.load(ActivityInfoForm.class, pending.getWorkItemId());
		// isInDelegation fills agentMap; the agent's login name and department id are read back
		// under these keys.
		String agentLogName = (String)agentMap.get("agent_logname");
		Integer agentDepartmentId = (Integer)agentMap.get("agent_department");
		PersonValueObject personVO = organizationService.getPerson(agentLogName, agentDepartmentId);
		String agentCNName = personVO.getCnName();
		String agentDepartmentName = personVO.getDepartmentName();
		Integer operationId = pending.getBusinessObjectId();
		String processDefinitionId = pending.getProcessDefinitionId();
		String title = "__delegation:"+pending.getTitle();
		PendingForm agentPending = pendingService.createPending(pending.getParameter(), agentLogName, 
					agentCNName, agentDepartmentName, activity.getId().toString(), 
					title, pending.getSenderCN(), operationId, processDefinitionId);
		pendingService.createUserOperation(agentPending.getId(), activity.getId(), agentLogName, agentCNName);
		
		pending.setPendingState(PendingForm.PENDING_DELEGATION_OUT);
		agentPending.setPendingState(PendingForm.PENDING_DELEGATION_IN);
		
		return agentPending;
	}
	
	/**
	 * Fills the workflow title from the business form only when it is null or empty, so a title
	 * already set, such as a prefixed one, is kept.
	 */
	private void loadPendingTitle(IActionForm actionForm) {
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		if ((workflowForm.getPendingTitle() == null) || workflowForm.getPendingTitle().equals("")) {
			String title = actionForm.getPendingTitle();
			workflowForm.setPendingTitle(title);
		}
	}

	/**
	 * 装载自动流转环节的执行人员和执行环节
	 * 
	 * @param actionForm
	 * @throws WorkflowTXRollbackException
	 * @throws WorkflowMessageException
	 */
	private void loadAutoNextActivityParticipants(IActionForm actionForm)
			throws WorkflowTXRollbackException, WorkflowMessageException {
		// Fills in participants and the route for an automatic move. Person ids come from the
		// business form's nextPersonIDs, or else from the activity's configured automatic
		// participants. Entries with blank ids are skipped, and names and missing departments are
		// looked up. The next activity comes from the business form or the configured automatic
		// next activity and is stored in curPathState by its configured name. When no participants
		// are found it logs an error and leaves the form's participants unchanged.
		logger.info(MessagerContainer.getMessage("@2100"));

		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		String currentWorkItemId = workflowForm.getCurrentWorkItemID();
		// The configuration is that of the activity being submitted, read through its engine work
		// item.
		WFActivityConfig activityConfig = this.getActivityConfig(currentWorkItemId);

		// get activity participants from business object
		List autoParticipants = null;
		String pStr = actionForm.getNextPersonIDs();
		if(pStr!=null && !pStr.equals("")){
			autoParticipants = new ArrayList();
			String[] persons = pStr.split(",");
			for(int i=0;i<persons.length;i++){
				ParticipantImpl p = new ParticipantImpl();
				p.setUserId(persons[i]);
				autoParticipants.add(p);
			}
		}
		if (autoParticipants == null || autoParticipants.size() == 0) {
			autoParticipants = activityConfig.getWfaAutoNextParticipants();
		}
		if (autoParticipants == null || autoParticipants.size() == 0) {
			logger.error(MessagerContainer.getMessage("@2102"));
			return;
		}

		List participants = new ArrayList();
		String names = "";
		for (int i = 0; i < autoParticipants.size(); i++) {
			IParticipant participant = (IParticipant) autoParticipants.get(i);
			if (participant.getUserId() == null || participant.getUserId().length() == 0)
				continue;
			// Each kept id must resolve to at least one person; the first match supplies the
			// display name and, if needed, the department.
			PersonValueObject personVO = (PersonValueObject) organizationService.getPerson(participant.getUserId())
					.get(0);
			participant.setUserName(personVO.getCnName());
			if (participant.getUserDepartment() == null || participant.getUserDepartment().length() == 0)
				participant.setUserDepartment(personVO.getDepartmentName());
			names += "," + participant.getUserName();
			participants.add(participant);
		}
		workflowForm.setNextActivityParticipants(participants);

		/**
		 * next activity from the business object, otherwise from the auto
		 * route configuration
		 */
		String nextActivity = actionForm.getNextActivity();
		if(nextActivity==null || nextActivity.equals(""))
			nextActivity = activityConfig.getWfaAutoNextActivity();
		// An activity name with no configuration leaves curPathState unchanged and only logs a
		// message.
		if (nextActivity != null) {
			WFActivityConfig nextAc = this.getActivityConfig(workflowForm.getProcessDefinitionID(), nextActivity);
			if (nextAc != null)
				workflowForm.setCurPathState(nextAc.getWfaName());
			else
				logger.info(MessagerContainer.getMessage("@2103", null));
		}

		// names is built with a leading comma that this strips; it needs at least one kept
		// participant, because substring(1) of an empty string throws.
		names = names.substring(1);
		logger.info(MessagerContainer.getMessage("@2101", new String[] { names }));
	}

	/**
	 * Thin wrappers over the pending service; the handler map is passed through unchanged.
	 */
	public List getPendings(PendingCriterion criterion, Map handlers) throws BizException {
		return pendingService.getPendings(criterion, handlers);
	}

	public List getPendings(Pagination pagination, PendingCriterion criterion, Map handlers) throws Exception {
		return pendingService.getPendings(pagination, criterion, handlers);
	}
	
	/**
	 * Lets the sender take back a task they passed on; returns null on success or a refusal
	 * message. It refuses when the activity is missing or has no previous activity, when the
	 * previous activity is multi-person, or, unless forced, when a pending was already opened.
	 * Otherwise it routes the engine back to the previous activity and recreates an activity and
	 * pending for the previous handler. The current activity is marked as called back, and the
	 * people it was sent to are notified when the call was forced.
	 */
	public String callBackPending(IActionForm actionform, BasicPersonInfo curPerson, boolean isForced) throws WorkflowTXRollbackException, WorkflowMessageException{
		logger.info("取回已经发送的任务。");
		WorkFlowForm workflowForm = actionform.getWorkflowform();
		String workItemId = workflowForm.getCurrentWorkItemID();
    	ActivityInfoForm currentActivity = (ActivityInfoForm)this.getDao().load(ActivityInfoForm.class, new Integer(workItemId));
    	
    	if(currentActivity == null)
    		return "当前环节为null，无法收回！";
    	
    	List pendingList = pendingService.getActivityPendingList(workItemId);
    	// Without force, any opened pending blocks the call-back, because someone may already be
    	// working on it.
    	if(!isForced){
    		for(int i=0;i<pendingList.size();i++){
    			PendingForm pending = (PendingForm)pendingList.get(i);
    			if(pending.getOpenState().intValue() > 0)
    				return "待办任务已经被打开，无法收回！";
    		}
    	}

    	Integer preWorkItemId = currentActivity.getParentActivityId();
    	if(preWorkItemId == null)
    		return "当前环节没有前一环节，无法收回！";
    	
    	ActivityInfoForm preActivity = (ActivityInfoForm)dao.load(ActivityInfoForm.class, preWorkItemId);
    	if(isMultiMode(preActivity))
    		return "当前为多人环节，无法收回！";
    	
    	// curPerson must hold a finished pending on the previous activity; its title and owner
    	// become those of the recreated task.
    	PendingForm prePending = pendingService.getDonePending(preWorkItemId.toString(), curPerson.getLogName());
    	workflowForm.setCurPathState(preActivity.getActivityName());
		workflowForm.setNextPath("CallBack");
    	workflowForm.setPendingTitle(prePending.getTitle());
		workflowForm.setCurrentWorkItemID(currentActivity.getId().toString());
		workflowForm.setCurrentActivityName(currentActivity.getActivityDefId());
		workflowForm.setProcessInstanceID(currentActivity.getProcessInstanceId().toString());
		workflowForm.setAuthorID(currentActivity.getAuthorID());
		workflowForm.setProcessDefinitionID(currentActivity.getProcessDefinitionId());
		
		List preParticipants = new ArrayList();
		preParticipants.add(assistantService.getParticipant(prePending.getOwnerID(), prePending.getOwnerCN(), prePending.getOwnerDeptName()));
		workflowForm.setNextActivityParticipants(preParticipants);
		
		/**开始流转*/
		String currentActivityName = workflowForm.getCurrentActivityName();
		String curPathState = workflowForm.getCurPathState();
		logger.info(MessagerContainer.getMessage("@2002", new String[] { currentActivityName, curPathState }));
		logger.info(MessagerContainer.getMessage("@2201", new String[] { currentActivityName }));

		List itemList = new ArrayList();
		try{   			
			// Engine errors while calling the work item back are rethrown as a rollback exception.
			WMWorkItem[] workItems = wfEngine.callBackWorkItem(workItemId);
			for(int i=0;i<workItems.length;i++){
				itemList.add(workItems[i]);
			}   	      	    
		} catch (WMWorkflowException e) {
			throw new WorkflowTXRollbackException("收回出现错误！", e);
		}
		
		int size = itemList == null ? 0 : itemList.size();
		logger.info(MessagerContainer.getMessage("@2003", new String[] { workItemId, Integer.toString(size) }));
		workflowForm.setNextActivityWorkItems(itemList);
		
		WMWorkItem workItem = this.getWorkItem(workItemId);
		assistantService.completeActivity(workItemId, workItem.getCompletedDate());
		
		String[] participants = currentActivity.getParticipantId().split(",");
		for(int i=0;i<participants.length;i++){
			String logname = participants[i];
			List list = pendingService.getProcessPendingList(currentActivity.getProcessInstanceId().toString(),logname);
			// When a participant has more than one pending in the instance, the one at index 1 is
			// marked completed.
			if(list.size()>1){
				PendingForm p = (PendingForm)list.get(1);
				p.setPendingState(PendingForm.PENDING_STATE_COMPLETED);
			}
		}
		
		/**收回后修改当前环节的数据*/
		currentActivity.setCompletedPersonNum(currentActivity.getParticipantCount());
		currentActivity.setActivityState(ActivityInfoForm.STATE_PROCESS_CALLBACK);
		currentActivity.setCompletedDate(new Date());
		
		/**产生新的环节、待办*/
		createActivityAndPending(actionform, curPerson);
		
		// All pendings of the called-back work item are completed after the new task exists.
		pendingService.completePending(workItemId);
		
		/**为被收回去的人发送提醒*/
		if(isForced)
			this.messagerService.sendMessageAfterCallback(workItemId);
		
		return null;
	}
	
	/**
	 * Returns the task to the previous activity's handlers; returns null on success or a refusal
	 * message. It refuses when the previous activity is multi-person or has no pendings. Otherwise
	 * it routes the engine back, creates one participant per returned work item from that
	 * activity's record, resets the fork's completed count when inside a concurrent block, and
	 * closes the current pendings. It then marks both activities as sent back and recreates the
	 * task.
	 */
	public String sendBackPending(IActionForm actionform, BasicPersonInfo curPerson) throws WorkflowTXRollbackException, WorkflowMessageException{
		logger.info("将任务退回给发送人。");
		
		WorkFlowForm workflowForm = actionform.getWorkflowform();
		String workItemId = workflowForm.getCurrentWorkItemID();
    	ActivityInfoForm currentActivity = (ActivityInfoForm)this.getDao().load(ActivityInfoForm.class, new Integer(workItemId));
    	
    	// The previous activity is the one the assistant service chooses for sending back, which
    	// need not be the direct parent used by call-back.
    	ActivityInfoForm preActivity = assistantService.getPreviousActivityForSendBack(currentActivity.getId().toString());
    	if(isMultiMode(preActivity))
    		return "不能退回至多人环节！";
    	
    	List prePendingList = pendingService.getActivityPendingList(preActivity.getId().toString());
    	if(prePendingList==null || prePendingList.size()==0)
    		return "前一环节没有处理人，无法退回！";
    	
    	workflowForm.setCurPathState(preActivity.getActivityName());
    	workflowForm.setCurrentWorkItemID(currentActivity.getId().toString());
		workflowForm.setCurrentActivityName(currentActivity.getActivityName());
		workflowForm.setProcessInstanceID(currentActivity.getProcessInstanceId().toString());
		workflowForm.setAuthorID(currentActivity.getAuthorID());
		workflowForm.setProcessDefinitionID(currentActivity.getProcessDefinitionId());
		
		/**开始流转*/
		String currentActivityName = workflowForm.getCurrentActivityName();
		String processInstanceId = workflowForm.getProcessInstanceID();
		String curPathState = workflowForm.getCurPathState();
		logger.info(MessagerContainer.getMessage("@2002", new String[] { currentActivityName, curPathState }));
		logger.info(MessagerContainer.getMessage("@2201", new String[] { currentActivityName }));

		List itemList = new ArrayList();
		try{   			
			WMWorkItem[] workItems = wfEngine.callBackWorkItem(workItemId);
			for(int i=0;i<workItems.length;i++){
				itemList.add(workItems[i]);
			}   	      	    
		} catch (WMWorkflowException e) {
			throw new WorkflowTXRollbackException("退回出现错误！", e);
		}
		
		int size = itemList == null ? 0 : itemList.size();
		logger.info(MessagerContainer.getMessage("@2003", new String[] { workItemId, Integer.toString(size) }));
		workflowForm.setNextActivityWorkItems(itemList);
		
		WMWorkItem workItem = this.getWorkItem(workItemId);
		assistantService.completeActivity(workItemId, workItem.getCompletedDate());
		
		List preParticipants = new ArrayList();
		for(int i=0;i<itemList.size();i++){
			WMWorkItem wi = (WMWorkItem)itemList.get(i);
			// Participants for each returned work item come from the activity record the assistant
			// service finds for that name in this instance; the title always comes from the first
			// pending of the previous activity.
			ActivityInfoForm ai = (ActivityInfoForm)dao.load(ActivityInfoForm.class, assistantService.getWorkItemId(processInstanceId, wi.getName()));
			
			PendingForm prePending = (PendingForm)prePendingList.get(0);
			workflowForm.setPendingTitle(prePending.getTitle());
		
			preParticipants.add(assistantService.getParticipant(ai.getParticipantId(), ai.getParticipantCN(), ai.getParticipantDept()));
		}
		
		WFActivityConfig activityConfig = definitionService.getActivityConfigByName(currentActivity.getProcessDefinitionId(),
				currentActivity.getActivityName());		
				
		// A send-back inside a concurrent block resets the fork activity's completed count to 0,
		// so the block's completion count starts over.
		String forkActivityName = activityConfig.getForkActivityName();
		if(forkActivityName != null){
			String forkWorkItemId = assistantService.getWorkItemId(processInstanceId, forkActivityName);
			assistantService.updateActicityCompletedPersonNumber(forkWorkItemId, 0);
		}
		workflowForm.setNextActivityParticipants(preParticipants);
		
		pendingService.completePending(workItemId);
		
		/**退回后修改当前环节的数据*/
		currentActivity.setCompletedPersonNum(currentActivity.getParticipantCount());
		// The previous activity is marked as send-back history and the current one as sent back.
		currentActivity.setActivityState(ActivityInfoForm.STATE_PROCESS_SENDBACK);
		currentActivity.setCompletedDate(new Date());
		preActivity.setActivityState(ActivityInfoForm.STATE_PROCESS_SENDBACK_HISTORY);
		
		/**产生新的环节、待办*/
		this.createActivityAndPending(actionform, curPerson);
		
		return null;
	}
	
	/**
	 * Hands the current person's task to the people selected on the form. The caller's pending is
	 * closed and made read-only. The activity's participant list is updated, and each target
	 * without an open pending on this work item gets a new one. A null form or person, or an empty
	 * selection, raises WorkflowMessageException.
	 */
	public void deliverPending(IActionForm actionForm, BasicPersonInfo currentPerson) throws WorkflowTXRollbackException, WorkflowMessageException {
		if(actionForm==null || currentPerson ==null)
			throw new WorkflowMessageException("业务对象为空,或者没有当前执行人,无法进行转发！");
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		if(workflowForm.getOwnPersonIDs()==null || workflowForm.getOwnPersonIDs().equals(""))
			throw new WorkflowMessageException("没有指定转发人员，无法进行转发！");

		String currentWorkItemId = workflowForm.getCurrentWorkItemID();
		
		pendingService.invalidatePending(currentWorkItemId, currentPerson.getLogName());
		assistantService.setUserOperationRead(currentWorkItemId, currentPerson.getLogName());
		pendingService.completePending(currentWorkItemId, currentPerson.getLogName());
		
		// Ids, names and departments are split separately and matched by position, so all three
		// must be present with the same number of entries.
		String[] toOwnIDs = workflowForm.getOwnPersonIDs().split(",");
		String[] toOwnCNs = workflowForm.getOwnPersonCNs().split(",");
		String[] toDepartments = workflowForm.getOwnDepartments().split(",");
		String title = workflowForm.getPendingTitle(); 
		ActivityInfoForm activity = (ActivityInfoForm)this.dao.load(ActivityInfoForm.class, currentWorkItemId);
		// A one-person activity simply receives the selected people in place of its participant.
		if(activity.getParticipantCount().intValue()==1){
			activity.setParticipantId(workflowForm.getOwnPersonIDs());
			activity.setParticipantCN(workflowForm.getOwnPersonCNs());
		}else if(activity.getParticipantCount().intValue()>1){
			// In a multi-person activity only the caller's entry is replaced. With "u1,u2,u3",
			// caller u2 and targets "u4,u5", the result is "u1,u4,u5,u3"; the surrounding commas
			// ensure only a whole entry is matched.
			String lognames = ","+activity.getParticipantId()+",";
			String cnnames = ","+activity.getParticipantCN()+",";
			lognames = lognames.replace(","+currentPerson.getLogName()+",", ","+workflowForm.getOwnPersonIDs()+",");
			cnnames = cnnames.replace(","+currentPerson.getName()+",", ","+workflowForm.getOwnPersonCNs()+",");
			lognames = lognames.substring(1, lognames.length()-1);
			cnnames = cnnames.substring(1, cnnames.length()-1);
			activity.setParticipantId(lognames);
			activity.setParticipantCN(cnnames);
		}
		
  		for (int i = 0; i < toOwnIDs.length; i++) {
  			// Targets who already hold an undone pending on this work item are skipped, so
  			// delivering twice creates no duplicate tasks.
  			PendingForm p = pendingService.getUndoPending(currentWorkItemId, toOwnIDs[i]);
  			if(p==null){
		  		String openUrl = getOpenURL(actionForm, workflowForm, currentPerson);
		  		PendingForm pending = pendingService.createPending(openUrl, toOwnIDs[i], 
						toOwnCNs[i], toDepartments[i],
						currentWorkItemId, title, currentPerson.getName(), actionForm.getId(),workflowForm.getProcessDefinitionID());
				pendingService.createUserOperation(pending.getId(), activity.getId(), toOwnIDs[i], toOwnCNs[i]);		
  			}

		}
  		logger.info("成功将任务转发给了"+workflowForm.getOwnPersonIDs());
  	}
	
	/**
	 * Adds the selected people to a multi-person activity while it is running; returns null on
	 * success or a refusal message. One-person activities and turn strategies are refused.
	 * Participant lists and the count grow by the number added; with a count of 2 and "u3,u4", the
	 * count becomes 4. Every target receives a new pending without a check for existing ones.
	 */
	public String clonePending(IActionForm actionForm, BasicPersonInfo currentPerson) throws WorkflowTXRollbackException, WorkflowMessageException {
		if(actionForm==null || currentPerson ==null)
			throw new WorkflowMessageException("业务对象为空,或者没有当前执行人，无法执行当前操作！");
		WorkFlowForm workflowForm = actionForm.getWorkflowform();
		if(workflowForm.getOwnPersonIDs()==null || workflowForm.getOwnPersonIDs().equals(""))
			throw new WorkflowMessageException("没有指定目标人员，无法执行当前操作！");
		
		String currentWorkItemId = workflowForm.getCurrentWorkItemID();
		ActivityInfoForm activity = (ActivityInfoForm)this.dao.load(ActivityInfoForm.class, currentWorkItemId);
		WFActivityConfig activityConfig = getActivityConfig(currentWorkItemId);
		if(activityConfig.getWfaIsMulti()==null || activityConfig.getWfaIsMulti().equals("0"))
			return "当前环节是单人环节，不能在环节内增加处理人！";
		else if(activity.getRemark()!=null && activity.getRemark().length()>0){
			String strategy = activity.getRemark().substring("multiCompleteStrategy@".length());
			logger.info("当前环节["+activity.getActivityDefId()+"]是多人环节，执行策略是："+strategy);
			if(strategy.startsWith("Turn"))
				return "当前多人环节的执行策略不允许再添加其他人员！";
		}
		
		String[] toOwnIDs = workflowForm.getOwnPersonIDs().split(",");
		String[] toOwnCNs = workflowForm.getOwnPersonCNs().split(",");
		String[] toDepartments = workflowForm.getOwnDepartments().split(",");
		String title = workflowForm.getPendingTitle(); 

		activity.setParticipantId(activity.getParticipantId()+","+workflowForm.getOwnPersonIDs());
		activity.setParticipantCN(activity.getParticipantCN()+","+workflowForm.getOwnPersonCNs());
		activity.setParticipantCount(new Integer(activity.getParticipantCount().intValue() + toOwnIDs.length));

		String openUrl = getOpenURL(actionForm, workflowForm, currentPerson);

		for (int i = 0; i < toOwnIDs.length; i++) {
			PendingForm pending = pendingService.createPending(openUrl, toOwnIDs[i], 
					toOwnCNs[i], toDepartments[i],
					currentWorkItemId, title, currentPerson.getName(), actionForm.getId(),workflowForm.getProcessDefinitionID());
			pendingService.createUserOperation(pending.getId(), activity.getId(), toOwnIDs[i], toOwnCNs[i]);
		}
		return null;
	}
  	
	/**
	 * Sends read-only copies of the current task to the first next participant's comma-separated
	 * people. Each copy gets a pending in carbon-copy state with a prefixed title and a user
	 * operation with carbon-copy access. With no participants selected the method does nothing.
	 */
	public void carbonCopyPending(IActionForm actionform, BasicPersonInfo curPerson) throws WorkflowTXRollbackException, WorkflowMessageException{
		
		WorkFlowForm workflowform = actionform.getWorkflowform();
		
		List participants = workflowform.getNextActivityParticipants();
		if(participants == null || participants.size() == 0) return;
		IParticipant participant = (IParticipant)workflowform.getNextActivityParticipants().get(0);
		String[] toOwnIDs = participant.getUserId().split(",");
  		String[] toOwnCNs = participant.getUserName().split(",");
  		String[] toOwnDeptNames = participant.getUserDepartment().split(",");
		
  		String currentWorkItemId = workflowform.getCurrentWorkItemID();
  		ActivityInfoForm activity = (ActivityInfoForm)this.dao.load(ActivityInfoForm.class, currentWorkItemId);
  		// The title comes from the work item's existing pending rather than from the form, and the
  		// copy keeps the activity's business object and process definition.
  		String pendingTitle = this.pendingService.getPendingTitle(currentWorkItemId);
		pendingTitle = "抄送:"+pendingTitle;
		String openUrl = getOpenURL(actionform, workflowform, curPerson);
  		for(int i=0;i<toOwnIDs.length;i++){
			PendingForm pending = pendingService.createPending(openUrl, toOwnIDs[i], toOwnCNs[i], toOwnDeptNames[i], 
					currentWorkItemId, pendingTitle, curPerson.getName(), activity.getBusinessObjectId(), activity.getProcessDefinitionId());
			pending.setPendingState(PendingForm.PENDING_STATE_CC);
			UseroperateForm userOperation = pendingService.createUserOperation(pending.getId(), activity.getId(), toOwnIDs[i], toOwnCNs[i]);
			userOperation.setPopedom(UseroperateForm.POPEDOM_CARBONCOPY);
  		}
	}
  	
  	/**
  	 * Lets the caller claim the post pending of the current work item; returns null when claimed
  	 * or a message when there is no pending, no post pending, or someone already holds it. The
  	 * first pending whose remark starts with "post:" is the post task.
  	 */
  	public String drawPostPending(IActionForm actionform, BasicPersonInfo curPerson)
			throws WorkflowTXRollbackException, WorkflowMessageException {
		WorkFlowForm workflowform = actionform.getWorkflowform();
		String workItemId = workflowform.getCurrentWorkItemID();
		List pendingList = pendingService.getActivityPendingList(workItemId);
		if (pendingList == null || pendingList.size() == 0)
			return "当前环节[" + workItemId + "]无待办任务";
		else {
			int index = -1;
			for (int i = 0; i < pendingList.size(); i++) {
				PendingForm pending = (PendingForm) pendingList.get(i);
				if (pending.getRemark() != null && pending.getRemark().startsWith("post:")) {
					index = i;
					break;
				}
			}
			if (index < 0)
				return "当前环节[" + workItemId + "]无岗位待办";
			else {
				PendingForm postPending = (PendingForm) pendingList.get(index);
				if (postPending.getOpenState().equals(PendingForm.PENDING_OPENSTATE_OPENED))
					return "当前岗位待办已经被 " + postPending.getOwnerCN() + " 领取";
				else {
					logger.info(curPerson.getLogName() + "领取岗位任务");
					// Claiming marks the pending opened and makes the caller its owner; the
					// original post owner stays recoverable from the remark.
					postPending.setOpenState(PendingForm.PENDING_OPENSTATE_OPENED);
					postPending.setOwnerID(curPerson.getLogName());
					postPending.setOwnerCN(curPerson.getName());
					postPending.setOwnerDeptName(curPerson.getCurrentDepartmentName());
					dao.saveOrUpdate(postPending);
				}
			}
		}
		return null;
	}
  	
  	/**
  	 * Releases a post pending claimed by the caller; returns null on success or a message when
  	 * nothing is claimed or another person holds it.
  	 */
  	public String dropPostPending(IActionForm actionform, BasicPersonInfo curPerson)
			throws WorkflowTXRollbackException, WorkflowMessageException {
		WorkFlowForm workflowform = actionform.getWorkflowform();
		String workItemId = workflowform.getCurrentWorkItemID();
		List pendingList = pendingService.getActivityPendingList(workItemId);
		if (pendingList == null || pendingList.size() == 0)
			return "当前环节[" + workItemId + "]无待办任务";
		else {
			int index = -1;
			for (int i = 0; i < pendingList.size(); i++) {
				PendingForm pending = (PendingForm) pendingList.get(i);
				if (pending.getRemark() != null && pending.getRemark().startsWith("post:")) {
					index = i;
					break;
				}
			}
			if (index < 0)
				return "当前环节[" + workItemId + "]无岗位待办";
			else {
				PendingForm postPending = (PendingForm) pendingList.get(index);
				if (postPending.getOpenState().equals(PendingForm.PENDING_OPENSTATE_UNOPENED))
					return "当前岗位待办无人领取";
				else if (!postPending.getOwnerID().equals(curPerson.getLogName()))
					return curPerson.getLogName() + "不是当前岗位任务的处理人";
				else {
					logger.info(curPerson.getLogName() + "放弃已领取的岗位任务");
					String remark = postPending.getRemark();
					// The remark "post:<department>:<name>:<id>" splits into positions 1 to 3,
					// which restore the original post owner's department, name and id.
					String[] strs = remark.split(":");

					postPending.setOpenState(PendingForm.PENDING_OPENSTATE_UNOPENED);
					postPending.setOwnerID(strs[3]);
					postPending.setOwnerCN(strs[2]);
					postPending.setOwnerDeptName(strs[1]);
					dao.saveOrUpdate(postPending);
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds a new, unsaved business form positioned at the process's first activity, or at the
	 * named activity when one is given, and checks that curPerson may start the process. With
	 * multi-version definitions the latest definition id is used instead of the one passed.
	 * Missing configurations or a failed permission check raise WorkflowTXRollbackException.
	 */
	public IActionForm loadNewForm(BasicPersonInfo curPerson, String processDefinitionId, String activityName, Class pojoClass)
			throws WorkflowTXRollbackException, WorkflowMessageException {
		logger.info(MessagerContainer.getMessage("@0000", new String[] { processDefinitionId }));

		if(ServerConfig.getMultiVersionType())
			processDefinitionId = definitionService.getLatestProcessDefinitionID(processDefinitionId);
		
		WFProcessConfig processConfig = getProcessConfig(processDefinitionId);
		if (processConfig == null)
			throw new WorkflowTXRollbackException(MessagerContainer.getMessage("@0001",
					new String[] { processDefinitionId }));

		WFActivityConfig activityConfig;
		if(StringUtils.isEmpty(activityName))
			activityConfig = definitionService.getFirstActivityConfig(processDefinitionId, false);
		else
			activityConfig = definitionService.getActivityConfig(processDefinitionId, activityName);
		if (activityConfig == null)
			throw new WorkflowTXRollbackException(MessagerContainer.getMessage("@0002",
					new String[] { processDefinitionId }));

		/** check for the right to start process */
		if (processConfig.getWfpPopedom() != null && processConfig.getWfpPopedom().length() > 0){
			// The permission is a comma-separated list of authorities, and belonging to any one of
			// them is enough: with "a,b", membership in b grants the start.
			String[] popedoms = processConfig.getWfpPopedom().split(",");
			boolean hasRight = false;
			for(int i=0;i<popedoms.length;i++){
				String popedom = popedoms[i];
				if (isPersonInAuthority(processConfig.getWfpId(), popedom, curPerson.getLogName(), curPerson)) {
					hasRight = true;
					break;
				}
			}			
			if(!hasRight)
				throw new WorkflowTXRollbackException(MessagerContainer.getMessage("@0003", new String[] {
						curPerson.getName(), processDefinitionId }));
		}

		// With no id, loadDBPojo returns a new instance or the interceptor's object; the process
		// configuration must name a business class, since a null form fails on the next line.
		IActionForm pojo = loadDBPojo(processConfig, null, null);
		pojo.setOperationKey(processConfig.getWfpId());
		logger.info(MessagerContainer.getMessage("@9010", new String[] { pojo.getClass().getName() }));
		pojo.beforeOpen();

		WorkFlowForm workflowForm = pojo.getWorkflowform();
		workflowForm.setCurrentActivityName(activityConfig.getWfaName());
		workflowForm.setActivityType(activityConfig.getWfaIsMulti());
		workflowForm.setActivityState("0");
		workflowForm.setProcessDefinitionID(processDefinitionId);
		workflowForm.setAuthorID(curPerson.getLogName());
		workflowForm.setAuthorCN(curPerson.getName());
		
		// curPathState is set only for a named start activity; for the first activity the engine's
		// default route applies.
		if(StringUtils.isNotEmpty(activityName))
			workflowForm.setCurPathState(activityConfig.getWfaName());

		/**
		 * load own form: controls
		 */
		loadOwnForm(pojo, processConfig, activityConfig, curPerson, null);

		if(activityConfig.getWfaFormName()!=null && activityConfig.getWfaFormName().length()>0)
			pojo.setRedirectURL(activityConfig.getWfaFormName());
		else
			pojo.setRedirectURL(processConfig.getWfpFormName());
		pojo.getOwnform().setOwnCN(curPerson.getName());
		pojo.getOwnform().setOwnid(curPerson.getLogName());

		logger.info(MessagerContainer.getMessage("@9011", new String[] { pojo.getClass().getName() }));
		pojo.afterOpen();

		return pojo;
	}

	/**
	 * Opens the business form for an existing work item. If that activity is no longer in
	 * processing, the instance's current activity is opened instead when one exists. The workflow
	 * fields are filled from the activity record and its configuration, and field access is
	 * applied for curPerson, whose pending is then marked opened. A form of a finished instance
	 * shows a finished label and no owner name.
	 */
	public IActionForm loadWorkForm(BasicPersonInfo curPerson, String workitemId, String activityDefId,
			Class pojoClass) throws WorkflowTXRollbackException, WorkflowMessageException {
		if (workitemId == null)
			throw new WorkflowMessageException("WorkItem is null.");
		
		/**
		 * load activity
		 */
		ActivityInfoForm activityInfo = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workitemId);
		if (activityInfo == null)
			throw new WorkflowMessageException("没有ActiveInfoForm!");
		
		// Opening a stale task switches workitemId itself, so every later lookup uses the live
		// activity.
		if (!activityInfo.getActivityState().equals(ActivityInfoForm.STATE_INPROCESSING)){
			ActivityInfoForm activity = assistantService.getProcessCurrentActivity(activityInfo.getProcessInstanceId().toString());
			if(activity!=null){
				activityInfo = activity;				
				workitemId = activityInfo.getId().toString();
			}
		}

		/**
		 * obtain workflow descriptive extended attributes
		 */
		WFProcessConfig wfProcess = getProcessConfig(activityInfo.getProcessDefinitionId());
		if (wfProcess == null)
			throw new WorkflowMessageException("找不到相应的流程定义扩展属性！");

		/**
		 * obtain activity descriptive extended attributes
		 */
		WFActivityConfig activityConfig;
		// An explicit activity definition id takes precedence; otherwise the configuration comes
		// from the engine work item.
		if(activityDefId!=null && !activityDefId.equals(""))
			activityConfig = getActivityConfig(activityInfo.getProcessDefinitionId(), activityDefId);
		else
			activityConfig = getActivityConfig(workitemId);
		if (activityConfig == null)
			throw new WorkflowMessageException("找不到相应的活动定义扩展属性！");

		// load POJO from business persistent object and initialize it.
		IActionForm pojo = loadDBPojo(wfProcess, activityInfo.getBusinessObjectId(),activityInfo.getNodeUUID());
		pojo.beforeOpen();
		WorkFlowForm workFlowForm = pojo.getWorkflowform();

		/* set work form data */
		workFlowForm.setCurrentWorkItemID(workitemId);
		workFlowForm.setProcessDefinitionID(wfProcess.getWfpId());
		workFlowForm.setProcessInstanceID(activityInfo.getProcessInstanceId().toString());
		workFlowForm.setProcessInstanceName(wfProcess.getWfpTitle());

		workFlowForm.setCurrentActivityName(activityConfig.getWfaName());
		workFlowForm.setFromActivityName(activityInfo.getFromActivityName());
		workFlowForm.setActivityType(activityInfo.getActivityType() != null ? activityInfo.getActivityType()
				.toString() : "");
		workFlowForm.setActivityState(activityInfo.getActivityState().toString());

		workFlowForm.setWorkingPersonNum(activityInfo.getParticipantCount() != null ? activityInfo
				.getParticipantCount().intValue() : 0);
		workFlowForm.setCompletedPersonNum(activityInfo.getCompletedPersonNum() != null ? activityInfo
				.getCompletedPersonNum().intValue() : 0);
		workFlowForm.setAuthorID(activityInfo.getAuthorID());		
		 workFlowForm.setAutomationMode(activityConfig.getWfaAutomationMode());
		 workFlowForm.setIfDriveOther(String.valueOf(activityConfig.getWfaIfDriveOther()));
		 workFlowForm.setIfPause(String.valueOf(activityConfig.getWfaIfPause()));
		 workFlowForm.setAutoNextActivity(activityConfig.getWfaAutoNextActivity());
		 workFlowForm.setIsMultiple(activityConfig.getWfaIsMulti());
		 workFlowForm.setPendingTitle(pendingService.getPendingTitle(workitemId));
		 workFlowForm.setRemark(activityInfo.getRemark());
		 
		 // For multi-person activities a strategy stored in the remark overrides the configured
		 // one: "multiCompleteStrategy@Scale:50" gives "Scale:50".
		 if(activityConfig.getWfaIsMulti()!=null && activityConfig.getWfaIsMulti().equals("1")){
			 String remark = activityInfo.getRemark();
			 if(remark!=null && remark.startsWith("multiCompleteStrategy@")){
				 String strategy = remark.substring("multiCompleteStrategy@".length());
				 workFlowForm.setCompletionStrategy(strategy);
			 }else
				 workFlowForm.setCompletionStrategy(activityConfig.getWfaCompletionStrategy());
		 }
		 
		if(activityConfig.getWfaFormName()!=null && !activityConfig.getWfaFormName().equals(""))
			pojo.setRedirectURL(activityConfig.getWfaFormName());
		else
			pojo.setRedirectURL(wfProcess.getWfpFormName());

		pojo.getOwnform().setOwnid(activityInfo.getParticipantId());
		pojo.getOwnform().setOwnCN(activityInfo.getParticipantCN());
		pojo.getOwnform().setCurrentDepartment(activityInfo.getParticipantDept());

		// fromUserName is "1" when curPerson sent this task and "0" otherwise.
		if (activityInfo.getSenderID() != null && activityInfo.getSenderID().equals(curPerson.getLogName()))
			workFlowForm.setFromUserName("1");
		else
			workFlowForm.setFromUserName("0");
		
		loadOwnForm(pojo, wfProcess, activityConfig, curPerson, workitemId);
		// The pending is marked opened only after loadOwnForm, which throws when curPerson has no
		// role, so a refused open leaves the pending unopened.
		pendingService.openPending(workitemId, curPerson.getLogName());
		
		if(assistantService.isProcessInstanceFinished(activityInfo.getProcessInstanceId().toString())){
			workFlowForm.setCurrentActivityName("办理完毕");
			pojo.getOwnform().setOwnCN("");
		}
		
		return pojo;
	}
	
	/**
	 * Gets the business object for a process: the configured interceptor is asked first, then a
	 * new instance is created when id is null, or the object is loaded through Hibernate by id.
	 * Returns null when the configuration names no class; any exception is rethrown as a rollback
	 * exception.
	 */
	private IActionForm loadDBPojo(WFProcessConfig processConfig, Object id, Object uid) throws WorkflowTXRollbackException {
		Class pojoClass = processConfig.getPojoClass();
		if(pojoClass == null) return null;
		
		try{
			IActionForm pojo = null;			
			if(processConfig.getWorkflowIntercepterInstance()!=null)
				pojo = (IActionForm)processConfig.getWorkflowIntercepterInstance().loadDBPojo(pojoClass, id, uid);
			if(pojo == null)
				if(id==null)
					pojo = (IActionForm) pojoClass.newInstance();
				else
					pojo = (IActionForm) dao.getHibernateTemplate().get(pojoClass, (Serializable)id);
			
			return pojo;
		}catch (Exception e) {
			throw new WorkflowTXRollbackException("不能加载业务对象.");
		}		
	}

	/**
	 * Applies field-level access to the form. Every control of the activity whose role appears in
	 * the user's role list adds its read fields, write fields and commands. If none matched, the
	 * "DEFAULT" activity of the process supplies controls for the administrator role, when the
	 * user holds it, and for "DEFAULT". If still nothing matched, the open is refused with a
	 * rollback exception.
	 */
	private void loadOwnForm(IActionForm pojo, WFProcessConfig processConfig, WFActivityConfig activityConfig,
			BasicPersonInfo curPerson, String curWorkItemId) throws WorkflowTXRollbackException {
		
		OwnForm ownform = pojo.getOwnform();
		ownform.setFieldControled(true);
		if (ownform.getReadFields() == null)
			ownform.setReadFields(new HashSet());
		if (ownform.getWriteFields() == null)
			ownform.setWriteFields(new HashSet());
		if (ownform.getOperations() == null)
			ownform.setOperations(new ArrayList());

		List roleList = loadUserRole(pojo, curPerson, processConfig, activityConfig, curWorkItemId);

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
		// The fallback controls are read in order and reading stops at the first control without a
		// role.
		if (!isRoleFound) {
			WFActivityConfig defaultActiv = this.getActivityConfig(processConfig.getWfpId(), "DEFAULT");
			if (defaultActiv != null) {
				controlList = defaultActiv.getWfaFormControlCollection();
				for (int i = 0; i < controlList.size(); i++) {
					WFAFormControl cont = (WFAFormControl) controlList.get(i);
					if (cont.getWfaFormRole() == null)
						break;
					if (roleList.contains("管理员") && cont.getWfaFormRole().equals("管理员")) {
						isRoleFound = true;
						setControlFields(cont, ownform);
					} else if (cont.getWfaFormRole().equalsIgnoreCase("DEFAULT")) {
						isRoleFound = true;
						setControlFields(cont, ownform);
					}
				}
			}
		}

		if (!isRoleFound)
			throw new WorkflowTXRollbackException("没有权限查看当前表单");
	}

	/**
	 * Works out the user's form roles for a work item. With no work item the user is simply the
	 * author. Otherwise an activity listener may add roles or end the evaluation early. Current
	 * handlers, post claimants and post members, earlier handlers, process administrators, and
	 * viewers of virtual activities or finished instances each get their role. A set removes
	 * duplicates before the list is returned.
	 */
	private List loadUserRole(IActionForm pojo, BasicPersonInfo curPerson, WFProcessConfig processConfig,
			WFActivityConfig activityConfig, String workItemId) throws WorkflowTXRollbackException {
		List roleList = new ArrayList();
		Set roleSet = new HashSet();
		if (workItemId == null) {
			roleList.add(WFAFormControl.AUTHOR);
			return roleList;
		}
		String currentActivityName = pojo.getWorkflowform().getCurrentActivityName();

		/*execute loadRole activity listener */
		WorkflowLinkContext context = new WorkflowLinkContext(curPerson, pojo);
		context.setDao(dao);
		assistantService.executeActivityListener(activityConfig, context, AbstractWorkflowIntercepter.EVENT_ACTIVITYAUTH,
				"loadActorRoles", currentActivityName);
		List list = context.getActorRoles();
		if (list != null)
			roleSet.addAll(list);
		// A listener that stops evaluation keeps only the roles it supplied.
		if (!context.toBeContinue()) {
			roleList.addAll(roleSet);
			return roleList;
		}

		//get user roles at this activity
		boolean isCurrent = false;
		List userList = assistantService.getUserOperationForms(workItemId);
		ActivityInfoForm activity = (ActivityInfoForm)dao.load(ActivityInfoForm.class, workItemId);
		if (userList != null && userList.size() > 0) {
			for (int i = 0; i < userList.size(); i++) {
				UseroperateForm userForm = (UseroperateForm) userList.get(i);
				// For a person activity the user is current only with write access; the start
				// activity adds the author role as well.
				if(activity.getActivityType().equals(ActivityInfoForm.TYPE_PERSON)){
					if (userForm.getPopedom().equals(UseroperateForm.POPEDOM_WRITE)
							&& userForm.getPersonID().equals(curPerson.getLogName())) {
						isCurrent = true;
						if (assistantService.isStartActivity(workItemId))
							roleSet.add(WFAFormControl.AUTHOR);
						roleSet.add(WFAFormControl.CURRENTAUTHOR);
						break;
					}
				}else if(activity.getActivityType().equals(ActivityInfoForm.TYPE_POST)){
					PendingForm postPending = (PendingForm)dao.load(PendingForm.class, userForm.getPendingId());
					if(postPending.getOpenState().equals(PendingForm.PENDING_OPENSTATE_OPENED)){
						if(curPerson.getLogName().equals(postPending.getOwnerID())){
							roleSet.add(WFAFormControl.POST_ACTOR);
						}else{
							// Position 3 of the "post:<department>:<name>:<id>" remark is the post
							// id stored when the pending was created, which still identifies the
							// post after someone claims it.
							String postInString = postPending.getRemark().split(":")[3];
							if(assistantService.isInPost(curPerson, postInString))
								roleSet.add(WFAFormControl.POST_USER);
						}
					}else if(assistantService.isInPost(curPerson, postPending.getOwnerID()))
						roleSet.add(WFAFormControl.POST_USER);
				}
			}
		}
		if (!isCurrent) {
			if (assistantService.isHandlingPerson(curPerson.getLogName(), pojo.getWorkflowform()
					.getProcessInstanceID()))
				roleSet.add(WFAFormControl.PASSAUTHOR);
		}

		if (isPersonInAuthority(processConfig.getWfpId(), processConfig.getWfpAdmin(), pojo.getWorkflowform().getAuthorID(),
				curPerson))
			roleSet.add(WFAFormControl.MANAGER);

		// indexOf must be above 0, so an id with "_VIRTUAL_" after its first character counts but
		// one starting with it does not.
		if (activityConfig.getWfaId().indexOf("_VIRTUAL_") > 0)
			roleSet.add(WFAFormControl.DEFAULT);

		if (assistantService.isProcessInstanceFinished(pojo.getWorkflowform().getProcessInstanceID()))
			roleSet.add(WFAFormControl.DEFAULT);

		roleList.addAll(roleSet);
		return roleList;
	}

	/**
	 * Merges one control's read fields, write fields and commands into the form, so several
	 * matching controls add up rather than replace each other.
	 */
	private void setControlFields(WFAFormControl cont, OwnForm ownform) {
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

	/**
	 * True when the person record for curPerson's login and current department is among the people
	 * the authority resolves to for this process and initiator; an empty result is false. The
	 * match uses the person records' equals.
	 */
	private boolean isPersonInAuthority(String processDefinitionId, String authorityid, String initiatorLogname,
			BasicPersonInfo currentPerson) {
		List list = assistantService.getPersonByAuthority(authorityid, processDefinitionId, initiatorLogname, currentPerson.getLogName());
		if (list.size() == 0)
			return false;
		PersonValueObject personVO = organizationService.getPerson(currentPerson.getLogName(), currentPerson
				.getCurrentDepartment().getName());
		return list.contains(personVO);
	}

	/**
	 * Lists the names of target activities reached by outgoing transitions marked as fork
	 * transitions; returns null when the process definition cannot be loaded.
	 */
	public List getForkActivities(String workItemId){
		WMWorkItem workItem = getWorkItem(workItemId);
		
		WorkflowProcess workflow;
		try {
			workflow = wfEngine.getWorkflowProcess(workItem.getProcessDefinitionId(), false);
		} catch (Exception e) {
			return null;
		}
		Activity activity = workflow.getActivityById(workItem.getActivityDefinitionId());
		Map transitions = activity.getEfferentTransitions();
		Object[] keys = transitions.keySet().toArray();
		List list = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			Object key = keys[i];
			Transition transition = (Transition) transitions.get(key);
			WFAShowConditions conditions = (WFAShowConditions) transition.getExtendedAttributes().getDaldetecExtension();
			if (conditions != null && conditions.getIsForkTransition())
				list.add(transition.getToActivity().getName());
		}
		return list;
	}
	
	/**
	 * Lists the definition ids of the work item's next activities that are concurrent branches
	 * still in processing; each next activity must have a remark, since equals is called on it.
	 */
	public List getRunningForkActivities(String workItemId){
		List list = assistantService.getNextActivityList(workItemId);

		List names = new ArrayList();
		for(int i=0;i<list.size();i++){
			ActivityInfoForm activity = (ActivityInfoForm)list.get(i);
			if(activity.getRemark().equals("activity in concurrent block") 
					&& activity.getActivityState().equals(ActivityInfoForm.STATE_INPROCESSING))
				names.add(activity.getActivityDefId());
		}
		return names;
	}

	/**
	 * Builds the list of activities the user may send to next. The scheduler mode offers the
	 * allowed returns of the scheduling activity. Otherwise outgoing transitions pass through
	 * their show conditions, then return and return-to-author options are added. An empty result
	 * becomes a single "-1" item; otherwise a default choice is ensured and the list is sorted
	 * around it.
	 */
	public List getFollowingActivities(IUserSelectForm additionInfo, WMWorkItem workItem, boolean isScheduler) throws Exception {
		List activities = new ArrayList();
		if(workItem == null)
			return activities;

		WorkflowProcess workflow = wfEngine.getWorkflowProcess(workItem.getProcessDefinitionId(), false);
		Map activityMap = new HashMap();
		Set allActivities = new HashSet(); //record all route activities
		// In scheduler mode only the scheduling activity's return list is offered; the current
		// activity's own transitions are ignored.
		if (isScheduler) {
			loadSchedulerActivity(additionInfo, workflow, workItem, activityMap, allActivities);
		}else{
			Activity activity = workflow.getActivityById(workItem.getActivityDefinitionId());

			/* load right and default data from wfa config monitor */
			loadNextActivity(additionInfo, workItem, activityMap, allActivities, activity);

			WFActivityConfig wfaExtConfig = (WFActivityConfig) activity.getExtendedAttributes().getDaldetecExtension();
			if (wfaExtConfig != null) {
				ActivityInfoForm currentActivityInfo = (ActivityInfoForm) this.getDao().load(ActivityInfoForm.class, workItem.getId());
				loadBackActivity(wfaExtConfig, currentActivityInfo, allActivities, activityMap, additionInfo);
				loadStartActivity(wfaExtConfig, currentActivityInfo, allActivities, activityMap, additionInfo);
			}
		}

		if (activityMap.size() == 0) {
			activities.add(new SelectItem("-1", "无后续环节"));
		} else {
			activities.addAll(activityMap.values());

			/* set default activity (current activity) as choosed activity */
			if(additionInfo.getChangeActivity()==null){
				// HashMap iteration order is unspecified, so when nothing was chosen the fallback
				// choice is whichever item comes first.
				SelectItem selectItem = (SelectItem)activities.get(0);
				additionInfo.setChangeActivity((String)selectItem.getValue());
			}
			setDefaultActivity(workItem, additionInfo);
		}
		activityMap.clear();
		return assistantService.sortSelectedActivity(activities, additionInfo.getChangeActivity());
	}

	private void loadSchedulerActivity(IUserSelectForm additionInfo, WorkflowProcess workflow,
			WMWorkItem item, Map activityMap, Set allActivities) {
		// The scheduling activity is found by its display name; a process without it offers
		// nothing in this mode.
		Activity activity = workflow.getActivityByName("调度");
		if (activity == null)
			return;
		WFActivityConfig wfaExtConfig = getActivityConfig(workflow.getProcessDefinitionId(), activity.getId());
		if (wfaExtConfig == null)
			return;
		if(wfaExtConfig.getWfaAllowReturn() == null)
			return;

		String[] allowReturn = wfaExtConfig.getWfaAllowReturn().split(",");
		for(int i=0;i<allowReturn.length;i++){
			String returnStr = allowReturn[i];
			Activity ra = workflow.getActivityByName(returnStr);
			// The current activity is left out, so it cannot be chosen as its own return target.
			if (ra != null && !ra.getId().equals(item.getActivityDefinitionId()))
				activityMap.put(ra.getId(), new SelectItem(ra.getId(), ra.getName()));
		}
	}

	/**
	 * Adds each outgoing transition's target to the choices when it passes its conditions. A
	 * transition with no extension is shown unless it leads to a route activity, and one with no
	 * show conditions is shown. With conditions, the first one that passes shows it, and the
	 * default transition becomes the choice when none is set. A hidden target that was the current
	 * choice is cleared.
	 */
	private void loadNextActivity(IUserSelectForm additionInfo, WMWorkItem workItem,
			Map activityMap, Set allActivities, Activity activity) {
		Map transitions = activity.getEfferentTransitions();
		Object[] ids = transitions.keySet().toArray();
		for (int i = 0; i < ids.length; i++) {
			String transitionId = (String) ids[i];
			Transition transition = (Transition) transitions.get(transitionId);
			Activity act = transition.getToActivity();
			allActivities.add(act.getId());

			boolean hasright = true;
			WFAShowConditions con = (WFAShowConditions) transition.getExtendedAttributes().getDaldetecExtension();
			// A default transition sets the choice only when nothing is chosen yet, so the first
			// default found wins.
			if (con != null) {
				if(con.getIsDefaultTransition() && act.getId()!=null && additionInfo.getChangeActivity()==null)
					additionInfo.setChangeActivity(act.getId());
				if (con.getShowConditions() != null) {
					Iterator iter = con.getShowConditions().iterator();
					// Visibility starts false when conditions exist, so a transition whose
					// conditions are all SEARCH or RULE stays hidden.
					hasright = false;
					while (hasright == false && iter.hasNext()) {
						WFAShowCondition sc = (WFAShowCondition) iter.next();
					
						// && binds tighter than ||, so the test is simply "SEARCH or RULE"; those
						// types contribute nothing here.
						if(sc.getType()!=null && sc.getType().equals("SEARCH") || sc.getType()!=null && sc.getType().equals("RULE"))
							;
						else if(sc.getType()!=null && sc.getType().equals("SCRIPT")){
							String condition = sc.getCondition();
							String expression = TransitionScriptParser.getExpression(condition);

							try {
								// Each script condition reloads the work form, which also marks
								// the current person's pending as opened, and evaluates the
								// expression with that form bound as WFII_POJO.
								IActionForm actionForm = loadWorkForm(additionInfo.getCurrentPersonInfo(), workItem.getId(), null, additionInfo
										.getBizClass());
								try {
									actionForm.afterOpen();
								} catch (Exception e) {
									logger.error("pojo调用afterOpen方法时出错！");
								}
								Map map = new HashMap();
								map.put("WFII_POJO", actionForm);
								// A passing script sets this target as the choice when none
								// exists, and a failing one clears the choice if it pointed here;
								// an evaluation error counts as failing.
								hasright = ExpressionEval.getValue(expression, map);
								if (hasright && additionInfo.getChangeActivity() == null)
									additionInfo.setChangeActivity(act.getId());
								else if(!hasright && additionInfo.getChangeActivity()!=null && additionInfo.getChangeActivity().equals(act.getId()))
									additionInfo.setChangeActivity(null);
							} catch (Exception e) {
								hasright = false;
								logger.error("无法解析表达式：" + expression);
							}
						}else if(sc.getType()!=null && sc.getType().equals("LISTENER")){
							logger.info("Trasnition["+transition.getName()+"]配置的策略为：LISTENER");
							String className = sc.getCondition();
							logger.info("LISTENER："+className);
							try {
								// The named class must have a public no-argument constructor and
								// implement TransitionConditionListener; a load failure or any
								// error while asking it counts as failing.
								Class listenerClass = Class.forName(className);
								TransitionConditionListener listener = (TransitionConditionListener)listenerClass.newInstance();
								TransitionConditionEvent event = new TransitionConditionEvent();
								event.setCurrentPerson(additionInfo.getCurrentPersonInfo());
								event.setCurrentWorkItemId(workItem.getId());
								event.setProcessInstanceId(workItem.getProcessInstanceId());
								event.setSourceActivityName(transition.getFrom());
								event.setTargetActivityName(transition.getTo());
								IActionForm actionForm = loadWorkForm(additionInfo.getCurrentPersonInfo(), workItem.getId(), null, additionInfo
										.getBizClass());
								try {
									actionForm.afterOpen();
								} catch (Exception e) {
									logger.error("pojo调用afterOpen方法时出错！");
								}								
								event.setBizObject(actionForm);
								
								logger.info("执行Trasnition["+transition.getName()+"]配置的LISTENER["+className+"]");
								hasright = listener.hasAuthority(event);
								String word = hasright? "":"不";
								logger.info("结果为："+hasright+"。当前环节"+word+"可以向环节["+transition.getTo()+"]流转");
								
							} catch (ClassNotFoundException e) {
								hasright = false;
								logger.error("无法加载指定的监听类："+className);
							} catch (Exception e) {
								hasright = false;
								logger.error("执行监听类["+className+"]时有误："+e.getMessage());
							}
						}
					}
					if (!hasright && additionInfo.getChangeActivity() != null && additionInfo.getChangeActivity().equals(act.getId()))
						additionInfo.setChangeActivity(null);
				}
			} else if (act.getRoute() != null)
				hasright = false;

			if (hasright)
				activityMap.put(act.getId(), new SelectItem(act.getId(), act.getName()));
		}
	}

	/**
	 * Adds return options from the activity's allow-return list. The "1" token adds the previous
	 * handler's activity and records it as the previous activity. Any other token names an
	 * activity, which becomes a "return:" option replacing a plain entry for the same activity.
	 */
	private void loadBackActivity(WFActivityConfig activityConfig, ActivityInfoForm activityInfoForm,
			Set allActivities, Map activityMap, IUserSelectForm additionInfo) {
		if (activityConfig.getWfaAllowReturn() == null)
			return;

		String[] allowReturn = activityConfig.getWfaAllowReturn().split(",");
		for(int i=0;i<allowReturn.length;i++){
			String anAllowReturn = allowReturn[i];
			if (anAllowReturn.equals(ALLOW)) {
				ActivityInfoForm previousActivity = assistantService.getPreviousActivity(activityInfoForm.getId()
						.toString());
				String[] strs = assistantService.getActivityDefinitionIdAndName(previousActivity.getId().toString());
				SelectItem selectItem = new SelectItem(strs[0], "返回上一处理人");
				activityMap.put((String) selectItem.getValue(), selectItem);
				additionInfo.setPreActivity(strs[0]);
				additionInfo.setPreActivityCN(strs[1]);
			}else{
				String workItemId = assistantService.getWorkItemId(activityInfoForm.getProcessInstanceId().toString(),
						anAllowReturn);
				WMWorkItem workItem = this.getWorkItem(workItemId);
				if (workItem != null) {
					String label = "返回:" + anAllowReturn;
					// The option value has the form "return:<workItemId>:<activityDefinitionId>";
					// getUserTree later takes the text between the first and last colon, so
					// "return:42:actB" yields 42.
					String value = "return:" + workItem.getId() + ":"
							+ workItem.getActivityDefinitionId();
					if (activityMap.containsKey(workItem.getActivityDefinitionId()))
						activityMap.remove(workItem.getActivityDefinitionId());
					activityMap.put(value, new SelectItem(value, label));
				}
			}
		}
	}

	/**
	 * Adds a return-to-initiator option keyed by the first activity's definition id, but only when
	 * the configuration allows it and the current activity is not the first one.
	 */
	private void loadStartActivity(WFActivityConfig activityConfig, ActivityInfoForm activityInfoForm,
			Set allActivities, Map activityMap, IUserSelectForm additionInfo)
			throws Exception {
		if (!activityConfig.getWfaAllowReturnAuthor())
			return;

		if (activityInfoForm.getParentActivityId() == null)
			return;
		String workItemId = assistantService.getFirstActivityId(activityInfoForm.getProcessInstanceId().toString());

		WMWorkItem workItem = this.getWorkItem(workItemId);
		activityMap.put(workItem.getActivityDefinitionId(), new SelectItem(workItem.getActivityDefinitionId(),
				"返回拟稿人"));
		additionInfo.setFirstActivity(workItem.getActivityDefinitionId());
		additionInfo.setFirstActivityCN(workItem.getName());
	}
	
	/**
	 * If the current choice points back to the previous activity and that activity's state is
	 * below STATE_PROCESS_BACK, a before-send listener may supply a different default choice.
	 */
	private void setDefaultActivity(WMWorkItem workItem, IUserSelectForm additionInfo){
		logger.info("将环节["+workItem.getActivityDefinitionId()+"]设置为默认选择环节");
		ActivityInfoForm activityInfo = (ActivityInfoForm)this.getDao().load(ActivityInfoForm.class, workItem.getId());
		if(activityInfo.getParentActivityId()==null)
			return;
		ActivityInfoForm preActivityInfo = (ActivityInfoForm)this.getDao().load(ActivityInfoForm.class,activityInfo.getParentActivityId());
		String activityDefinitionId = assistantService.getActivityDefinitionId(preActivityInfo.getId().toString());
		if(additionInfo.getChangeActivity()!=null && additionInfo.getChangeActivity().equals(activityDefinitionId))
			if(preActivityInfo.getActivityState().intValue() < ActivityInfoForm.STATE_PROCESS_BACK.intValue()){
				WFActivityConfig activityConfig = getActivityConfig(workItem.getProcessDefinitionId(), workItem.getName());
				WorkflowLinkContext context = new WorkflowLinkContext(additionInfo.getCurrentPersonInfo());
				assistantService.executeActivityListener(activityConfig, context,
						AbstractWorkflowIntercepter.EVENT_ACTIVITYEVENT, "activityInstanceBeforeSend", workItem.getName());
				String defaultActivityId = context.getDefaultActivity();
				if(defaultActivityId!=null)
					additionInfo.setChangeActivity(defaultActivityId);
			}
	}

	/**
	 * Wraps either the whole organization, when no ids are given, or the listed users under a root
	 * with identifier "1".
	 */
	public IECTreeNodeForOrg getUserTree(String userIDs) {
		IECTreeNodeForOrg userTree = new OrganizationNode("root", "候选参与者", false);
		userTree.setIdentifier("1");
		if(userIDs==null || userIDs.equals(""))
			userTree.addChild(organizationService.getOrganizationTree());
		else
			userTree.addChild(organizationService.getUserTree(userIDs));
		return userTree;
	}
	
	public IECTreeNodeForOrg getThisDepartmentTree() {
		// The current user comes from the session attribute "EC_CURRUSER"; that user and its
		// current department must be present.
		BasicPersonInfo curPerson = (BasicPersonInfo) ContextHelper.getContext().getSessionAttibute("EC_CURRUSER");
		IECTreeNodeForOrg tree = new OrganizationNode("root", "候选参与者", false);
		tree.setIdentifier("1");
		tree.addChild(organizationService.getUserTree(organizationService.getDepartmentAllPersons(curPerson
				.getCurrentDepartment().getId())));
		return tree;
	}
	
	public IECTreeNodeForOrg getOrganizationTree() {
		IECTreeNodeForOrg tree = new OrganizationNode("root", "候选参与者", false);
		tree.setIdentifier("1");
		tree.addChild(organizationService.getOrganizationTree());
		return tree;
	}

	/**
	 * Builds the candidate tree for the activity chosen on the selection form. In order: no work
	 * item or choice gives the whole organization; the previous handler, a "return:" option, or
	 * return-to-initiator gives that activity's participants; a target with a SEARCH_POST
	 * condition gives a post tree and switches the form to post mode; anything else gives the
	 * evaluated candidates plus a default actor.
	 */
	public IECTreeNodeForOrg getUserTree(IUserSelectForm userSelectForm, String selectedActivity) throws RemoteException, WMWorkflowException {
		IECTreeNodeForOrg authTree = new OrganizationNode("root", "候选参与者", false);
		authTree.setIdentifier("1");
		String currentWorkItemId = userSelectForm.getCurrentWorkItemID();
		if (currentWorkItemId == null || currentWorkItemId.length() == 0 || selectedActivity == null) {
			authTree.addChild(organizationService.getOrganizationTree());
		} else if (userSelectForm.getPreActivity() != null && selectedActivity.equals(userSelectForm.getPreActivity())) {		
			String workItemId = assistantService.getPreviousActivity(currentWorkItemId).getId().toString();
			List list = assistantService.getActivityParticipants(workItemId);
			authTree.addChild(organizationService.getUserTree(list));
		} else if (selectedActivity.indexOf("return:") != -1) {
			// The work item id is the text between the first and last colon of the "return:"
			// value.
			String workItemId = selectedActivity.substring(selectedActivity.indexOf(":") + 1, selectedActivity
					.lastIndexOf(":"));
			List list = assistantService.getActivityParticipants(workItemId);
			authTree.addChild(organizationService.getUserTree(list));
		} else {		
			WFActivityConfig activityConfig = getActivityConfig(currentWorkItemId);
			if (activityConfig.getWfaAllowReturnAuthor() && userSelectForm.getFirstActivity() != null
					&& selectedActivity.equals(userSelectForm.getFirstActivity())) {
				String firstWorkItemId = assistantService.getFirstWorkItemId(currentWorkItemId);
				List list = assistantService.getActivityParticipants(firstWorkItemId);
				authTree.addChild(organizationService.getUserTree(list));
			} else {
				ActivityInfoForm activity =(ActivityInfoForm)dao.load(ActivityInfoForm.class, currentWorkItemId);
				String selectedActivityName = definitionService.getActivityNameByID(activity.getProcessDefinitionId(), selectedActivity);
				activityConfig = definitionService.getActivityConfigByName(activity.getProcessDefinitionId(), selectedActivityName);
				// The chosen value is a definition id, so it is translated to the activity name
				// used by the configuration lookup.
				if(activityConfig.getWfaPersonConditions()!=null){
					boolean isPost = false;
					List list = new ArrayList(activityConfig.getWfaPersonConditions());
					for(int i=0;i<list.size();i++){
						WFAPersonCondition conditionItem = (WFAPersonCondition)list.get(i);
						if(conditionItem.getType().equals("SEARCH_POST")) {
							isPost =true;
							break;
						}
					}
					
					if(isPost){
						List postIds = assistantService.getActivityParticipantPosts(currentWorkItemId,selectedActivityName, userSelectForm.getCurrentPersonInfo());
						authTree.addChild(organizationService.getPostTree(postIds));
						// "post" mode is what createActivityAndPending later reads to create a
						// single post pending.
						userSelectForm.setMode("post");
						return authTree;
					}
				}					
					
				List personList = assistantService.getActivityParticipants(currentWorkItemId,
						selectedActivityName, userSelectForm.getCurrentPersonInfo(),
						"INTERFACE,SCRIPT,SEARCH,SEARCH_POST");
				// No candidates leave the root without children here, whereas the private overload
				// falls back to the whole organization.
				if(personList == null || personList.size() == 0)
					return authTree;
				authTree.addChild(organizationService.getUserTree(personList));
				setDefaultActor(currentWorkItemId, userSelectForm);
			}
		}
		return authTree;
	}	

	/**
	 * Builds the delivery candidate tree for a work item and removes people who already hold a
	 * running pending on it; removal works on the root's first child, which may be the
	 * whole-organization fallback.
	 */
	public IECTreeNodeForOrg getUserTree(String currentWorkItemId, BasicPersonInfo currentPerson) throws Exception {
		WMWorkItem workItem = this.getWorkItem(currentWorkItemId);
		String activityName = workItem.getName();
		IECTreeNodeForOrg tree = getUserTree(currentWorkItemId, activityName, currentPerson, "SEARCH_DELIVER");
		List pendingList = pendingService.getActivityPendingList(currentWorkItemId);
		for (int i = 0; i < pendingList.size(); i++) {
			PendingForm pending = (PendingForm) pendingList.get(i);
			if (pending.getPendingState().equals(PendingForm.PENDING_STATE_RUNNING))
				organizationService.removePersonFromTree((IECTreeNodeForOrg) tree.getChildren().get(0), pending.getOwnerID(), pending.getOwnerDeptName());
		}
		return tree;
	}

	public IECTreeNodeForOrg getUserTree(String currentWorkItemId, BasicPersonInfo currentPerson, String selectedActivityName) throws Exception {
		return getUserTree(currentWorkItemId, selectedActivityName, currentPerson, "INTERFACE,SCRIPT,SEARCH,SEARCH_POST");
	}

	/**
	 * Evaluates the activity's person conditions of the given types and wraps the resulting
	 * people; when none resolve, the whole organization is offered instead.
	 */
	private IECTreeNodeForOrg getUserTree(String currentWorkItemId, String selectedActivityName,
			BasicPersonInfo currentPerson, String type) throws RemoteException, WMWorkflowException {
		IECTreeNodeForOrg userTree = new
			OrganizationNode("root", "候选参与者", false);
		userTree.setIdentifier("1");

		List personList = assistantService.getActivityParticipants(currentWorkItemId, selectedActivityName,
				currentPerson, type);
		if (personList.size() == 0) {
			logger.info("无法通过<APersonCondition>的配置获取人员，所以默认取全体组织和人员。");
			userTree.addChild(organizationService.getOrganizationTree());
			return userTree;
		}
		userTree.addChild(organizationService.getUserTree(personList));
		return userTree;
	}
	
	/**
	 * Asks the activity's listeners for default actors, keyed by the activity's display name, and
	 * stores the answer on the selection form, even when it is null.
	 */
	private void setDefaultActor(String workItemId, IUserSelectForm userSelectForm){
		String activityName = assistantService.getActivityCNName(workItemId);
		WFActivityConfig activityConfig = getActivityConfig(workItemId);
		WorkflowLinkContext context = new WorkflowLinkContext(userSelectForm.getCurrentPersonInfo());
		assistantService.executeActivityListener(activityConfig, context,
				AbstractWorkflowIntercepter.EVENT_ACTIVITYPERSON, "loadDefaultActors", activityName);
		userSelectForm.setDefaultActor(context.getDefaultActor());
	}

	public WFProcessConfig getProcessConfig(String processDefinitionId) {
		return definitionService.getProcessConfig(processDefinitionId);
	}

	/**
	 * Resolves the configuration through the engine work item; the id must name an existing work
	 * item, since getWorkItem returns null otherwise.
	 */
	private WFActivityConfig getActivityConfig(String workitemId) {
		return getActivityConfig(this.getWorkItem(workitemId));
	}

	private WFActivityConfig getActivityConfig(WMWorkItem workitem) {
		String workflowid = workitem.getProcessDefinitionId();
		String activityid = workitem.getActivityDefinitionId();
		return this.getActivityConfig(workflowid, activityid);
	}

	public WFActivityConfig getActivityConfig(String processDefinitionId, String activityName) {
		return definitionService.getActivityConfig(processDefinitionId, activityName);
	}

	/**
	 * An activity is multi-person when its configuration's multi flag is "1"; the flag must be
	 * non-null.
	 */
	private boolean isMultiMode(ActivityInfoForm activity){
		String mode = getActivityConfig(activity.getProcessDefinitionId(), activity.getActivityDefId()).isWfaIsMulti();
		return mode.equals("1");
	}
	
	/**
	 * Returns null instead of throwing when the engine cannot provide the work item, logging the
	 * id; callers that dereference the result need an existing item.
	 */
	public WMWorkItem getWorkItem(String workitemid) {
		WMWorkItem workItem = null;
		try {
			workItem = wfEngine.getWorkItem(workitemid);
		} catch (Exception e) {
			logger.info("找不到Work Item [" + workitemid + "]");
		}
		return workItem;
	}

	public static WorkflowExtEngine getExtEngine() {
		return extEngine;
	}

	public DbHandleDao getEcdao() {
		return ecdao;
	}

	public void setEcdao(DbHandleDao ecdao) {
		this.ecdao = ecdao;
	}

	public DbHandleDao getDao() {
		return dao;
	}

	public void setDao(DbHandleDao dao) {
		this.dao = dao;
	}

	public WorkflowEngine getWfEngine() {
		return wfEngine;
	}

	public void setWfEngine(WorkflowEngine wfEngine) {
		this.wfEngine = wfEngine;
	}

	public DelegationService getDelegationService() {
		return delegationService;
	}

	public void setDelegationService(DelegationService delegationService) {
		this.delegationService = delegationService;
	}

	public com.daldetec.easycare.org.service.IOrganizationService getECOrganizationService() {
		return ECOrganizationService;
	}

	public void setECOrganizationService(
			com.daldetec.easycare.org.service.IOrganizationService organizationService) {
		ECOrganizationService = organizationService;
	}

	public ExtDefinitionService getDefinitionService() {
		return definitionService;
	}

	public IOrganizationService getOrganizationService() {
		return organizationService;
	}

	public ExtPendingService getPendingService() {
		return pendingService;
	}

	public MessagerService getMessagerService() {
		return messagerService;
	}
	
	public ExtWorkflowAssistantService getWorkflowAssistantService(){
		return assistantService;
	}

	/**
	 * clears the cached process definitions
	 */
	public void clear() {
		// Clears the static definition cache shared by all engine instances, so later lookups load
		// definitions again.
		WFDefinitions.clear();
	}
	
	public IWFEngine getWfDelegate() {		
		return wfDelegate;
	}

	public void setWfDelegate(IWFEngine wfDelegate) {
		this.wfDelegate = wfDelegate;
	}
	
	public WFProcessConfig getProcessDefinitionById(String processDefinitionId) {		
		return null;
	}
	
	public ActivityInfoForm getActivityInfoForm(String workItemId){
		// workItemId must be a decimal integer string, since it is wrapped in an Integer key.
		return (ActivityInfoForm)dao.load(ActivityInfoForm.class, new Integer(workItemId));
	}

	public boolean isTimeEnable() {
		return timeEnable;
	}

	public void setTimeEnable(boolean timeEnable) {
		// Read each time createActivityAndPending saves an activity extension, so changing it
		// affects only activities created afterwards.
		this.timeEnable = timeEnable;
	}
}
