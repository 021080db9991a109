/*
 * Declares the higher-level workflow operations behind form-driven screens. It covers starting,
 * ending, suspending and resuming processes; moving a form to its next activity; forking,
 * cancelling, calling back and joining parallel activities; and acting on pending items. It also
 * loads forms, lists pending items with or without pagination, builds participant trees, and
 * returns the underlying services and the IWFEngine delegate. Many operations take the current
 * IActionForm and the acting BasicPersonInfo and declare BizException.
 */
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

public interface IWorkflowExtEngine
{
  /**
   * Bean name constant; code that looks the engine up by name should use it rather than repeating
   * the literal.
   */
  public static final String SPRINGBEANNAME = "workFlowService";
  /**
   * Key, id and title of a root node; the title means "candidate participants".
   */
  public static final String ROOTNODE = "root";
  public static final String ROOTNODEID = "1";
  public static final String ROOTNODETITLE = "候选参与者";
  /**
   * Fixed activity labels: schedule, return to the previous handler, return to the drafter, no
   * following activity, and the prefix "return:". Matching against them needs the exact Chinese
   * characters.
   */
  public static final String SCHEDULEACTIVITY = "调度";
  public static final String RETURNACTIVITY = "返回上一处理人";
  public static final String FIRSTACTIVITY = "返回拟稿人";
  public static final String NOMOREACTIVITY = "无后续环节";
  public static final String BACKACTIVITY = "返回:";

  public String startProcess(IActionForm form, BasicPersonInfo person, String processDefinitionId, Class formClass)
    throws BizException;

  public void endProcess(IActionForm form, BasicPersonInfo person, Class formClass)
    throws BizException;

  public void suspendProcess(BasicPersonInfo person, String workItemId)
    throws BizException;

  public void resumeProcess(BasicPersonInfo person, String workItemId)
    throws BizException;

  public void startRelationProcess(IActionForm form, BasicPersonInfo person, Class formClass)
    throws BizException;

  public String notifyRelationProcess(IActionForm form, BasicPersonInfo person, Class formClass)
    throws BizException;

  /**
   * The next participants arrive as an IUserSelectForm, and the method returns an IActionForm for
   * the caller to continue with.
   */
  public IActionForm moveToNextActivity(IActionForm form, BasicPersonInfo person, IUserSelectForm userSelectForm)
    throws BizException;

  /**
   * Unlike moveToNextActivity, participants here come as a Map, one entry per forked branch as the
   * parameter name suggests.
   */
  public void forkActivity(IActionForm form, BasicPersonInfo person, Map forkParticipants)
    throws BizException;

  /**
   * cancelForkActivity and callbackForkActivity take a forced flag, as callBackPending does, and
   * return a String result.
   */
  public String cancelForkActivity(IActionForm form, BasicPersonInfo person, boolean forced)
    throws BizException;

  public String callbackForkActivity(IActionForm form, BasicPersonInfo person, String activityNames, boolean forced)
    throws BizException;

  public void joinActivity(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public boolean multiCompleteStrategy(IActionForm form, BasicPersonInfo person);

  /**
   * Two listing overloads: the unpaged one declares BizException, while the one taking Pagination
   * declares plain Exception, so callers must catch differently.
   */
  public List getPendings(PendingCriterion criterion, Map handlers)
    throws BizException;

  public List getPendings(Pagination pagination, PendingCriterion criterion, Map handlers)
    throws Exception;

  public String callBackPending(IActionForm form, BasicPersonInfo person, boolean forced)
    throws BizException;

  public String sendBackPending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public void deliverPending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public String clonePending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public void carbonCopyPending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public String drawPostPending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  public String dropPostPending(IActionForm form, BasicPersonInfo person)
    throws BizException;

  /**
   * loadNewForm is keyed by process definition and activity name, whereas loadWorkForm is keyed by
   * work item and activity definition id.
   */
  public IActionForm loadNewForm(BasicPersonInfo person, String processDefinitionId, String activityName, Class formClass)
    throws BizException;

  public IActionForm loadWorkForm(BasicPersonInfo person, String workItemId, String activityDefId, Class formClass)
    throws BizException;

  public List getForkActivities(String workItemId);

  public List getRunningForkActivities(String workItemId);

  public List getFollowingActivities(IUserSelectForm userSelectForm, WMWorkItem workItem, boolean isScheduler)
    throws Exception;

  public IECTreeNodeForOrg getOrganizationTree();

  public IECTreeNodeForOrg getThisDepartmentTree();

  public IECTreeNodeForOrg getUserTree(String userIDs);

  /**
   * getUserTree is overloaded four ways: by a String of user ids, by selection form and activity,
   * or by current work item and person, optionally narrowed to a selected activity. The last three
   * declare Exception.
   */
  public IECTreeNodeForOrg getUserTree(IUserSelectForm userSelectForm, String activityName)
    throws Exception;

  public IECTreeNodeForOrg getUserTree(String currentWorkItemId, BasicPersonInfo person)
    throws Exception;

  public IECTreeNodeForOrg getUserTree(String currentWorkItemId, BasicPersonInfo person, String selectedActivityName)
    throws Exception;

  public WMWorkItem getWorkItem(String workItemId);

  public ActivityInfoForm getActivityInfoForm(String workItemId);

  public DefinitionService getDefinitionService();

  public IOrganizationService getOrganizationService();

  public PendingService getPendingService();

  public WorkflowAssistantService getWorkflowAssistantService();

  public void clear();

  public IWFEngine getWfDelegate();

  /**
   * Configuration lookups keyed by process definition id, and for activities also by activity
   * name.
   */
  public WFActivityConfig getActivityConfig(String processDefinitionId, String activityName);

  public WFProcessConfig getProcessConfig(String processDefinitionId);

  /**
   * Takes the application form and its WorkFlowForm separately, along with the person, and returns
   * the URL as a String.
   */
  public String getOpenURL(IActionForm form, WorkFlowForm workFlowForm, BasicPersonInfo person);
}
