/*
 * Node of a parsed XPDL process. It keeps a back-reference to its WorkflowProcess, its route, its
 * join and split types and an optional subflow id, plus maps of outgoing and incoming transitions
 * and its extended attributes. The constructor fixes the scalar values. The transition maps and
 * extended attributes start empty and are filled through the live objects the getters return.
 */
package com.daldetec.xpdl.model.activity;

import com.daldetec.xpdl.model.misc.ExtendedAttributes;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * XPDL 活动：路由（Route）、无实现（No）或子流程（SubFlow），汇聚/分支类型，进出迁移
 */
public class Activity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private WorkflowProcess process;
	/**
	 * The route is kept as a plain Object; nothing here inspects it.
	 */
	private Object route;
	private String joinType;
	private String splitType;
	private String subFlowId;
	private Map efferentTransitions = new LinkedHashMap(); // 流出迁移：迁移id -> Transition
	private Map afferentTransitions = new LinkedHashMap(); // 流入迁移：迁移id -> Transition
	private ExtendedAttributes extendedAttributes = new ExtendedAttributes();

	public Activity(WorkflowProcess process, String id, String name, Object route, String joinType,
			String splitType, String subFlowId) {
		this.process = process;
		this.id = id;
		this.name = name;
		this.route = route;
		this.joinType = joinType;
		this.splitType = splitType;
		this.subFlowId = subFlowId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public WorkflowProcess getProcess() {
		return process;
	}

	/**
	 * Returns the live map, so callers add Transition entries directly, and LinkedHashMap iterates
	 * them in insertion order.
	 */
	public Map getEfferentTransitions() {
		return efferentTransitions;
	}

	public Map getAfferentTransitions() {
		return afferentTransitions;
	}

	public Object getRoute() {
		return route;
	}

	public String getJoinType() {
		return joinType;
	}

	public String getSplitType() {
		return splitType;
	}

	public String getSubFlowId() {
		return subFlowId;
	}

	public ExtendedAttributes getExtendedAttributes() {
		return extendedAttributes;
	}

	/**
	 * Prints only the id, for example when an activity appears in log lines or in a map printed as
	 * text.
	 */
	public String toString() {
		return id;
	}
}
