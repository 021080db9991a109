/*
 * Builds workflow notification messages about a work item and saves them through the DAO. Each
 * notifying method loads the work item's ActivityInfoForm and gets the pending title and process
 * definition name through the WorkflowExtEngine singleton. It then composes a title and content
 * with the private builders, sets sender and receiver, and passes the message to sendMessage,
 * which stamps the remaining fields before saving. Apart from sendMessage, each method builds
 * nothing when the engine has no workflow engine. Sender and receiver are stored as
 * comma-terminated id strings.
 */
package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.WorkflowExtEngine;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.MessageForm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息服务。
 * */
public class MessagerService {

	/**
	 * Given at construction; used both to load activity records by work item id and to save
	 * messages.
	 */
	private DbHandleDao dao;
	
	public MessagerService(DbHandleDao dao) {
		this.dao = dao;
	}
	
	/**
	 * Common last step for every notifying method: type, send time and state are overwritten
	 * whatever the caller set, so callers fill only title, content, sender and receiver.
	 */
	public void sendMessage(MessageForm message){
		message.setType(MessageForm.TYPE_flow);
		message.setSendTime(new Date());
		//初始时，消息为未读
		message.setState(MessageForm.STATE_noread);
		// Saving the record is the only delivery step in this class; nothing else dispatches the
		// message.
		dao.saveOrUpdate(message);
	}

	/**
	 * 活动结束后，发送给pre活动的负责人。
	 * */
	public void sendMessageToPreActivity(String workItemId, String senderLogName){
		// Loaded before the engine check, unlike the other methods, so this lookup runs even when
		// no workflow engine is present.
		ActivityInfoForm activity =  (ActivityInfoForm) dao.load(ActivityInfoForm.class, workItemId);
		// Without a workflow engine no title or content is built and nothing is saved.
		if(WorkflowExtEngine.getExtEngine().getWfEngine()!=null){
			String processTitle = WorkflowExtEngine.getExtEngine().getPendingService().getPendingTitle(workItemId);
			String processName = WorkflowExtEngine.getExtEngine().getWorkflowAssistantService().getProcessDefinitionName(activity.getProcessDefinitionId());
			// With process name "Leave", pending title "T1" and activity "approve", the title
			// starts "Leave[T1]" and names the node as "[approve]".
			String title = processName+"["+processTitle+"]"+"流程中的环节["+activity.getActivityDefId()+"]已完成!";
			String content = getActivityContent(activity, processName, processTitle);

			MessageForm message = new MessageForm();
			message.setTitle(title);
			message.setContent(content);
			// Ids end with a comma so every sender or receiver value has the same form; sender
			// "u1" is stored as "u1,".
			message.setSender(senderLogName+",");
			//环节开始者
			message.setReceiver(activity.getSenderID()+",");

			sendMessage(message);
		}
	}

