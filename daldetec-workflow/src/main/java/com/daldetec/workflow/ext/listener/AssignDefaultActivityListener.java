/*
 * Puts the default target activity ID, supplied by a subclass through getDefaultActivityID, into
 * the event's extension attribute map each time an activity instance is about to be sent;
 * subclasses implement only that one method.
 */
package com.daldetec.workflow.ext.listener;

import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;
import com.daldetec.workflow.ext.event.ActivityInstanceExtEvent;

/**
 * 节点发送前，将缺省目标节点ID写入扩展属性，由子类提供该节点ID
 */
public abstract class AssignDefaultActivityListener extends AbstractWorkflowIntercepter {
	
	public static final String DEFAULT_ACTIVITY = "default_activity"; // 缺省目标节点在Context中使用的Key

	
	public void activityInstanceBeforeSend(ActivityInstanceExtEvent event)
			throws Exception {
		event.getExtensionAttribute()
			.put("changed default activity id", getDefaultActivityID());
	}

	
	abstract public String getDefaultActivityID();
	
}
