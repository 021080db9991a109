package com.daldetec.workflow.ext;

import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.workflow.delegate.IWFEngine;
import com.daldetec.workflow.delegate.PageCond;
import com.daldetec.workflow.delegate.PageListData;
import com.daldetec.workflow.engine.WorkflowEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.wfmc.wapi.WFWorkItemCond;
import org.wfmc.wapi.WMAttribute;
import org.wfmc.wapi.WMProcessInstance;
import org.wfmc.wapi.WMWorkItem;
import org.wfmc.wapi.WMWorkflowException;

public class EcWFDelegateImpl
  implements IWFEngine
{
  public static final String SUCCESS = "1";
  public static final String FAILURE = "0";
  private WorkflowEngine wfEngine;

  public List<WMWorkItem> startProcess(String wfName, String instName, String initiater, String nextUser, String fromActivity)
  {
    List itemList = new ArrayList();
    try {
      String processInstanceID = this.wfEngine.createProcessInstance(wfName, instName, true)[0];
      WMWorkItem[] workItems = this.wfEngine.startProcess(processInstanceID, nextUser, fromActivity);
      for (int i = 0; i < workItems.length; i++) {
        itemList.add(workItems[i]);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return itemList;
  }

  public List<WMWorkItem> completeWorkItem(String processInstanceId, String workItemId, String curPerson, String nextPerson)
  {
    List itemList = new ArrayList();
    try {
      WMWorkItem[] workItems = this.wfEngine.completeWorkItem(workItemId);
      for (int i = 0; i < workItems.length; i++) {
        itemList.add(workItems[i]);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return itemList;
  }

  public boolean callBack(String curUserID, String workItemID, String activityInstID, String activitydefID, String processID)
  {
    return false;
  }

  public PageListData getPengdingsAvailable(String user, PageCond pageCond, WFWorkItemCond workItemCond)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetAvailableWorkItems";

    PageListData pageList = new PageListData();
    pageList.setList(new ArrayList());
    pageList.setTotalCount(0);
    return pageList;
  }

  public PageListData getPengdings(String user, PageCond pageCond, WFWorkItemCond workItemCond)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetWorkItem";

    PageListData pageList = new PageListData();
    pageList.setList(new ArrayList());
    pageList.setTotalCount(0);
    return pageList;
  }

  public PageListData getPengdingsFinished(String user, PageCond pageCond, WFWorkItemCond workItemCond)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetFinishWork";

    PageListData pageList = new PageListData();
    pageList.setList(new ArrayList());
    pageList.setTotalCount(0);
    return pageList;
  }

  public Map getRelativeData(String processID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetRelativeData";
    return null;
  }

  public boolean getWorkExe(String curUserID, String workItemID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetWorkExe";
    return false;
  }

  public boolean resumeProcessInstance(String processInstanceId, String userID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizResumeProcessInstance";
    return false;
  }

  public boolean setRelativeData(String processID, Map relativeData)
  {
    try
    {
      WorkFlowForm wfform = (WorkFlowForm)relativeData.get("WFFORM");
      WMAttribute[] processAttribute = this.wfEngine.findProcessInstanceAttributes(wfform.getProcessInstanceID(), false);
      // copy every non-null form property that matches a process attribute into the instance
      for (int i = 0; i < processAttribute.length; i++) {
        WMAttribute attribute = processAttribute[i];
        Object attributeValue = PropertyUtils.getNestedProperty(wfform, attribute.getName());
        if (attributeValue == null)
          continue;
        this.wfEngine.assignProcessInstanceAttribute(wfform.getProcessInstanceID(), attribute.getName(), attributeValue);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public boolean suspendProcessInstance(String processInstanceId, String userID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizSuspendProcessInstance";
    return false;
  }

  public boolean withDrawWorkItem(String curUserID, String workItemID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizWithDrawWorkItem";
    return false;
  }

  public String getCurrentActivityName(String processInstanceId, String userID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetCurrentActName";
    return null;
  }

  public Object getInternalEngine()
  {
    return null;
  }

  public WMProcessInstance getProcessInstance(String processInstanceId)
    throws WMWorkflowException
  {
    return null;
  }

  public boolean terminateProcessInstance(String processInstanceId, String userID)
  {
    return false;
  }

  public WorkflowEngine getWfEngine()
  {
    return this.wfEngine;
  }

  public void setWfEngine(WorkflowEngine wfEngine) {
    this.wfEngine = wfEngine;
  }

  public String getGraphicUrl(String processInstanceId)
  {
    return null;
  }

  public String getLoginPassword()
  {
    return null;
  }

  public String getLoginUrl()
  {
    return null;
  }

  public String getLoginUserName()
  {
    return null;
  }
}
