/*
 * Gives a link the default target activity 备案 and the default actor lisi, set on the
 * WorkflowLinkContext that is the event's source.
 */
package com.daldetec.workflow.ext.choose;

import com.daldetec.workflow.ext.event.ActivityInstanceExtEvent;
import com.daldetec.workflow.ext.event.WorkflowLinkContext;
import com.daldetec.workflow.ext.listener.AssignDefaultActivityListener;

/**
 * 环节监听器：缺省目标环节为“备案”，缺省处理人为 lisi。
 */
public class FileByDefaultListener extends AssignDefaultActivityListener {
	public String getDefaultActivityID() {
		return "备案";
	}

	public void loadDefaultActors(ActivityInstanceExtEvent event) throws Exception {
		((WorkflowLinkContext) event.getSource()).setDefaultActor("lisi");
	}
}
