/*
 * Backs a form that chooses the handlers for the next workflow activity and then moves the work
 * item forward. initData takes the work item ID and the scheduler flag from request parameters.
 * getActivities runs initial, which is guarded by isInitialized; initial loads the following
 * activities, the user tree for changeActivity, the start and single-participant flags, and the
 * mode text and multi-person strategy from the engine. onPerform splits selectedPerson into path,
 * IDs, names and department, writes them into the loaded workflow form, and moves to the next
 * activity if the form has a current work item. It then posts a script that closes the window.
 */
package com.daldetec.workflow.web;

import com.ec.api.ContextHelper;
import com.ec.common.web.AbstractAuthModule;
import com.ec.framework.commons.JsService;
import com.ec.module.define.Init;
import com.daldetec.easycare.common.exception.BizException;
import com.daldetec.easycare.component.SelectItem;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.workflow.ext.EnginexHelper;
import com.daldetec.workflow.ext.model.ProcessInstanceExtForm;
import com.daldetec.workflow.ext.service.ConversionService;
import com.daldetec.workflow.ext.util.IUserSelectForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.wfmc.wapi.WMWorkItem;

public class UserSelectFormBB extends AbstractAuthModule implements
		IUserSelectForm,Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set to true only as the last step of initial. An exception that escapes part way through
	 * leaves it false, so the next getActivities call runs the whole load again.
	 */
	private boolean isInitialized = false;

	// 任务ID
	private String currentWorkItemID;

	/**
	 * Only the exact value "1" means scheduling; null or any other value means it does not.
	 * initial and isScheduler both apply this test.
	 */
	private String isTaskScheduler;

	// 起始节点名称（机器名称）
	private String preActivity;

	// 起始环节中文名
	private String preActivityCN;

	// 目标节点名称（机器名称，针对驳回流程）
	private String firstActivity;

	// 目标节点中文名（针对驳回流程）
	private String firstActivityCN;

	// mode=post 显示岗位选择，否则显示用户选择
	private String mode = "person";

	// 修改处理人的环节名称（一般为下一环节名称）
	private String changeActivity;

	// 缺省人员ID
	private String defaultActor;

	// 下一环节活动列表
	private List activities;

	// 用户树
	private IECTreeNodeForOrg authTree;

	// 是否流程起始环节
	private String start;

	// 模式（单人/多人/岗位模式）
	private String modeText;

	// 多人模式 0 or 1
	private String multiMode;

	// 多人模式完成策略
	private String multiCompleteStrategy;
	/**
	 * Keeps "100" unless the configured strategy has the form "Scale:<n>" with a non-empty n.
	 */
	private String multiCompleteStrategyScale = "100";

	// 是否单一用户
	private String singleParticipant;

	// 是否首次加载（首次加载时获取下一环节列表）
	private String firstLoad = "true";

	// 多人模式完成策略选项
	private List multiCompleteStrategyList;

	// 选择的处理人
	private String selectedPerson;

	// 多人模式处理结果
	private String multiCompleteStrategyResult;

	// 业务类
	private Class bizClass;

	// 环节扩展对象
	private Object activityExt;

	// 流程实例扩展信息
	private ProcessInstanceExtForm processInstanceExt = new ProcessInstanceExtForm();

	public UserSelectFormBB() {

	}

	/**
	 * Each field is overwritten only when its request parameter is present, so values already set
	 * through setters survive a request that lacks them.
	 */
	@Init(type = "form")
	public void initData() throws BizException {

		// 获得当前任务ID
		String currentWorkItemID = this.getParameter("currentWorkItemID");
		if (currentWorkItemID != null) {
			this.currentWorkItemID = currentWorkItemID;
		}

		// 工作流任务调度
		String isTaskScheduler = this.getParameter("isTaskScheduler");
		if (isTaskScheduler != null) {
			this.setIsTaskScheduler(isTaskScheduler);
		}
	}

	public void initial() {

		// The load runs once per object; a second page render reuses the state stored by the
		// first.
		if (this.isInitialized)
			return;

		WMWorkItem workItem = EnginexHelper.enginex
				.getWorkItem(currentWorkItemID);

		// Applies the same "1" test as isScheduler().
		boolean isScheduler = isTaskScheduler != null
				&& isTaskScheduler.equals("1") ? true : false;

		// 仅在首次加载时获取下一活动列表
		if (Boolean.parseBoolean(firstLoad)) {
			// Boolean.parseBoolean is true only for "true" in any letter case. For any other value
			// the activity list is left as it was, either null or whatever setActivities stored.
			try {
				// 获得下一活动列表
				this.activities = EnginexHelper.enginex.getFollowingActivities(
						this, workItem, isScheduler);
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the page receives an empty list instead of null.
				this.activities = new ArrayList();
			}
		}
		// The tree is built for changeActivity. If this call throws any exception, the whole
		// organization tree is used instead.
		try {
			// 获取权限树
			this.authTree = EnginexHelper.enginex.getUserTree(this,
					changeActivity);
		} catch (Exception e) {
			e.printStackTrace();
			this.authTree = EnginexHelper.enginex.getOrganizationTree();
		}

		// 是否是起点
		start = Boolean.toString(EnginexHelper.enginex
				.getWorkflowAssistantService().isStartActivity(
						currentWorkItemID));

		// 单人或多人
		singleParticipant = Boolean
				.toString(ConversionService.isTreeSingleLeaf(this.authTree));

		// 流程模式
		this.multiMode = EnginexHelper.enginex.getDefinitionService()
				.getMultiMode(workItem.getProcessDefinitionId(),
						this.getChangeActivity());
		// Mode "post" takes priority over multiMode; in that case multiCompleteStrategy is never
		// loaded and stays as previously set.
		if (this.mode.equals("post")) {
			this.modeText = "岗位模式";
		} else {
			if ("1".equals(multiMode)) {

				this.modeText = "多人模式";
				// 多人模式完成策略，"Scale:比例"形式时取出比例，策略记为Scale
				this.multiCompleteStrategy = EnginexHelper.enginex
						.getDefinitionService().getMultiCompleteStrategy(
								workItem.getProcessDefinitionId(),
								this.getChangeActivity());
				// "Scale:60" sets the scale to "60" and the strategy to "Scale". "Scale:" splits
				// into one part because trailing empty strings are dropped, so the scale stays
				// "100". "All" is left unchanged.
				if (this.multiCompleteStrategy.startsWith("Scale")) {
					if (this.multiCompleteStrategy.split(":").length > 1
							&& this.multiCompleteStrategy.split(":")[1]
									.length() > 0) {
						this.multiCompleteStrategyScale = this.multiCompleteStrategy
								.split(":")[1];
					}
					this.multiCompleteStrategy = "Scale";
				}
			} else {
				this.modeText = "单人模式";
			}
		}
		// 添加下拉框的初始值
		this.multiCompleteStrategyList = new ArrayList();

		// 增加下拉框元素
		this.multiCompleteStrategyList.add(new SelectItem("All", "全部"));
		// The option values are All, Any, Scale and Turn; "Scale" is the same name a "Scale:<n>"
		// strategy is reduced to above.
		this.multiCompleteStrategyList.add(new SelectItem("Any", "任一"));
		this.multiCompleteStrategyList.add(new SelectItem("Scale", "部分"));
		this.multiCompleteStrategyList.add(new SelectItem("Turn", "顺次"));

		this.isInitialized = true;
	}

	/**
	 * 执行转移
	 * 
	 * @return
	 * @throws BizException
	 */
	public String onPerform() throws BizException {
		// 当前操作员
		BasicPersonInfo currentPerson = this.getCurrentPersonInfo();
		// Publishes this request's context through ContextHelper before the engine calls that
		// follow.
		ContextHelper.setContext(this.getContext());
		IActionForm af = EnginexHelper.enginex.loadWorkForm(currentPerson,
				this.getCurrentWorkItemID(), null, null);

		WorkFlowForm form = af.getWorkflowform();
		// Read before any of the form's fields change; it later decides whether the item is moved.
		String oldID = form.getCurrentWorkItemID();

		// Expected form "path@#@id/name,id/name@#@department". For example,
		// "P1@#@u1/Zhang,u2/Li@#@D1" gives IDs "u1,u2", names "Zhang,Li", path "P1" and department
		// "D1". Fewer than three parts, or a person without "/", makes the indexing below throw
		// ArrayIndexOutOfBoundsException.
		String sel = this.getSelectedPerson();
		// path、id、cn、dep
		String[] seldItem = sel.split("@#@");

		String[] persons = seldItem[1].split(",");
		String selID = "", selCN = "";
		// Builds two comma-joined lists whose positions match, so the n-th ID belongs to the n-th
		// name.
		for (int i = 0; i < persons.length; i++) {
			String logID_CNs = persons[i];
			String[] logID_CN = logID_CNs.split("/");
			if (i == 0) {
				selID = logID_CN[0];
				selCN = logID_CN[1];
			} else {
				selID += "," + logID_CN[0];
				selCN += "," + logID_CN[1];
			}
		}

		// 增加调度状态
		if (isScheduler()) {
			// Under scheduling the next path is set to "调度", regardless of the selected path.
			form.setNextPath("调度");
		}

		form.setCurPathState(seldItem[0]);
		form.setOwnPersonIDs(selID);
		form.setOwnPersonCNs(selCN);
		form.setOwnDepartments(seldItem[2]);

		// 当前处理部门
		af.getOwnform().setCurrentDepartment(seldItem[2]);

		// 多人模式处理结果
		form.setRemark(this.getMultiCompleteStrategyResult());

		// With no current work item ID the form fields are still set but nothing is moved, and the
		// window is closed anyway.
		if(oldID!=null && !oldID.equals("")){
			EnginexHelper.enginex.moveToNextActivity(af, currentPerson,this);
		}

		// Returns null after writing the close script, so no navigation outcome is produced.
		String js = "window.close();";
		JsService.postJavascriptOnHTML(this.getContext().getRequest(), this
				.getContext().getResponse(), js);
		return null;

	}

	/**
	 * 下一环节列表
	 * 
	 * @return
	 */
	public List getActivities() {
		// Only this getter triggers initial. getAuthTree, getModeText, getStart and the others
		// return null until getActivities has been called.
		this.initial();
		return activities;
	}

	public String getChangeActivity() {
		return changeActivity;
	}

	public void setChangeActivity(String changeActivity) {
		this.changeActivity = changeActivity;
	}

	public IECTreeNodeForOrg getAuthTree() {
		return authTree;
	}

	public String getMultiMode() {
		return multiMode;
	}

	public void setMultiMode(String multiMode) {
		this.multiMode = multiMode;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getModeText() {
		return modeText;
	}

	public void setModeText(String modeText) {
		this.modeText = modeText;
	}

	public List getMultiCompleteStrategyList() {
		return multiCompleteStrategyList;
	}

	public String getMultiCompleteStrategy() {
		return multiCompleteStrategy;
	}

	public void setMultiCompleteStrategy(String multiCompleteStrategy) {
		this.multiCompleteStrategy = multiCompleteStrategy;
	}

	public String getMultiCompleteStrategyScale() {
		return multiCompleteStrategyScale;
	}

	public void setMultiCompleteStrategyScale(String multiCompleteStrategyScale) {
		this.multiCompleteStrategyScale = multiCompleteStrategyScale;
	}

	public String getMultiCompleteStrategyResult() {
		return multiCompleteStrategyResult;
	}

	public void setMultiCompleteStrategyResult(
			String multiCompleteStrategyResult) {
		this.multiCompleteStrategyResult = multiCompleteStrategyResult;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public void setActivities(List activities) {
		this.activities = activities;
	}

	public void setAuthTree(IECTreeNodeForOrg authTree) {
		this.authTree = authTree;
	}

	public String getDefaultActor() {
		return defaultActor;
	}

	public void setDefaultActor(String defaultActor) {
		this.defaultActor = defaultActor;
	}

	public String getCurrentWorkItemID() {
		return currentWorkItemID;
	}

	public void setCurrentWorkItemID(String currentWorkItemID) {
		this.currentWorkItemID = currentWorkItemID;
	}

	public String getIsTaskScheduler() {
		return isTaskScheduler;
	}

	public void setIsTaskScheduler(String isTaskScheduler) {
		this.isTaskScheduler = isTaskScheduler;
	}

	public boolean isScheduler() {
		boolean isScheduler = false;
		// Only the exact value "1" counts; null or any other value returns false.
		if (isTaskScheduler != null && isTaskScheduler.equals("1")) {
			isScheduler = true;
		}
		return isScheduler;
	}

	public String getPreActivity() {
		return preActivity;
	}

	public void setPreActivity(String preActivity) {
		this.preActivity = preActivity;
	}

	public String getPreActivityCN() {
		return preActivityCN;
	}

	public void setPreActivityCN(String preActivityCN) {
		this.preActivityCN = preActivityCN;
	}

	public String getFirstActivity() {
		return firstActivity;
	}

	public void setFirstActivity(String firstActivity) {
		this.firstActivity = firstActivity;
	}

	public String getFirstActivityCN() {
		return firstActivityCN;
	}

	public void setFirstActivityCN(String firstActivityCN) {
		this.firstActivityCN = firstActivityCN;
	}

	public String getSelectedPerson() {
		return selectedPerson;
	}

	public void setSelectedPerson(String selectedPerson) {
		this.selectedPerson = selectedPerson;
	}

	public String getSingleParticipant() {
		return singleParticipant;
	}

	public void setSingleParticipant(String singleParticipant) {
		this.singleParticipant = singleParticipant;
	}

	public String getFirstLoad() {
		return firstLoad;
	}

	public void setFirstLoad(String firstLoad) {
		this.firstLoad = firstLoad;
	}

	public Object getActivityExt() {
		return activityExt;
	}

	public void setActivityExt(Object activityExt) {
		this.activityExt = activityExt;
	}

	public ProcessInstanceExtForm getProcessInstanceExt() {
		return processInstanceExt;
	}

	public void setProcessInstanceExt(
			ProcessInstanceExtForm processInstanceExt) {
		this.processInstanceExt = processInstanceExt;
	}

	public BasicPersonInfo getCurrentPersonInfo() {
		// The cast throws ClassCastException if the session attribute holds another type.
		return (BasicPersonInfo) this.getContext().getSessionAttibute(
				"EC_CURRUSER");

	}

	public Class getBizClass() {
		return bizClass;
	}

	public void setBizClass(Class bizClass) {
		this.bizClass = bizClass;
	}

}
