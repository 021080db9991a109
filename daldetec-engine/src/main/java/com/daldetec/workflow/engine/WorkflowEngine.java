/*
 * Moves process instances through their XPDL graphs. Every public operation runs its Work inside
 * inTransaction, loads the process instance, activity instance or work item through StoreFactory,
 * changes states, and then calls route to continue. route picks transitions with
 * chooseTransitions, and arrive decides for each target whether to wait at an AND join, pass
 * through a Route or end activity, start a subprocess, or create a work item. New work items
 * gather in one shared list that becomes the return value. A finished subprocess resumes its
 * parent through completeProcessInstance, so routing can recurse across instances.
 */
package com.daldetec.workflow.engine;

import com.daldetec.engine.repository.metadata.RepositoryException;
import com.daldetec.engine.service.ServiceManager;
import com.daldetec.workflow.eval.ExpressionEval;
import com.daldetec.workflow.model.ActivityInstance;
import com.daldetec.workflow.model.AttributeInstance;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.workflow.service.persistence.StoreFactory;
import com.daldetec.workflow.service.persistence.hibernate.AttributeInstanceStoreImpl;
import com.daldetec.workflow.service.persistence.hibernate.HibernateSpringTools;
import com.daldetec.workflow.service.persistence.hibernate.ProcessInstanceStoreImpl;
import com.daldetec.workflow.wapi.WAPIHelper;
import com.daldetec.xpdl.model.activity.Activity;
import com.daldetec.xpdl.model.transition.Transition;
import com.daldetec.xpdl.model.workflow.DataField;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.wfmc.wapi.WMAttribute;
import org.wfmc.wapi.WMFilter;
import org.wfmc.wapi.WMWorkItem;
import org.wfmc.wapi.WMWorkflowException;

/**
 * 流程引擎：建立和启动流程实例，完成和收回事情(work item)，按XPDL转移条件流转。
 * 状态同WfMC编号：0未启动，2运行，4终止，5完成；等待中的AND聚合活动实例为0。
 * 流转时以流程实例的属性(名称->值)为变量计算转移条件；无条件或OTHERWISE的转移在没有条件成立时选取；
 * XOR分支取第一个成立的转移，AND分支取全部成立的转移；Route活动不产生事情，直接向后流转；
 * 没有后继转移的活动为结束活动，到达即完成流程实例；子流程活动启动子流程实例，子流程结束后父流程继续流转。
 */
public class WorkflowEngine {
	private static final Logger logger = Logger.getLogger(WorkflowEngine.class);

	private ServiceManager serviceManager;

