/*
 * Comparator that splits each string at its trailing digit run. When the prefixes match, it
 * compares those numbers by value; otherwise it falls back to plain string order.
 */
package com.daldetec.workflow.util;

import java.util.Comparator;

/**
 * 版本号字符串比较器: 前缀相同且以数字结尾时按末尾数字的大小比较
 * (x_vv_2 排在 x_vv_10 之前), 否则按字符串比较.
 */
public class StringComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		String s1 = String.valueOf(o1);
		String s2 = String.valueOf(o2);
		int p1 = digitStart(s1);
		int p2 = digitStart(s2);
		// Both strings need a trailing digit run and identical prefixes. All-digit strings share
		// the empty prefix, so 9 sorts before 10.
		if (p1 < s1.length() && p2 < s2.length() && s1.substring(0, p1).equals(s2.substring(0, p2))) {
			String n1 = stripZeros(s1.substring(p1));
			String n2 = stripZeros(s2.substring(p2));
			// After leading zeros are stripped, the shorter digit string is the smaller number, so
			// long runs are never parsed and cannot overflow.
			if (n1.length() != n2.length())
				return n1.length() < n2.length() ? -1 : 1;
			int c = n1.compareTo(n2);
			if (c != 0)
				return c;
		}
		// Also breaks ties between equal values: a01 against a1 gives a negative result because
		// '0' < '1'.
		return s1.compareTo(s2);
	}

	// 末尾连续数字的起始位置
	private static int digitStart(String s) {
		int i = s.length();
		while (i > 0 && Character.isDigit(s.charAt(i - 1)))
			i--;
		return i;
	}

	private static String stripZeros(String s) {
		int i = 0;
		// Stops one short of the end, so 000 becomes 0 rather than an empty string.
		while (i < s.length() - 1 && s.charAt(i) == '0')
			i++;
		return s.substring(i);
	}
}
