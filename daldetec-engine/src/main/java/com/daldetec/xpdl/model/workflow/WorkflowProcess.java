/*
 * Parsed XPDL process definition that belongs to an XPDLPackage and holds arrays of activities,
 * transitions and data fields, plus headers and extended attributes. The arrays start empty and
 * are replaced wholesale by their setters. The lookup methods scan whatever activity array is
 * current, one element at a time. The id doubles as the process definition id and can be changed
 * with setId.
 */
package com.daldetec.xpdl.model.workflow;

import com.daldetec.xpdl.model.activity.Activity;
import com.daldetec.xpdl.model.misc.ExtendedAttributes;
import com.daldetec.xpdl.model.misc.RedefinableHeader;
import com.daldetec.xpdl.model.pkg.XPDLPackage;
import com.daldetec.xpdl.model.transition.Transition;

import java.io.Serializable;

/**
 * XPDL 流程定义：活动、迁移、数据域与扩展属性
 */
public class WorkflowProcess implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	/**
	 * setState accepts any int without a check.
	 */
	private int state = 1; // 1: enabled
	private XPDLPackage xpdlPackage;
	private ProcessHeader processHeader;
	private RedefinableHeader redefinableHeader;
	private ExtendedAttributes extendedAttributes; // XPDL中没有扩展属性时为null
	private Activity[] activity = new Activity[0];
	private Transition[] transition = new Transition[0];
	private DataField[] dataField = new DataField[0];

	public WorkflowProcess(XPDLPackage xpdlPackage, String id, String name, ProcessHeader processHeader,
			RedefinableHeader redefinableHeader) {
		this.xpdlPackage = xpdlPackage;
		this.id = id;
		this.name = name;
		this.processHeader = processHeader;
		this.redefinableHeader = redefinableHeader;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Alias of getId, so a setId call changes the process definition id too.
	 */
	public String getProcessDefinitionId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public XPDLPackage getPackage() {
		return xpdlPackage;
	}

	public ProcessHeader getProcessHeader() {
		return processHeader;
	}

	public RedefinableHeader getRedefinableHeader() {
		return redefinableHeader;
	}

	public ExtendedAttributes getExtendedAttributes() {
		return extendedAttributes;
	}

	public void setExtendedAttributes(ExtendedAttributes extendedAttributes) {
		this.extendedAttributes = extendedAttributes;
	}

	public Activity[] getActivity() {
		return activity;
	}

	/**
	 * The array is stored by reference; both lookup methods search whichever array was set last.
	 */
	public void setActivity(Activity[] activity) {
		this.activity = activity;
	}

	/**
	 * Returns the first activity whose id equals the argument, or null. An activity with a null id
	 * throws NullPointerException, while a null argument simply finds nothing.
	 */
	public Activity getActivityById(String activityId) {
		for (int i = 0; i < activity.length; i++) {
			if (activity[i].getId().equals(activityId))
				return activity[i];
		}
		return null;
	}

	/**
	 * Compares from the argument's side, so a null name throws NullPointerException while
	 * activities without a name are skipped. With duplicate names, the earliest in the array wins.
	 */
	public Activity getActivityByName(String activityName) {
		for (int i = 0; i < activity.length; i++) {
			if (activityName.equals(activity[i].getName()))
				return activity[i];
		}
		return null;
	}

	public Transition[] getTransition() {
		return transition;
	}

	public void setTransition(Transition[] transition) {
		this.transition = transition;
	}

	public DataField[] getDataField() {
		return dataField;
	}

	public void setDataField(DataField[] dataField) {
		this.dataField = dataField;
	}

	public String toString() {
		return id;
	}
}
