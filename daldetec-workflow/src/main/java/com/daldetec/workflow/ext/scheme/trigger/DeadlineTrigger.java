/*
 * Workflow action handler run when a work item passes its deadline. It loads the item's extension
 * info and reads the deadline mode. Depending on that mode, it first tries to force the task back
 * to the handler of the previous step, then messages the administrator role. The message mentions
 * the callback only when the callback succeeded. All data comes through the extension engine's DAO
 * and services.
 */
package com.daldetec.workflow.ext.scheme.trigger;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.engine.IActionHandler;
import com.daldetec.engine.WorkflowContext;
import com.daldetec.workflow.ext.WorkflowExtEngine;
import com.daldetec.workflow.ext.model.ActivityExtInfoForm;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.MessageForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.service.ConversionService;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class DeadlineTrigger implements IActionHandler 
{

	private static Logger logger = Logger.getLogger( DeadlineTrigger.class );
	/*
	<trigger asynch="false">
		<handler type="class">
		<arg type="class">com.daldetec.workflow.ext.scheme.trigger.DeadlineTrigger</arg>
		</handler>
	</trigger>
*/
	/**
	 * 处理超时的环节:
	 * 1.将有回收被标识的环节强制收回。
	 * 2.配置了发送超时消息给管理员，需要调用消息发送方法。
	 */
	public void execute(WorkflowContext workflowContext) throws Exception 
	{
		String workItemId = Long.toString( workflowContext.getWorkItem().getId());
		logger.info("环节["+workItemId+"]已经超时！");
		
		// Without extension info no deadline handling is configured, so the handler returns
		// without doing anything.
		ActivityExtInfoForm actExtInfo = (ActivityExtInfoForm) getDao().load(ActivityExtInfoForm.class, workItemId);
		if( actExtInfo == null )
			return ;
		//按照deadlineMode类型进行不同的业务处理。
		String mode = actExtInfo.getDeadlineMode();
		if( mode != null )
		{
			// This text stays empty unless the callback succeeds, so the admin message only says
			// the task was recalled when it really was.
			String addtionalMsg = "";
			//回收待办
			if( mode.indexOf("callback")>=0 )
			{
				if( callbackOvertimePending(workItemId) )
					addtionalMsg = "已经被系统强制收回.";
			}
			//消息提醒管理员
			if( mode!=null && mode.indexOf("message")>=0 )
			{
				//系统记录的是超时时间。
				sendMessgerToAdmin(workItemId,actExtInfo.getDeadline(),addtionalMsg);
			}
		}
	}
	
	/**
	 * Finds the parent activity of the overdue item and treats the first pending entry of that
	 * parent as the previous handler. It loads that handler's work form against the current
	 * activity definition, then asks the engine to call the task back. The method returns true
	 * only when callBackPending returns null; the other paths log and return false.
	 */
	private boolean callbackOvertimePending(String workItemId)
	{
		logger.info("将已经超时的环节["+workItemId+"]强制收回！");
		
		/**
		 * 根据超时环节，获得上一环节workitem，获得上一环节的处理人，从处理人表单保持的信息，获得上一处理人的表达数据，进行callback操作。
		 */
		ActivityInfoForm cActInfo = (ActivityInfoForm)getDao().load(ActivityInfoForm.class, workItemId);
		// Both the current record and its parent activity must exist; a missing one throws here
		// instead of returning false.
		ActivityInfoForm preActInfo = (ActivityInfoForm)getDao().load(ActivityInfoForm.class,cActInfo.getParentActivityId() );
		
		List list  = WorkflowExtEngine.getExtEngine().getPendingService().getActivityPendingList(preActInfo.getId().toString()  );
		if( list!=null && list.size()!=0 )
		{
			//取出上一环节的处理人的信息。
			PendingForm preAssignPendingForm = (PendingForm)list.get(0);
			//根据任务处理人的信息，取出处理人的基本信息
			BasicPersonInfo user =  WorkflowExtEngine.getExtEngine().getOrganizationService().getBasicPersonInfo(preAssignPendingForm.getOwnerID(), preAssignPendingForm.getOwnerDeptName());
			//从之前的环节处理数据来获取
			IActionForm cActForm = null;
			try
			{
				cActForm = WorkflowExtEngine.getExtEngine().loadWorkForm(	
															//上一环节处理人的信息
															user,
															//上一环节的主键
															preActInfo.getId().toString(),
															//当前环节的定义id
															cActInfo.getActivityDefId() 
															,null);
			}
			catch(Exception exp)
			{
				logger.error("无法收回超时任务["+workItemId+"], 无法加载IActionForm["+preAssignPendingForm.getOwnerID()+","+preActInfo.getId()+","+cActInfo.getActivityDefId()+"]");
				return false;
			}
			//完成回收的动作
			try
			{
				String msg  = WorkflowExtEngine.getExtEngine().callBackPending(cActForm,user,true);
				logger.info(msg);
				// A null message means success; any returned text counts as a failure reason and
				// has just been logged.
				return msg == null;
			}
			catch( Exception exp )
			{
				// Exceptions from the callback fall through to the final return false.
				exp.printStackTrace();
			}
		}
		else
			logger.error("无法收回超时任务["+workItemId+"]!");
		return false;
	}
	
	//向管理员发送消息，通知超时的环节
	private void sendMessgerToAdmin(String workItemId,Date deadline,String addtionalMsg)
	{
		logger.info("向管理员发送超时消息！");
		
		ActivityInfoForm actInfo = (ActivityInfoForm)getDao().load(ActivityInfoForm.class, workItemId);
		
		String bussinessName = WorkflowExtEngine.getExtEngine().getPendingService().getPendingTitle(workItemId);
		
		String processName = WorkflowExtEngine.getExtEngine().getWorkflowAssistantService().getProcessDefinitionName(actInfo.getProcessDefinitionId());
		
		//超时环节的任务标题标题
		String title = processName+"["+bussinessName+"]"+"流程中的环节["+actInfo.getActivityDefId() +"]"+"超时!";
		String content = actInfo.getParticipantCN()+"没有在规定时间["+
							ConversionService.DateToString(deadline)+"]内，将"+
						processName+"["+bussinessName+"]"+"流程中的环节["+actInfo.getActivityDefId() +"]"+
						"完成,请管理员做相关处理。"+
						"附加信息："+addtionalMsg;
		
		MessageForm msgForm = new MessageForm();
		msgForm.setTitle(title);
		msgForm.setType(MessageForm.TYPE_flow);
		msgForm.setContent(content);
		msgForm.setSender("系统消息");
		msgForm.setReceiverRoleName("管理员");
		msgForm.setSendTime( new Date() );
		msgForm.setState(MessageForm.STATE_noread);
		
		WorkflowExtEngine.getExtEngine().getMessagerService().sendMessage(msgForm);
	}
	
	private DbHandleDao getDao()
	{
		return WorkflowExtEngine.getExtEngine().getDao();
	}
	
}
