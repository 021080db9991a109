package com.daldetec.workflow.ext.metadata;

/**
 * TransitionScript.xml 中的一条迁移条件脚本：id 与表达式（JEXL，在含 WFII_POJO 业务表单的 map 上求值）
 */
public class TransitionConditionBean {
	private String id;
	private String expression;

	public TransitionConditionBean(String id, String expression) {
		this.id = id;
		this.expression = expression;
	}

	/**
	 * Returns the expression alone, because TransitionScriptParser.getExpression hands this string
	 * back to its callers.
	 */
	public String toString() {
		return expression;
	}
}
