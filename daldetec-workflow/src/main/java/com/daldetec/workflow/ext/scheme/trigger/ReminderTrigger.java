/*
 * Workflow action handler that reminds the handler of a work item. It loads the item's extension
 * info and reads the reminder mode keywords. It can refresh the creation time of the item's
 * running pending entries, have the messager service send a reminder carrying the deadline, or
 * both. The email keyword is recognised but does nothing.
 */
package com.daldetec.workflow.ext.scheme.trigger;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.engine.IActionHandler;
import com.daldetec.engine.WorkflowContext;
import com.daldetec.workflow.ext.WorkflowExtEngine;
import com.daldetec.workflow.ext.model.ActivityExtInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ReminderTrigger implements IActionHandler 
{

	private static Logger logger = Logger.getLogger( ReminderTrigger.class );
	
	/**
	 * 监听每个环节的开始事件。
	 * 
	 * 按照ActivityExtInfoForm.reminderMode类型进行不同的处理：
	 * 1.从待办数据表中取出当前环节关联的待办数据，将其创建时间更新为当前时间，也就是提示这个待办任务。
	 * 
	 * 2.生成一个系统消息，通知处理留在当前环节还有多长时间.
	 */
	public void execute(WorkflowContext workflowContext) throws Exception 
	{
		String workItemId = Long.toString( workflowContext.getWorkItem().getId());
		logger.info("催办：环节["+workItemId+"]");
		
		ActivityExtInfoForm actExtInfo = (ActivityExtInfoForm) getDao().load(ActivityExtInfoForm.class, workItemId);
		
		if( actExtInfo == null )
			return ;
		
		//对环节，根据ActivityExtInfoForm的reminderMode设置，进入非超时处理。
		
		String mode = actExtInfo.getReminderMode();
		
		// A null or empty mode, like missing extension info, ends the handler without any
		// reminder.
		if( mode==null || mode.length()==0 )
			return;
		
		if( mode.indexOf("pending")>=0 )
			updatePending(workItemId);
		
		if( mode.indexOf("message")>=0 )
            sendReminderMessage(workItemId,actExtInfo.getDeadline());
		
		//邮件方式暂无处理
		if( mode.indexOf("email")>=0 )
			;
	}
	
	/**
	 * Setting createDate to now makes each running entry look newly created. Entries in other
	 * states are left untouched, and each change is saved on its own.
	 */
	private void updatePending(String workItemId)
	{
		logger.info("向环节["+workItemId+"]发送催办任务！");
		
		List list  = WorkflowExtEngine.getExtEngine().getPendingService().getActivityPendingList(workItemId);
		if( list!=null && list.size()!=0 )
		{
			//更新待办列表的创建时间，也就是当前时间。
			for( int i=0; i<list.size(); i++ )
			{
				PendingForm pendingForm = (PendingForm)list.get(i);
				// Compares int values, because both states are boxed numbers and == on the objects
				// would compare references.
				if( pendingForm.getPendingState().intValue() == PendingForm.PENDING_STATE_RUNNING.intValue() )
				{
					pendingForm.setCreateDate( new Date() );
					getDao().saveOrUpdate(pendingForm);					
				}
			}
		}
		else
			logger.error("当前环节["+workItemId+"]没有产生任务！");
	}
	
	private void sendReminderMessage(String workItemId,Date deadline)
	{
		logger.info("向环节["+workItemId+"]发送催办消息！");
		WorkflowExtEngine.getExtEngine().getMessagerService().sendReminderMessage(workItemId,deadline);
	}
	
	private DbHandleDao getDao()
	{
		return WorkflowExtEngine.getExtEngine().getDao();
	}

}