	/**
	 * 活动结束后，发送给流程实例中的各个活动参与者。
	 * */
	public void sendMessageToProcess(String workItemId, String senderLogName){
		if(WorkflowExtEngine.getExtEngine().getWfEngine()!=null){
			ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workItemId);
			String processTitle = WorkflowExtEngine.getExtEngine().getPendingService().getPendingTitle(workItemId);
			String processName = WorkflowExtEngine.getExtEngine().getWorkflowAssistantService().getProcessDefinitionName(activity.getProcessDefinitionId());
			String title = processName+"["+processTitle+"]"+"流程已完成!";
			String content = getProcessContent(activity, processName, processTitle);
			// Participants are looked up by the process instance id as a string, joined by
			// ConversionService.listToString, then given the trailing comma like a single id.
			List list = WorkflowExtEngine.getExtEngine().getWorkflowAssistantService().getProcessParticipantIds(activity.getProcessInstanceId().toString());
			String receiver = ConversionService.listToString(list)+",";

			MessageForm message = new MessageForm();
			message.setTitle(title);
			message.setContent(content);
			// A fixed system label is used instead of a user id.
			message.setSender("系统消息");
			message.setReceiver(receiver);
			
			sendMessage(message);
		}
	}
	
	/**
	 * 活动结束后，发送给流程实例中的发起者。
	 * */
	public void sendMessageToInitiator(String workItemId, String senderLogName){
		if(WorkflowExtEngine.getExtEngine().getWfEngine()!=null){
			ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workItemId);
			String processTitle = WorkflowExtEngine.getExtEngine().getPendingService().getPendingTitle(workItemId);
			String processName = WorkflowExtEngine.getExtEngine().getWorkflowAssistantService().getProcessDefinitionName(activity.getProcessDefinitionId());
			String title = processName+"["+processTitle+"]"+"流程已完成!";
			String content = getProcessContent(activity, processName, processTitle);
			// The author id goes into a one-element list so it passes through the same
			// listToString join as the participant case.
			List list = new ArrayList();
			list.add(activity.getAuthorID());
			String receiver = ConversionService.listToString(list)+",";

			MessageForm message = new MessageForm();
			message.setTitle(title);
			message.setContent(content);
			message.setSender("系统消息");
			message.setReceiver(receiver);
			
			sendMessage(message);
		}
	}
	
	/**
	 * 活动被强制收回后，发送给当前活动的参与者。
	 * */
	public void sendMessageAfterCallback(String workItemId){
		if(WorkflowExtEngine.getExtEngine().getWfEngine()!=null){
			ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workItemId);
			String processTitle = WorkflowExtEngine.getExtEngine().getPendingService().getPendingTitle(workItemId);
			String processName = WorkflowExtEngine.getExtEngine().getWorkflowAssistantService().getProcessDefinitionName(activity.getProcessDefinitionId());
			// This prefix is shared by the title and the content so both name the same process and
			// node.
			String element = processName+"["+processTitle+"]"+"流程中的环节["+activity.getActivityDefId()+"]";
			String title = element+"已被强制收回!";
			String content = getCallbackContent(activity, element);
			// Goes to the activity's current participant, the person whose task was taken back.
			String receiver = activity.getParticipantId()+",";

			MessageForm message = new MessageForm();
			message.setTitle(title);
			message.setContent(content);
			message.setSender("系统消息");
			message.setReceiver(receiver);

			sendMessage(message);
		}
		
	}
	
	/**
	 * 催办消息。
	 * */
	public void sendReminderMessage(String workItemId, Date deadline){
		if(WorkflowExtEngine.getExtEngine().getWfEngine()!=null){
			ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, workItemId);
			String processTitle = WorkflowExtEngine.getExtEngine().getPendingService().getPendingTitle(workItemId);
			String processName = WorkflowExtEngine.getExtEngine().getWorkflowAssistantService().getProcessDefinitionName(activity.getProcessDefinitionId());
			String element = processName+"["+processTitle+"]"+"流程中的环节["+activity.getActivityDefId()+"]";
			String title = "催办："+element;
			// Only the content carries the formatted deadline; the title holds just the reminder
			// prefix and the node text.
			String content = getReminderContent(element, deadline);
			String receiver = activity.getParticipantId()+",";

			MessageForm message = new MessageForm();
			message.setTitle(title);
			message.setContent(content);
			// The reminder is sent in the name of the activity's sender, comma-terminated like
			// other ids.
			message.setSender(activity.getSenderID()+",");
			message.setReceiver(receiver);

			sendMessage(message);
		}
	}
	
	
	/**
	 * 构建消息内容
	 * */
	private String getActivityContent(ActivityInfoForm activity, String processName, String processTitle){
		// Appends, in order, the participant's display name, the activity's completion date, the
		// process name with title, and the activity definition id.
		String content = "";
		content = content+activity.getParticipantCN();
		content = content+"在"+ConversionService.DateToString(activity.getCompletedDate());
		content = content+"完成了"+processName+"["+processTitle+"]";
		content = content+"流程中的"+activity.getActivityDefId()+"环节。";
		return content;
	}
	/**
	 * 构建消息内容
	 * */
	private String getProcessContent(ActivityInfoForm activity, String processName, String processTitle){
		String content = "";
		content = content+processName+"["+processTitle+"]";
		// The completion date of this activity is reported as the completion time of the whole
		// process.
		content = content+"流程在"+ConversionService.DateToString(activity.getCompletedDate())+"已经完成";
		return content;
	}
	/**
	 * 构建消息内容
	 * */
	private String getCallbackContent(ActivityInfoForm activity, String element){
		String content = "";
		content = content+"由于"+element+"未能在限办时间内完成，";
		// Names the activity's sender id as the one who took the task back.
		content = content+"所以任务已经被"+activity.getSenderID()+"强制收回！";
		return content;
	}
	/**
	 * 构建消息内容
	 * */
	private String getReminderContent(String element, Date deadline){
		String content = "";
		content = content+element+"需要在限办时间";
		// The deadline is formatted with ConversionService.DateToString, the same formatter used
		// for completion dates.
		content = content+"["+ConversionService.DateToString(deadline)+"]内完成，请抓紧时间办理！";
		return content;
	}
	
}
