/*
 * Works out the form roles of the session user for a form bound to a workflow. With no current
 * work item, only AUTHOR is returned. Otherwise it walks the work item's user-operation records,
 * choosing roles by activity type: person activities give AUTHOR or CURRENTAUTHOR, and post
 * activities give POST_ACTOR or POST_USER. It then adds PASSAUTHOR for past handlers and DEFAULT
 * for finished process instances. A set removes duplicate roles.
 */
package com.daldetec.workflow.ext.service;

import com.ec.api.ContextHelper;
import com.ec.form.IFormIntercepter;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.ext.dao.WorkflowDao;
import com.daldetec.workflow.ext.metadata.WFAFormControl;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.UseroperateForm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 流程的表单拦截器
 */
public class WorkFlowIntercepter implements IFormIntercepter {
	
	/** DAO接口 */
	private WorkflowDao wfDAO;
	
	/** 助手类 */
	private WorkflowAssistantService assistantService;

	/**
	 * 构造方法
	 * 
	 * @param wfDAO
	 *            DAO接口
	 * @param assistantService
	 *            助手类
	 */
	public WorkFlowIntercepter(WorkflowDao wfDAO, WorkflowAssistantService assistantService) {
		this.wfDAO = wfDAO;
		this.assistantService = assistantService;
	}

	@Override
	public List calcRoles(String formName, Object data) {
		/** 返回的角色列表 */
		List roleList = new ArrayList();
		/** 角色set，避免重复 */
		Set roleSet = new HashSet();

		BasicPersonInfo curPerson = null;
		// Without a context, curPerson stays null. The user list is then null, so the loop below
		// never dereferences it.
		if (ContextHelper.getContext() != null) {
			curPerson = (BasicPersonInfo) ContextHelper.getContext().getSessionAttibute("EC_CURRUSER");
		}
		IActionForm pojo = (IActionForm) data;
		String workItemId = pojo.getWorkflowform().getCurrentWorkItemID();
		if (workItemId == null) {
			roleList.add(WFAFormControl.AUTHOR);
			return roleList;
		}
		/** 当前用户是否处理人 */
		boolean isCurrent = false;
		List userList = curPerson == null ? null : wfDAO.getUserOperateForms(workItemId);
		// The activity is loaded even when no user is known. workItemId must parse as an integer.
		ActivityInfoForm activity = wfDAO.loadActivityForm(new Integer(workItemId));
		if (userList != null && userList.size() > 0) {
			for (int i = 0; i < userList.size(); i++) {
				UseroperateForm userForm = (UseroperateForm) userList.get(i);
				if (activity.getActivityType().equals(ActivityInfoForm.TYPE_PERSON)) {
					// Only a write-permission record owned by the user counts. The first match
					// ends the loop.
					if (UseroperateForm.POPEDOM_WRITE.equals(userForm.getPopedom())
							&& userForm.getPersonID().equals(curPerson.getLogName())) {
						isCurrent = true;
						if (assistantService.isStartActivity(workItemId)) {
							roleSet.add(WFAFormControl.AUTHOR);
							break;
						} else {
							roleSet.add(WFAFormControl.CURRENTAUTHOR);
							break;
						}
					}
				} else if (activity.getActivityType().equals(ActivityInfoForm.TYPE_POST)) {
					PendingForm postPending = wfDAO.loadPendingForm(userForm.getPendingId());
					// For an opened post task, its owner is the actor. Other users are checked
					// against the post name taken from the fourth colon-separated field of the
					// remark, so the remark must have at least four fields.
					if (postPending.getOpenState().equals(PendingForm.PENDING_OPENSTATE_OPENED)) {
						if (curPerson.getLogName().equals(postPending.getOwnerID())) {
							roleSet.add(WFAFormControl.POST_ACTOR);
						} else {
							// 从pending的备注中取出岗位名称
							String postInString = postPending.getRemark().split(":")[3];
							if (assistantService.isInPost(curPerson, postInString)) {
								roleSet.add(WFAFormControl.POST_USER);
							}
						}

					} else {
						/* 其他岗位的处理人对公共岗位的访问是 POST_USER */
						if (assistantService.isInPost(curPerson, postPending.getOwnerID())) {
							// For an unopened post task, the owner id itself is treated as the
							// post.
							roleSet.add(WFAFormControl.POST_USER);
						}
					}
				}
			}
		}

		// PASSAUTHOR is skipped for the current write handler.
		if (!isCurrent && curPerson != null
				&& assistantService.isHandlingPerson(curPerson.getLogName(), pojo.getWorkflowform()
						.getProcessInstanceID())) {
			roleSet.add(WFAFormControl.PASSAUTHOR);
		}
		// This check runs even when no user is known.
		if (assistantService.isProcessInstanceFinished(pojo.getWorkflowform().getProcessInstanceID())) {
			roleSet.add(WFAFormControl.DEFAULT);
		}
		// The HashSet gives no fixed role order.
		roleList.addAll(roleSet);
		return roleList;
	}

}