	public ServiceManager getServiceManager() {
		// Falls back to the singleton only when nothing was set through setServiceManager.
		if (serviceManager == null)
			serviceManager = ServiceManager.getInstance();
		return serviceManager;
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public WorkflowProcess getWorkflowProcess(String processDefinitionId, boolean newVersion) throws WMWorkflowException {
		try {
			return getServiceManager().getProcessRepository().findWorkflowProcess(processDefinitionId, newVersion);
		} catch (RepositoryException e) {
			throw new WMWorkflowException(e);
		}
	}

	/**
	 * 建立流程实例(未启动)及其属性(流程的数据项，取初始值)
	 * @return {流程实例id, 流程定义id}
	 */
	public String[] createProcessInstance(final String processDefinitionId, final String name, final boolean newVersion)
			throws WMWorkflowException {
		// Any exception thrown inside the Work goes to inTransaction's rollback path, which also
		// covers the instance and attribute rows created so far.
		return (String[]) inTransaction(new Work() {
			public Object run() throws Exception {
				WorkflowProcess workflow = getWorkflowProcess(processDefinitionId, newVersion);
				if (workflow == null)
					throw new WMWorkflowException("流程定义[" + processDefinitionId + "]不存在.");
				// With no parent, the instance stays unstarted (state 0), and its attributes take
				// the data fields' initial values.
				ProcessInstance pi = createInstance(workflow, name, null, null);
				logger.debug("流程实例[" + pi.getId() + "]已建立: " + workflow.getId());
				return new String[] { pi.getProcessInstanceId(), workflow.getId() };
			}
		});
	}

	/**
	 * 启动流程实例：从名为start的活动流转
	 * @param user 首批事情的处理人，可为空
	 * @param curPathState 不为空时赋给属性curPathState
	 * @return 首批事情
	 */
	public WMWorkItem[] startProcess(final String processInstanceId, final String user, final String curPathState)
			throws WMWorkflowException {
		return (WMWorkItem[]) inTransaction(new Work() {
			public Object run() throws Exception {
				ProcessInstance pi = loadProcessInstance(processInstanceId);
				// Only state 0 may start; a running, suspended or finished instance is rejected.
				if (pi.getState() != 0)
					throw new WMWorkflowException("流程实例[" + processInstanceId + "]已启动.");
				if (curPathState != null)
					setAttribute(pi, "curPathState", curPathState);
				pi.setState(2);
				pi.setStartedDate(now());
				StoreFactory.getProcessInstance().updateEntity(pi);
				WorkflowProcess workflow = findWorkflow(pi);
				List items = new ArrayList();
				// start is found by name, not id. Routing from it passes no source instance, so
				// the first work items cannot be called back or sent back.
				route(pi, workflow, workflow.getActivityByName("start"), null, items);
				// The loop condition also tests user, so a null user leaves participant and
				// performer as createWorkItem set them.
				for (int i = 0; user != null && i < items.size(); i++) {
					WorkItem wi = (WorkItem) items.get(i);
					wi.setParticipant(user);
					wi.setPerformer(user);
					StoreFactory.getWorkItem().updateEntity(wi);
				}
				return toWMWorkItems(items);
			}
		});
	}

	/**
	 * 完成事情及其活动实例，并向后流转
	 * @return 流转产生的新事情(AND聚合等待中或流程结束时为空)
	 */
	public WMWorkItem[] completeWorkItem(final String workItemId) throws WMWorkflowException {
		return (WMWorkItem[]) inTransaction(new Work() {
			public Object run() throws Exception {
				WorkItem wi = loadWorkItem(workItemId);
				// State 4 (terminated) or 5 (completed) means the item has already ended.
				if (wi.getState() > 2)
					throw new WMWorkflowException("事情[" + workItemId + "]已经结束.");
				ActivityInstance ai = loadActivityInstance(wi.getActivityInstanceId());
				// Closed before routing, so this instance no longer counts as running when a
				// downstream AND join calls hasRunningActivity.
				close(wi, ai, 5);
				ProcessInstance pi = loadProcessInstance(wi.getProcessInstanceId());
				WorkflowProcess workflow = findWorkflow(pi);
				List items = new ArrayList();
				// Routing continues from the closed instance's activity, and that instance becomes
				// the source that later call-backs return to.
				route(pi, workflow, workflow.getActivityById(ai.getActivityDefinitionId()), ai, items);
				return toWMWorkItems(items);
			}
		});
	}

	/**
	 * 收回事情：事情及其活动实例终止，在其来源活动上建立新的活动实例和事情
	 * @return 新事情
	 */
	public WMWorkItem[] callBackWorkItem(final String workItemId) throws WMWorkflowException {
		return (WMWorkItem[]) inTransaction(new Work() {
			public Object run() throws Exception {
				WorkItem wi = loadWorkItem(workItemId);
				ActivityInstance ai = loadActivityInstance(wi.getActivityInstanceId());
				// A source instance is required; items reached straight from start have none.
				if (wi.getState() > 2 || ai.getFromActivityInstanceId() == null)
					throw new WMWorkflowException("事情[" + workItemId + "]不能收回.");
				close(wi, ai, 4);
				ActivityInstance from = loadActivityInstance(ai.getFromActivityInstanceId());
				ProcessInstance pi = loadProcessInstance(wi.getProcessInstanceId());
				Activity activity = findWorkflow(pi).getActivityById(from.getActivityDefinitionId());
				// The re-created instance takes the source's own source, so it can be called back
				// again in turn.
				ActivityInstance again = createActivityInstance(pi, activity, from.getFromActivityInstanceId(), 2);
				List items = new ArrayList();
				items.add(createWorkItem(pi, again, activity));
				return toWMWorkItems(items);
			}
		});
	}

	/**
	 * 退回事情：事情及其活动实例终止，其来源活动实例及来源事情(id不变)恢复运行，并记为流程实例的当前事情
	 * @return 恢复运行的来源事情
	 */
	public WMWorkItem sendBackWorkItem(final String workItemId) throws WMWorkflowException {
		return (WMWorkItem) inTransaction(new Work() {
			public Object run() throws Exception {
				WorkItem wi = loadWorkItem(workItemId);
				ActivityInstance ai = loadActivityInstance(wi.getActivityInstanceId());
				if (wi.getState() > 2 || ai.getFromActivityInstanceId() == null)
					throw new WMWorkflowException("事情[" + workItemId + "]不能退回.");
				close(wi, ai, 4);
				ActivityInstance from = loadActivityInstance(ai.getFromActivityInstanceId());
				// Finds the source activity instance's work items by HQL; only the first match is
				// reopened.
				List backs = StoreFactory.getWorkItem().findByFilter(
						new WMFilter("from WorkItem w where w.activityInstanceId='" + from.getActivityInstanceId() + "'"));
				if (backs.isEmpty()) // 来源为子流程活动，没有事情
					throw new WMWorkflowException("事情[" + workItemId + "]不能退回.");
				WorkItem back = (WorkItem) backs.get(0);
				// Reopens the existing source rows in place and clears their completion dates,
				// whereas callBackWorkItem creates new rows.
				from.setState(2);
				from.setCompletedDate(null);
				StoreFactory.getActivityInstance().updateEntity(from);
				back.setState(2);
				back.setCompletedDate(null);
				StoreFactory.getWorkItem().updateEntity(back);
				ProcessInstance pi = loadProcessInstance(wi.getProcessInstanceId());
				// The reopened item becomes the current item, replacing the one set when the
				// closed item was created.
				pi.setCurrentWorkitemId(String.valueOf(back.getId()));
				StoreFactory.getProcessInstance().updateEntity(pi);
				return WAPIHelper.fromWorkItem(back);
			}
		});
	}

	/**
	 * 改变流程实例的状态(1挂起，2运行)
	 */
	public void changeProcessInstanceState(final String processInstanceId, final int state) throws WMWorkflowException {
		inTransaction(new Work() {
			public Object run() throws Exception {
				ProcessInstance pi = loadProcessInstance(processInstanceId);
				// The value is stored as given; startProcess later rejects any instance whose
				// state is not 0.
				pi.setState(state);
				StoreFactory.getProcessInstance().updateEntity(pi);
				return null;
			}
		});
	}

	/**
	 * 给流程实例的属性赋值，属性不存在时建立
	 */
	public void assignProcessInstanceAttribute(final String processInstanceId, final String name, final Object value)
			throws WMWorkflowException {
		inTransaction(new Work() {
			public Object run() throws Exception {
				// An existing attribute keeps its stored type; a new one gets a type chosen from
				// the Java class of value.
				setAttribute(loadProcessInstance(processInstanceId), name, value);
				return null;
			}
		});
	}

	public WMAttribute[] findProcessInstanceAttributes(String processInstanceId, boolean countFlag) throws WMWorkflowException {
		try {
			// Any store or conversion failure is wrapped in WMWorkflowException.
			List list = ((AttributeInstanceStoreImpl) StoreFactory.getAttributeInstance()).findByOwnerId(processInstanceId, 0);
			return WAPIHelper.fromAttributeInstances((AttributeInstance[]) list.toArray(new AttributeInstance[list.size()]));
		} catch (Exception e) {
			throw new WMWorkflowException(e);
		}
	}

	public WMWorkItem getWorkItem(String workItemId) throws WMWorkflowException {
		try {
			return WAPIHelper.fromWorkItem(loadWorkItem(workItemId));
		} catch (WMWorkflowException e) {
			// A not-found WMWorkflowException from loadWorkItem passes through unwrapped; other
			// failures are wrapped.
			throw e;
		} catch (Exception e) {
			throw new WMWorkflowException(e);
		}
	}

	// ---------------------------------------------------------------- 流转

	// 从活动activity(其实例为fromAi，可为空)沿成立的转移向后流转；没有后继转移时流程结束
	private void route(ProcessInstance pi, WorkflowProcess workflow, Activity activity, ActivityInstance fromAi, List items)
			throws Exception {
		// No outgoing transition marks an end activity: the instance completes and no work item is
		// created.
		if (activity.getEfferentTransitions().isEmpty()) {
			completeProcessInstance(pi, items);
			return;
		}
		List transitions = chooseTransitions(pi, activity);
		// When no condition holds and no default transition exists, the whole operation fails and
		// inTransaction takes its rollback path.
		if (transitions.isEmpty())
			throw new WMWorkflowException("活动[" + activity.getId() + "]没有成立的转移.");
		// The flag is true for every chosen transition but the last. Example: an AND split with
		// three transitions passes true, true, false.
		for (int i = 0; i < transitions.size(); i++)
			arrive(pi, workflow, ((Transition) transitions.get(i)).getToActivity(), fromAi, items, i < transitions.size() - 1);
	}

	private List chooseTransitions(ProcessInstance pi, Activity activity) throws Exception {
		// Conditions are evaluated against a map from attribute name to value, built from the
		// instance's stored attributes.
		Map values = new HashMap();
		Iterator it = getAttributes(pi).values().iterator();
		while (it.hasNext()) {
			AttributeInstance attr = (AttributeInstance) it.next();
			values.put(attr.getName(), attr.getValue());
		}
		boolean andSplit = "AND".equals(activity.getSplitType());
		List held = new ArrayList();
		List defaults = new ArrayList();
		for (it = activity.getEfferentTransitions().values().iterator(); it.hasNext();) {
			Transition t = (Transition) it.next();
			String condition = t.getCondition();
			// OTHERWISE and empty conditions are fallbacks, used only when no real condition
			// holds.
			if ("OTHERWISE".equals(t.getConditionType()) || condition == null || condition.trim().length() == 0)
				defaults.add(t);
			else if (ExpressionEval.getValue(condition, values))
				held.add(t);
		}
		// Example: an XOR split with two true conditions keeps the first in the order the
		// transitions map yields them. If none holds, the defaults are used. An AND split keeps
		// every chosen transition.
		List chosen = held.isEmpty() ? defaults : held;
		return andSplit || chosen.size() <= 1 ? chosen : chosen.subList(0, 1);
	}

	// 到达活动：AND聚合等齐全部来路；Route和结束活动直接流转，子流程活动启动子流程，其他活动产生事情
	// siblingsPending：同一分支后面还有待到达的转移(其活动实例尚未建立)
	private void arrive(ProcessInstance pi, WorkflowProcess workflow, Activity activity, ActivityInstance fromAi, List items,
			boolean siblingsPending) throws Exception {
		String fromId = fromAi == null ? null : fromAi.getActivityInstanceId();
		ActivityInstance ai;
		int arrivals = activity.getAfferentTransitions().size();
		// Join handling applies only to AND joins with several incoming transitions; any other
		// arrival creates a running instance at once.
		if ("AND".equals(activity.getJoinType()) && arrivals > 1) {
			// Reuses the waiting (state 0) row of this activity, so arrivals from different
			// branches count on one row, which keeps the first arrival's source.
			ai = findWaitingJoin(pi, activity);
			if (ai == null)
				ai = createActivityInstance(pi, activity, fromId, 0);
			// Example: with three incoming transitions, the first arrival creates the row with
			// count 1 and waits, the second makes 2, and the third makes 3 and releases the join.
			ai.setJoinedCount(ai.getJoinedCount() + 1);
			// 来路都已到达，或同一分支的转移都已到达后已没有运行中的分支(被收回的分支不会再到达)时聚合
			if (ai.getJoinedCount() >= arrivals || !siblingsPending && !hasRunningActivity(pi, ai)) {
				ai.setState(2);
				ai.setStartedDate(now());
			}
			// Saved whether released or not, so the count carries over to arrivals in later
			// transactions.
			StoreFactory.getActivityInstance().updateEntity(ai);
			// Still waiting, so this branch creates nothing further.
			if (ai.getState() == 0)
				return;
		} else {
			ai = createActivityInstance(pi, activity, fromId, 2);
		}

		// Route and end activities are completed (5) at once; for an end activity, route then
		// completes the process instance.
		if (activity.getRoute() != null || activity.getEfferentTransitions().isEmpty()) {
			ai.setState(5);
			ai.setCompletedDate(now());
			StoreFactory.getActivityInstance().updateEntity(ai);
			// Route活动不作为来源：其后的活动收回时回到Route之前的活动
			route(pi, workflow, activity, activity.getRoute() != null ? fromAi : ai, items);
		} else if (activity.getSubFlowId() != null) {
			// The subprocess activity instance stays running (2) until the child completes and
			// completeProcessInstance closes it.
			startSubFlow(pi, ai, activity, items);
		} else {
			items.add(createWorkItem(pi, ai, activity));
		}
	}

	/**
	 * Returns the first state-0 activity instance of this activity among all of the process
	 * instance's activity instances, or null.
	 */
	private ActivityInstance findWaitingJoin(ProcessInstance pi, Activity activity) throws Exception {
		Iterator it = ((ProcessInstanceStoreImpl) StoreFactory.getProcessInstance()).getActivityInstances(
				pi.getProcessInstanceId()).iterator();
		while (it.hasNext()) {
			ActivityInstance ai = (ActivityInstance) it.next();
			if (ai.getState() == 0 && activity.getId().equals(ai.getActivityDefinitionId()))
				return ai;
		}
		return null;
	}

	private boolean hasRunningActivity(ProcessInstance pi, ActivityInstance except) throws Exception {
		Iterator it = ((ProcessInstanceStoreImpl) StoreFactory.getProcessInstance()).getActivityInstances(
				pi.getProcessInstanceId()).iterator();
		while (it.hasNext()) {
			ActivityInstance ai = (ActivityInstance) it.next();
			if ((ai.getState() == 1 || ai.getState() == 2) && ai.getId() != except.getId())
				return true;
		}
		return false;
	}

	// 启动子流程实例(复制父流程的属性)，其首批事情加入items
	private void startSubFlow(ProcessInstance parent, ActivityInstance ai, Activity activity, List items) throws Exception {
		// The subprocess definition is looked up with newVersion false, like the other lookups
		// here.
		WorkflowProcess subFlow = getWorkflowProcess(activity.getSubFlowId(), false);
		if (subFlow == null)
			throw new WMWorkflowException("子流程定义[" + activity.getSubFlowId() + "]不存在.");
		// The child starts running at once, takes the parent's name and priority, and links back
		// to ai so that its completion can resume the parent.
		ProcessInstance child = createInstance(subFlow, parent.getName(), parent, ai);
		// The child's first work items go into the caller's list, so they are returned with the
		// parent's.
		route(child, subFlow, subFlow.getActivityByName("start"), null, items);
	}

	// 流程实例完成；是子流程时完成父流程的子流程活动并继续流转父流程
	private void completeProcessInstance(ProcessInstance pi, List items) throws Exception {
		pi.setState(5);
		pi.setCompletedDate(now());
		StoreFactory.getProcessInstance().updateEntity(pi);
		logger.debug("流程实例[" + pi.getId() + "]已完成");
		// Only subprocess instances have a parent activity instance; a top-level instance stops
		// here.
		ActivityInstance parentAi = pi.getParentActivityInstance();
		if (parentAi != null) {
			parentAi.setState(5);
			parentAi.setCompletedDate(now());
			StoreFactory.getActivityInstance().updateEntity(parentAi);
			ProcessInstance parent = loadProcessInstance(parentAi.getProcessInstanceId());
			WorkflowProcess workflow = findWorkflow(parent);
			// The parent resumes with the subprocess activity instance as source; if the parent
			// also reaches an end, the recursion completes it and climbs further.
			route(parent, workflow, workflow.getActivityById(parentAi.getActivityDefinitionId()), parentAi, items);
		}
	}

	// ---------------------------------------------------------------- 建立和读取

	private ProcessInstance createInstance(WorkflowProcess workflow, String name, ProcessInstance parent, ActivityInstance parentAi)
			throws Exception {
		ProcessInstance pi = new ProcessInstance();
		pi.setName(name);
		pi.setProcessDefinitionId(workflow.getId());
		pi.setCreatedDate(now());
		// Subprocess instances start at once; top-level ones wait for startProcess.
		if (parent != null) {
			pi.setState(2);
			pi.setStartedDate(pi.getCreatedDate());
			pi.setPriority(parent.getPriority());
			pi.setParentActivityInstance(parentAi);
			pi.setParentProcessInstanceId(new Integer((int) parent.getId()));
		}
		// Stored before the attributes, which take their owner ids from this instance.
		StoreFactory.getProcessInstance().createEntity(pi, false);

		// Insertion order puts data fields first and attributes found only on the parent after
		// them.
		Map attrs = new LinkedHashMap();
		DataField[] fields = workflow.getDataField();
		for (int i = 0; i < fields.length; i++) {
			AttributeInstance attr = newAttribute(pi, fields[i].getId());
			attr.setValue(typeOf(fields[i].getDataType()), fields[i].getInitialValue());
			attrs.put(attr.getName(), attr);
		}
		if (parent != null) {
			// Parent values, type included, override a child field of the same name, and parent
			// attributes the child doesn't declare are added. Example: a parent amount of 500
			// replaces the initial value of the child's amount field.
			for (Iterator it = getAttributes(parent).values().iterator(); it.hasNext();) {
				AttributeInstance from = (AttributeInstance) it.next();
				AttributeInstance attr = (AttributeInstance) attrs.get(from.getName());
				if (attr == null)
					attrs.put(from.getName(), attr = newAttribute(pi, from.getName()));
				attr.setType(from.getType());
				// Copies the type and string form directly, without calling setValue.
				attr.setStrValue(from.getStrValue());
			}
		}
		// Nothing is persisted until the map is complete, so each name is created once.
		for (Iterator it = attrs.values().iterator(); it.hasNext();)
			StoreFactory.getAttributeInstance().createEntity(it.next(), false);
		return pi;
	}

	private ActivityInstance createActivityInstance(ProcessInstance pi, Activity activity, String fromId, int state)
			throws Exception {
		ActivityInstance ai = new ActivityInstance();
		ai.setName(activity.getName());
		ai.setActivityDefinitionId(activity.getId());
		ai.setProcessDefinitionId(pi.getProcessDefinitionId());
		ai.setProcessInstanceId(pi.getProcessInstanceId());
		ai.setProcessInstance(pi);
		ai.setState(state);
		ai.setPriority(pi.getPriority());
		ai.setStartedDate(now());
		// fromId is the source that callBackWorkItem and sendBackWorkItem go back to; it is null
		// when routing starts from start.
		ai.setFromActivityInstanceId(fromId);
		StoreFactory.getActivityInstance().createEntity(ai, false);
		return ai;
	}

	// 建立事情，并记为流程实例的当前事情
	private WorkItem createWorkItem(ProcessInstance pi, ActivityInstance ai, Activity activity) throws Exception {
		WorkItem wi = new WorkItem();
		wi.setName(activity.getName());
		wi.setActivityInstanceId(ai.getActivityInstanceId());
		wi.setActivityDefinitionId(activity.getId());
		wi.setProcessInstanceId(pi.getProcessInstanceId());
		wi.setProcessDefinitionId(pi.getProcessDefinitionId());
		wi.setState(2);
		wi.setPriority(pi.getPriority());
		wi.setStartedDate(now());
		StoreFactory.getWorkItem().createEntity(wi, false);
		// Each new item becomes the current one, so after an AND split the last item created wins.
		pi.setCurrentWorkitemId(String.valueOf(wi.getId()));
		StoreFactory.getProcessInstance().updateEntity(pi);
		return wi;
	}

	// 结束事情及其活动实例(5完成或4终止)
	private void close(WorkItem wi, ActivityInstance ai, int state) throws Exception {
		// One timestamp for both rows, so their completion times match.
		Timestamp now = now();
		wi.setState(state);
		wi.setCompletedDate(now);
		StoreFactory.getWorkItem().updateEntity(wi);
		ai.setState(state);
		ai.setCompletedDate(now);
		StoreFactory.getActivityInstance().updateEntity(ai);
	}

	private void setAttribute(ProcessInstance pi, String name, Object value) throws Exception {
		AttributeInstance attr = (AttributeInstance) getAttributes(pi).get(name);
		if (attr == null) {
			attr = newAttribute(pi, name);
			// Example: Integer 3 maps to INTEGER_TYPE and Double 2.5 to FLOAT_TYPE; null and any
			// other object map to STRING_TYPE.
			attr.setValue(typeOfValue(value), value);
			StoreFactory.getAttributeInstance().createEntity(attr, false);
		} else {
			// The value is passed with the attribute's existing type, whatever the value's own
			// class is.
			attr.setValue(attr.getType(), value);
			StoreFactory.getAttributeInstance().updateEntity(attr);
		}
	}

	private AttributeInstance newAttribute(ProcessInstance pi, String name) {
		AttributeInstance attr = new AttributeInstance();
		attr.setOwnerId(new Long(pi.getId()));
		attr.setOwnerType(0);
		attr.setName(name);
		attr.setProcessDefinitionId(pi.getProcessDefinitionId());
		attr.setProcessInstanceId(pi.getProcessInstanceId());
		return attr;
	}

	// 属性名 -> AttributeInstance
	private Map getAttributes(ProcessInstance pi) throws Exception {
		return ((ProcessInstanceStoreImpl) StoreFactory.getProcessInstance()).getAttributeInstances(pi.getProcessInstanceId());
	}

	// XPDL数据类型 -> 属性类型
	private static int typeOf(String dataType) {
		// An unknown or null XPDL type falls back to STRING_TYPE.
		if ("INTEGER".equals(dataType))
			return AttributeInstance.INTEGER_TYPE;
		if ("FLOAT".equals(dataType))
			return AttributeInstance.FLOAT_TYPE;
		if ("BOOLEAN".equals(dataType))
			return AttributeInstance.BOOLEAN_TYPE;
		if ("DATETIME".equals(dataType))
			return AttributeInstance.DATETIME_TYPE;
		return AttributeInstance.STRING_TYPE;
	}

	private static int typeOfValue(Object value) {
		// Integer, Long and Short are integral; any other Number, such as Double or BigDecimal,
		// maps to FLOAT_TYPE.
		if (value instanceof Integer || value instanceof Long || value instanceof Short)
			return AttributeInstance.INTEGER_TYPE;
		if (value instanceof Number)
			return AttributeInstance.FLOAT_TYPE;
		if (value instanceof Boolean)
			return AttributeInstance.BOOLEAN_TYPE;
		if (value instanceof Date)
			return AttributeInstance.DATETIME_TYPE;
		return AttributeInstance.STRING_TYPE;
	}

	private WorkflowProcess findWorkflow(ProcessInstance pi) throws Exception {
		WorkflowProcess workflow = getWorkflowProcess(pi.getProcessDefinitionId(), false);
		if (workflow == null)
			throw new WMWorkflowException("流程定义[" + pi.getProcessDefinitionId() + "]不存在.");
		return workflow;
	}

	private ProcessInstance loadProcessInstance(String id) throws Exception {
		ProcessInstance pi = (ProcessInstance) StoreFactory.getProcessInstance().getEntity(id, false);
		if (pi == null)
			throw new WMWorkflowException("流程实例[" + id + "]不存在.");
		return pi;
	}

	private ActivityInstance loadActivityInstance(String id) throws Exception {
		// Returns null when nothing is found, while the other loaders throw.
		return (ActivityInstance) StoreFactory.getActivityInstance().getEntity(id, false);
	}

	private WorkItem loadWorkItem(String id) throws Exception {
		WorkItem wi = (WorkItem) StoreFactory.getWorkItem().getEntity(id, false);
		if (wi == null)
			throw new WMWorkflowException("事情[" + id + "]不存在.");
		return wi;
	}

	private static WMWorkItem[] toWMWorkItems(List items) {
		return WAPIHelper.fromWorkItems((WorkItem[]) items.toArray(new WorkItem[items.size()]));
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	// ---------------------------------------------------------------- 事务

	private interface Work {
		/**
		 * Unit of work run by inTransaction; its result becomes the public method's return value.
		 */
		Object run() throws Exception;
	}

	// 没有进行中的事务时开启一个事务执行work(同各Store的做法)
	private Object inTransaction(Work work) throws WMWorkflowException {
		TransactionStatus transaction = null;
		// When a transaction is already active, none is opened and null is passed to commit and
		// rollback.
		if (!TransactionSynchronizationManager.isSynchronizationActive())
			transaction = HibernateSpringTools.createTransaction();
		try {
			Object result = work.run();
			// The commit is inside the try, so a commit failure also goes to the rollback path.
			HibernateSpringTools.commitTransaction(transaction);
			return result;
		} catch (Exception e) {
			HibernateSpringTools.rollbackTransaction(transaction);
			// WMWorkflowException passes through unchanged and every other exception is wrapped,
			// so callers see only the checked WAPI exception.
			if (e instanceof WMWorkflowException)
				throw (WMWorkflowException) e;
			throw new WMWorkflowException(e);
		}
	}
}
