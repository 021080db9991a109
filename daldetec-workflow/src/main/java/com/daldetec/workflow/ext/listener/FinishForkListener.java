/*
 * Runs before work is assigned in a countersign step. It sets the actor role for the current work
 * item from that item's state, then decides whether the workflow continues, based on the current
 * person's organization roles. Subclasses can change the blocking role by overriding joinRole.
 */
package com.daldetec.workflow.ext.listener;

import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.ext.WorkflowExtEngine;
import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;
import com.daldetec.workflow.ext.event.ActivityInstanceExtEvent;
import com.daldetec.workflow.ext.event.WorkflowLinkContext;
import com.daldetec.workflow.ext.model.ActivityInfoForm;

import java.util.ArrayList;
import java.util.List;

/**
 * 会签累计人，分配任务之前检查，此人是否有权限签批
 *
 */
public class FinishForkListener extends AbstractWorkflowIntercepter {

	public static String FORMROLE_JOIN  ="结束会签人";
	public static String FORMROLE_JOIN_DONE  ="结束会签经手人";
	
	public void loadActorRoles(ActivityInstanceExtEvent event)
			throws Exception {
		WorkflowLinkContext ctx = (WorkflowLinkContext) event.getSource();	
		BasicPersonInfo curPerson = ctx.getCurrentPerson();
		List formRole = new ArrayList();
		IActionForm pojo = (IActionForm) ctx.getFromPOJO();
	   String currentWorkItemId = pojo.getWorkflowform().getCurrentWorkItemID();
	   // The current work item ID from the submitted form is the key for the ActivityInfoForm
	   // lookup.
	   ActivityInfoForm  activity = (ActivityInfoForm) ctx.getDao().load(ActivityInfoForm.class, currentWorkItemId);	   
	   // Compared by intValue because the state constants are Integer objects. State 0 (in
	   // processing) gives the first role; any other state, such as 1 (completed), gives the
	   // second.
	   if(activity.getActivityState().intValue() == ActivityInfoForm.STATE_INPROCESSING.intValue()){
		   formRole.add(FORMROLE_JOIN);
	   }else{
		   formRole.add(FORMROLE_JOIN_DONE);
	   }
	    
		ctx.setActorRoles(formRole);
		List roleList=WorkflowExtEngine.getExtEngine().getOrganizationService().getPersonRoleList(curPerson.getLogName());
		// 没有分配角色无需拦截
		if(roleList==null){
			event.setToBeContinue(true);
			return ;
		}
		// Stops at the first role equal to joinRole(). An empty list falls through and continues,
		// just like a null one.
		for(int i=0;i<roleList.size();i++){
			String role=(String) roleList.get(i);
			if(role.equals(joinRole())){
				event.setToBeContinue(false);
				return ;
			}			
		}
		event.setToBeContinue(true);
	}
	
	
	
	public String joinRole(){
		return "部门领导";
	}
	
	
	
	
}
