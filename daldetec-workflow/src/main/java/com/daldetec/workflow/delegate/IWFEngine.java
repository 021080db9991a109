package com.daldetec.workflow.delegate;

import java.util.List;
import java.util.Map;

import org.wfmc.wapi.WFWorkItemCond;
import org.wfmc.wapi.WMWorkItem;

public abstract interface IWFEngine
{
  public abstract List<WMWorkItem> startProcess(String wfName, String instName, String initiater, String nextUser, String fromActivity);

  public abstract boolean suspendProcessInstance(String processInstanceId, String userID);

  public abstract boolean resumeProcessInstance(String processInstanceId, String userID);

  public abstract boolean terminateProcessInstance(String processInstanceId, String userID);

  public abstract List<WMWorkItem> completeWorkItem(String processInstanceId, String workItemId, String curPerson, String nextPerson);

  public abstract boolean getWorkExe(String curUserID, String workItemID);

  public abstract boolean withDrawWorkItem(String curUserID, String workItemID);

  public abstract PageListData getPengdingsAvailable(String user, PageCond pageCond, WFWorkItemCond workItemCond);

  public abstract PageListData getPengdings(String user, PageCond pageCond, WFWorkItemCond workItemCond);

  public abstract PageListData getPengdingsFinished(String user, PageCond pageCond, WFWorkItemCond workItemCond);

  public abstract boolean callBack(String curUserID, String workItemID, String activityInstID, String activitydefID, String processID);

  public abstract boolean setRelativeData(String processID, Map relativeData);

  public abstract Map getRelativeData(String processID);

  public abstract String getCurrentActivityName(String processInstanceId, String userID);

  public abstract String getLoginUrl();

  public abstract String getGraphicUrl(String processInstanceId);

  public abstract String getLoginUserName();

  public abstract String getLoginPassword();
}
