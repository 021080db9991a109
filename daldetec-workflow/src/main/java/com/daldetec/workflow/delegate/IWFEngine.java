/*
 * Declares the calls used to drive a workflow engine: start a process and change an instance's
 * state; complete, send back or withdraw work items; page through a user's work items; and read or
 * write process data. EcWFDelegateImpl implements it over WorkflowEngine.
 */
package com.daldetec.workflow.delegate;

import java.util.List;
import java.util.Map;

import org.wfmc.wapi.WFWorkItemCond;
import org.wfmc.wapi.WMWorkItem;

public interface IWFEngine
{
  /**
   * In EcWFDelegateImpl, the returned list holds the work items the engine creates when the new
   * instance starts.
   */
  public List<WMWorkItem> startProcess(String wfName, String instName, String initiater, String nextUser, String fromActivity);

  public boolean suspendProcessInstance(String processInstanceId, String userID);

  public boolean resumeProcessInstance(String processInstanceId, String userID);

  public boolean terminateProcessInstance(String processInstanceId, String userID);

  public List<WMWorkItem> completeWorkItem(String processInstanceId, String workItemId, String curPerson, String nextPerson);

  public boolean getWorkExe(String curUserID, String workItemID);

  public boolean withDrawWorkItem(String curUserID, String workItemID);

  /**
   * The three getPengdings queries each return one page and the total match count in a
   * PageListData, with the page bounds taken from pageCond.
   */
  public PageListData getPengdingsAvailable(String user, PageCond pageCond, WFWorkItemCond workItemCond);

  public PageListData getPengdings(String user, PageCond pageCond, WFWorkItemCond workItemCond);

  public PageListData getPengdingsFinished(String user, PageCond pageCond, WFWorkItemCond workItemCond);

  public boolean callBack(String curUserID, String workItemID, String activityInstID, String activitydefID, String processID);

  public boolean setRelativeData(String processID, Map relativeData);

  public Map getRelativeData(String processID);

  public String getCurrentActivityName(String processInstanceId, String userID);

  public String getLoginUrl();

  public String getGraphicUrl(String processInstanceId);

  public String getLoginUserName();

  public String getLoginPassword();
}
