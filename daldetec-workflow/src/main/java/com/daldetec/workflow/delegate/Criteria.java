/*
 * Holds one filter condition (an operator with either a single value or a min/max range, plus a
 * match rule for the "like" operator) and renders it as a small XML fragment. The operator decides
 * which fields toXMLString writes, so callers set the operator and fill only the fields that
 * operator uses.
 */
package com.daldetec.workflow.delegate;

import java.io.Serializable;

public class Criteria
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * toXMLString compares against the literal strings "between" and "like", not these constants, so
   * the constants and those literals have to stay equal.
   */
  public static final String OP_EQ = "=";
  public static final String OP_GT = ">";
  public static final String OP_ST = "<";
  public static final String OP_GE = ">=";
  public static final String OP_SE = "<=";
  public static final String OP_NULL = "NULL";
  public static final String OP_NOT_NULL = "NOTNULL";

  public static final String OP_LIKE = "like";

  public static final String OP_BETWEEN = "between";
  public static final String LIKE_RULE_BEGIN = "begin";
  public static final String LIKE_RULE_END = "end";
  public static final String LIKE_RULE_CENTER = "center";
  private String operator;
  private String value;
  private String min;
  private String max;
  private String likeRule;

  /**
   * A new condition defaults to equality, and every other field stays null.
   */
  public Criteria()
  {
    this.operator = "=";
  }

  public Criteria(String operator, String value, String min, String max, String likeRule)
  {
    this.operator = operator;
    this.value = value;
    this.min = min;
    this.max = max;
    this.likeRule = likeRule;
  }

  public String getOperator() {
    return this.operator; }

  public void setOperator(String operator) {
    this.operator = operator; }

  public String getValue() {
    return this.value; }

  public void setValue(String value) {
    this.value = value; }

  public String getMin() {
    return this.min; }

  public void setMin(String min) {
    this.min = min; }

  public String getMax() {
    return this.max; }

  public void setMax(String max) {
    this.max = max; }

  public String getLikeRule() {
    return this.likeRule; }

  public void setLikeRule(String likeRule) {
    this.likeRule = likeRule; }

  /**
   * Every operator except "between" writes value; "between" writes min and max instead, and
   * likeRule is added only for "like". Example: operator "between", min "1", max "9" gives
   * <criteria>, <min>1</min>, <max>9</max>, <operator>between</operator> on their own lines, then
   * </criteria>. A null field is concatenated as the text "null".
   */
  public String toXMLString() {
    String xmlHeader = "<criteria>\n";
    String xmlFooter = "</criteria>";
    StringBuffer sb = new StringBuffer();

    if (!"between".equals(this.operator)) {
      sb.append("<value>" + escape(this.value) + "</value>\n");
    }
    else
    {
      sb.append("<min>" + escape(this.min) + "</min>\n");
      sb.append("<max>" + escape(this.max) + "</max>\n");
    }

    sb.append("<operator>" + escape(this.operator) + "</operator>\n");

    if ("like".equals(this.operator)) {
      sb.append("<likeRule>" + escape(this.likeRule) + "</likeRule>");
    }

    return xmlHeader + sb.toString() + xmlFooter;
  }

  /**
   * Ampersands are replaced before < and >, so the ampersands of the new entities are not escaped
   * a second time: "a<b&c" becomes "a&lt;b&amp;c". A null input comes back as null.
   */
  private static String escape(String text) {
    return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
