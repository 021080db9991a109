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

  public String toXMLString() {
    String xmlHeader = "<PageCond>";
    String xmlFooter = "</PageCond>";
    StringBuffer sb = new StringBuffer();

    sb.append(new StringBuilder().append("<begin>").append(this.begin).append("</begin>").toString());
    sb.append(new StringBuilder().append("<length>").append(this.length).append("</length>").toString());
    sb.append(new StringBuilder().append("<count>").append(this.count).append("</count>").toString());

    return new StringBuilder().append(xmlHeader).append(sb.toString()).append(xmlFooter).toString();
  }
}
