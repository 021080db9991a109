/*
 * Pairs a raw list of rows with a separate integer total, serializable so it can be passed as one
 * object; nothing in this class ties the total to the list's size, so each must be set on its own.
 */
package com.daldetec.workflow.delegate;

import java.io.Serializable;
import java.util.List;

public class PageListData
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private List list;
  private int totalCount;

  public List getList()
  {
    return this.list; }

  public void setList(List list) {
    this.list = list; }

  public int getTotalCount() {
    return this.totalCount; }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount; }
}
