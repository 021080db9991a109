/*
 * Evaluates a JEXL expression against a map of variables and reports whether the result is exactly
 * Boolean true.
 */
package com.daldetec.workflow.eval;

import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

/**
 * 表达式求值：以map中的名称和值为变量计算表达式(JEXL语法)，结果为true时返回true。
 */
public class ExpressionEval {
	private static final JexlEngine jexl = new JexlEngine();

	public static boolean getValue(String expression, Map map) {
		Expression e = jexl.createExpression(expression);
		// Any other result, including null, a string or a number, yields false.
		return Boolean.TRUE.equals(e.evaluate(new MapContext(map)));
	}
}
