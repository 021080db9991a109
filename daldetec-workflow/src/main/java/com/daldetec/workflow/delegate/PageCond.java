/*
 * Carries paging bounds (a start offset and a page length) plus a count, and can write all three
 * out as XML.
 */
package com.daldetec.workflow.delegate;

import java.io.Serializable;

public class PageCond
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private int begin;
  private int length;
  private int count;

  public int getBegin()
  {
    return this.begin; }

  public void setBegin(int begin) {
    this.begin = begin; }

  public int getLength() {
    return this.length; }

  public void setLength(int length) {
    this.length = length; }

  public int getCount() {
    return this.count; }

  public void setCount(int count) {
    this.count = count; }

  /**
   * No whitespace or escaping is added: begin 0, length 10, count 0 gives
   * <PageCond><begin>0</begin><length>10</length><count>0</count></PageCond>.
   */
  public String toXMLString() {
    String xmlHeader = "<PageCond>";
    String xmlFooter = "</PageCond>";
    StringBuffer sb = new StringBuffer();

    sb.append("<begin>" + this.begin + "</begin>");
    sb.append("<length>" + this.length + "</length>");
    sb.append("<count>" + this.count + "</count>");

    return xmlHeader + sb.toString() + xmlFooter;
  }
}
