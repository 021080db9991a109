package com.daldetec.workflow.ext.metadata;

/**
 * 迁移的显示条件（type: SEARCH、RULE、SCRIPT、LISTENER；condition: 条件内容），
 * 与人员条件同形，属于 WFAShowConditions。
 */
public class WFAShowCondition extends WFAPersonCondition {
	/**
	 * Adds no state; type, condition and isInType come from WFAPersonCondition.
	 */
	private static final long serialVersionUID = 1L;
}
