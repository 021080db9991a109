package com.daldetec.workflow.ext;

import com.daldetec.easycare.common.exception.BizException;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.workflow.delegate.IWFEngine;
import com.daldetec.workflow.ext.metadata.WFActivityConfig;
import com.daldetec.workflow.ext.metadata.WFProcessConfig;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.service.DefinitionService;
import com.daldetec.workflow.ext.service.PendingService;
import com.daldetec.workflow.ext.service.WorkflowAssistantService;
import com.daldetec.workflow.ext.util.IUserSelectForm;
import com.daldetec.workflow.ext.util.Pagination;
import com.daldetec.workflow.ext.util.PendingCriterion;

import java.util.List;
import java.util.Map;

import org.wfmc.wapi.WMWorkItem;

public abstract interface IWorkflowExtEngine
{
  public static final String SPRINGBEANNAME = "workFlowService";
  public static final String ROOTNODE = "root";
  public static final String ROOTNODEID = "1";
  public static final String ROOTNODETITLE = "候选参与者";
  public static final String SCHEDULEACTIVITY = "调度";
  public static final String RETURNACTIVITY = "返回上一处理人";
  public static final String FIRSTACTIVITY = "返回拟稿人";
  public static final String NOMOREACTIVITY = "无后续环节";
  public static final String BACKACTIVITY = "返回:";

  public abstract String startProcess(IActionForm form, BasicPersonInfo person, String processDefinitionId, Class formClass)
    throws BizException;

  public abstract void endProcess(IActionForm form, BasicPersonInfo person, Class formClass)
    throws BizException;

  public abstract void suspendProcess(BasicPersonInfo person, String workItemId)
    throws BizException;

  public abstract void resumeProcess(BasicPersonInfo person, String workItemId)
    throws BizException;

  public abstract void startRelationProcess(IActionForm form, BasicPersonInfo person, Class formClass)
    throws BizException;

  public abstract String notifyRelationProcess(IActionForm form, BasicPersonInfo person, Class formClass)
    throws BizException;

  public abstract IActionForm moveToNextActivity(IActionForm form, BasicPersonInfo person, IUserSelectForm userSelectForm)
    throws BizException;

  public abstract void forkActivity(IActionForm form, BasicPersonInfo person, Map forkParticipants)
    throws BizException;

  public abstract String cancelForkActivity(IActionForm form, BasicPersonInfo person, boolean forced)
    throws BizException;

  public abstract String callbackForkActivity(IActionForm form, BasicPersonInfo person, String activityNames, boolean forced)
    throws BizException;

  public abstract void joinActivity(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public abstract boolean multiCompleteStrategy(IActionForm form, BasicPersonInfo person);

  public abstract List getPendings(PendingCriterion criterion, Map handlers)
    throws BizException;

  public abstract List getPendings(Pagination pagination, PendingCriterion criterion, Map handlers)
    throws Exception;

  public abstract String callBackPending(IActionForm form, BasicPersonInfo person, boolean forced)
    throws BizException;

  public abstract String sendBackPending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public abstract void deliverPending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public abstract String clonePending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public abstract void carbonCopyPending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public abstract String drawPostPending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public abstract String dropPostPending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public abstract IActionForm loadNewForm(BasicPersonInfo person, String processDefinitionId, String activityName, Class formClass)
    throws BizException;

  public abstract IActionForm loadWorkForm(BasicPersonInfo person, String workItemId, String activityDefId, Class formClass)
    throws BizException;

  public abstract List getForkActivities(String workItemId);

  public abstract List getRunningForkActivities(String workItemId);

  public abstract List getFollowingActivities(IUserSelectForm userSelectForm, WMWorkItem workItem, boolean isScheduler)
    throws Exception;

  public abstract IECTreeNodeForOrg getOrganizationTree();

  public abstract IECTreeNodeForOrg getThisDepartmentTree();

  public abstract IECTreeNodeForOrg getUserTree(String userIDs);

  public abstract IECTreeNodeForOrg getUserTree(IUserSelectForm userSelectForm, String activityName)
    throws Exception;

  public abstract IECTreeNodeForOrg getUserTree(String currentWorkItemId, BasicPersonInfo person)
    throws Exception;

  public abstract IECTreeNodeForOrg getUserTree(String currentWorkItemId, BasicPersonInfo person, String selectedActivityName)
    throws Exception;

  public abstract WMWorkItem getWorkItem(String workItemId);

  public abstract ActivityInfoForm getActivityInfoForm(String workItemId);

  public abstract DefinitionService getDefinitionService();

  public abstract IOrganizationService getOrganizationService();

  public abstract PendingService getPendingService();

  public abstract WorkflowAssistantService getWorkflowAssistantService();

  public abstract void clear();

  public abstract IWFEngine getWfDelegate();

  public abstract WFActivityConfig getActivityConfig(String processDefinitionId, String activityName);

  public abstract WFProcessConfig getProcessConfig(String processDefinitionId);

  public abstract String getOpenURL(IActionForm form, WorkFlowForm workFlowForm, BasicPersonInfo person);
}
