/*
 * Adapts WorkflowEngine to IWFEngine: each call forwards to the injected engine and turns its
 * arrays into lists, maps or booleans. Work-item paging and reassignment bypass the engine and use
 * the Hibernate template and StoreFactory directly, which is why assign sets both participant and
 * performer, the two columns findWorkItems queries. Many methods print the exception and answer
 * false, null or an empty list, but completeWorkItem, the paging queries and getProcessInstance
 * rethrow. setWfEngine has to run before any engine-backed call.
 */
package com.daldetec.workflow.ext;

import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.workflow.delegate.IWFEngine;
import com.daldetec.workflow.delegate.PageCond;
import com.daldetec.workflow.delegate.PageListData;
import com.daldetec.workflow.engine.WorkflowEngine;
import com.daldetec.engine.exception.StoreException;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.workflow.service.persistence.StoreFactory;
import com.daldetec.workflow.service.persistence.hibernate.HibernateSpringTools;
import com.daldetec.workflow.wapi.WAPIHelper;

import java.util.ArrayList;
import java.util.HashMap;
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
  /**
   * Engine that creates, starts and completes instances and items and changes their state; it is
   * set through setWfEngine.
   */
  private WorkflowEngine wfEngine;

  /**
   * The first element of the array returned by createProcessInstance is used as the new instance
   * id, and the engine then starts that instance for nextUser from fromActivity. If any step
   * fails, the stack trace is printed and the list comes back empty.
   */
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

  /**
   * Completes the item, then passes each item the engine returns to assign before adding it. The
   * stored items thus name nextPerson as both participant and performer, while the list holds the
   * engine's WMWorkItem objects as they were returned. Unlike startProcess, a failure propagates
   * wrapped in a RuntimeException.
   */
  public List<WMWorkItem> completeWorkItem(String processInstanceId, String workItemId, String curPerson, String nextPerson)
  {
    List itemList = new ArrayList();
    try {
      WMWorkItem[] workItems = this.wfEngine.completeWorkItem(workItemId);
      for (int i = 0; i < workItems.length; i++) {
        assign(workItems[i].getId(), nextPerson);
        itemList.add(workItems[i]);
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    return itemList;
  }

  /**
   * Maps to the engine's sendBackWorkItem, whereas withDrawWorkItem maps to callBackWorkItem; only
   * workItemID is passed on.
   */
  public boolean callBack(String curUserID, String workItemID, String activityInstID, String activitydefID, String processID)
  {
    try {
      this.wfEngine.sendBackWorkItem(workItemID);
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * State 2 items whose comma-separated participant list contains user; getPengdings runs the same
   * query on the performer column.
   */
  public PageListData getPengdingsAvailable(String user, PageCond pageCond, WFWorkItemCond workItemCond)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetAvailableWorkItems";

    return findWorkItems(2, "participant", user, pageCond);
  }

  public PageListData getPengdings(String user, PageCond pageCond, WFWorkItemCond workItemCond)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetWorkItem";

    return findWorkItems(2, "performer", user, pageCond);
  }

  /**
   * Same performer match as getPengdings, but for state 5 instead of 2.
   */
  public PageListData getPengdingsFinished(String user, PageCond pageCond, WFWorkItemCond workItemCond)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetFinishWork";

    return findWorkItems(5, "performer", user, pageCond);
  }

  /**
   * Copies each instance attribute into a name-to-value map, so a repeated name keeps its last
   * value. If the lookup fails, the result is null rather than an empty map.
   */
  public Map getRelativeData(String processID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetRelativeData";
    Map relativeData = new HashMap();
    try {
      WMAttribute[] processAttribute = this.wfEngine.findProcessInstanceAttributes(processID, false);
      for (int i = 0; i < processAttribute.length; i++)
        relativeData.put(processAttribute[i].getName(), processAttribute[i].getValue());
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return relativeData;
  }

  /**
   * True only when the item is in state 2 and curUserID is one of its comma-separated performers.
   * Wrapping both sides in commas blocks partial matches: performer "ann,bob" becomes ",ann,bob,"
   * and contains ",bob,", while user "an" looks for ",an," and does not find it.
   */
  public boolean getWorkExe(String curUserID, String workItemID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetWorkExe";
    try {
      WMWorkItem workItem = this.wfEngine.getWorkItem(workItemID);
      return workItem.getState().value() == 2 && ("," + workItem.getPerformer() + ",").indexOf("," + curUserID + ",") >= 0;
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean resumeProcessInstance(String processInstanceId, String userID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizResumeProcessInstance";
    return changeProcessInstanceState(processInstanceId, 2);
  }

  /**
   * Uses only the WorkFlowForm stored under "WFFORM" and takes the instance id from that form. For
   * each attribute the instance already has, a readable, non-null form property of the same name
   * is written back. Form properties with no matching attribute are never added, and null values
   * leave the attribute as it was. A missing form entry ends in false.
   */
  public boolean setRelativeData(String processID, Map relativeData)
  {
    try
    {
      WorkFlowForm wfform = (WorkFlowForm)relativeData.get("WFFORM");
      WMAttribute[] processAttribute = this.wfEngine.findProcessInstanceAttributes(wfform.getProcessInstanceID(), false);
      // copy every non-null form property that matches a process attribute into the instance
      for (int i = 0; i < processAttribute.length; i++) {
        WMAttribute attribute = processAttribute[i];
        // Attributes with no readable property of that name are skipped here, so getNestedProperty
        // is only reached for names the form can supply.
        if (!PropertyUtils.isReadable(wfform, attribute.getName()))
          continue;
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
    return changeProcessInstanceState(processInstanceId, 1);
  }

  /**
   * Calls the engine's callBackWorkItem; note the reverse naming against callBack.
   */
  public boolean withDrawWorkItem(String curUserID, String workItemID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizWithDrawWorkItem";
    try {
      this.wfEngine.callBackWorkItem(workItemID);
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Loads the stored instance, takes its current work item id and returns that item's name through
   * the engine. If any step fails, the stack trace is printed and null is returned.
   */
  public String getCurrentActivityName(String processInstanceId, String userID)
  {
    String packageName = "wfInterface";
    String logicName = "biz.bizGetCurrentActName";
    try {
      return this.wfEngine.getWorkItem(loadProcessInstance(processInstanceId).getCurrentWorkitemId()).getName();
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Exposes the engine typed as a plain Object.
   */
  public Object getInternalEngine()
  {
    return this.wfEngine;
  }

  /**
   * Reads the instance from the store rather than from the engine and converts it with WAPIHelper.
   * Store failures are rethrown as WMWorkflowException.
   */
  public WMProcessInstance getProcessInstance(String processInstanceId)
    throws WMWorkflowException
  {
    try {
      return WAPIHelper.fromProcessInstance(loadProcessInstance(processInstanceId));
    }
    catch (StoreException e) {
      throw new WMWorkflowException(e);
    }
  }

  public boolean terminateProcessInstance(String processInstanceId, String userID)
  {
    return changeProcessInstanceState(processInstanceId, 4);
  }

  /**
   * Shared by suspend (1), resume (2) and terminate (4), which pass these codes straight to the
   * engine; any engine exception becomes false.
   */
  private boolean changeProcessInstanceState(String processInstanceId, int state)
  {
    try {
      this.wfEngine.changeProcessInstanceState(processInstanceId, state);
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  // 流转产生的事情由nextPerson处理
  private void assign(String workItemId, String nextPerson) throws StoreException
  {
    WorkItem workItem = (WorkItem)StoreFactory.getWorkItem().getEntity(workItemId, false);
    workItem.setParticipant(nextPerson);
    workItem.setPerformer(nextPerson);
    StoreFactory.getWorkItem().updateEntity(workItem);
  }

  // 引擎中状态为state、column(参与者或执行人，可为逗号分隔的多人)含user的事情，按pageCond分页(length为0时不分页)
  private PageListData findWorkItems(int state, String column, String user, PageCond pageCond)
  {
    PageListData pageList = new PageListData();
    pageList.setList(new ArrayList());
    try {
      // The column is wrapped in commas and matched against "%,user,%", so only whole names match:
      // user "li" matches ",li,wang," but not ",lin,". Rows come back ordered by id.
      List list = HibernateSpringTools.getHibernateTemplate().find("from WorkItem w where w.state=" + state
        + " and (',' || w." + column + " || ',') like ? order by w.id", "%," + user + ",%");
      // The total is counted before slicing, and both bounds are clamped to the list size. With 25
      // rows, begin 20 and length 10 gives rows 20 to 24, and begin 30 gives an empty page.
      pageList.setTotalCount(list.size());
      if (pageCond.getLength() > 0)
        list = list.subList(Math.min(pageCond.getBegin(), list.size()), Math.min(pageCond.getBegin() + pageCond.getLength(), list.size()));
      pageList.setList(WAPIHelper.fromWorkItems(list));
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    return pageList;
  }

  /**
   * Loads the instance entity from the store; getCurrentActivityName and getProcessInstance use
   * it.
   */
  private ProcessInstance loadProcessInstance(String processInstanceId) throws StoreException
  {
    return (ProcessInstance)StoreFactory.getProcessInstance().getEntity(processInstanceId, false);
  }

  public WorkflowEngine getWfEngine()
  {
    return this.wfEngine;
  }

  /**
   * Must be called before any method that uses the engine.
   */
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
