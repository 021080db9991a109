/*
 * Directed XPDL edge between two Activity objects, with an optional condition text, a condition
 * type and its own extended attributes; everything except the attributes is fixed by the
 * constructor.
 */
package com.daldetec.xpdl.model.transition;

import com.daldetec.xpdl.model.activity.Activity;
import com.daldetec.xpdl.model.misc.ExtendedAttributes;

import java.io.Serializable;

/**
 * XPDL 迁移：起止活动、条件（Type 为 CONDITION 或 OTHERWISE，文本为表达式）
 */
public class Transition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private Activity fromActivity;
	private Activity toActivity;
	private String condition;
	private String conditionType;
	private ExtendedAttributes extendedAttributes = new ExtendedAttributes();

	public Transition(String id, String name, Activity fromActivity, Activity toActivity, String condition,
			String conditionType) {
		this.id = id;
		this.name = name;
		this.fromActivity = fromActivity;
		this.toActivity = toActivity;
		this.condition = condition;
		this.conditionType = conditionType;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Dereferences fromActivity, so it throws NullPointerException if the transition was built
	 * with a null source; getTo does the same for the target.
	 */
	public String getFrom() {
		return fromActivity.getId();
	}

	public String getTo() {
		return toActivity.getId();
	}

	public Activity getFromActivity() {
		return fromActivity;
	}

	public Activity getToActivity() {
		return toActivity;
	}

	public String getCondition() {
		return condition;
	}

	public String getConditionType() {
		return conditionType;
	}

	public ExtendedAttributes getExtendedAttributes() {
		return extendedAttributes;
	}

	/**
	 * Prints the id only.
	 */
	public String toString() {
		return id;
	}
}
