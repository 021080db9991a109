// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

import java.util.Date;

public interface WMWorkItem {
	String getId();

	String getName();

	String getActivityInstanceId();

	String getActivityDefinitionId();

	String getProcessInstanceId();

	String getProcessDefinitionId();

	int getPriority();

	Date getStartedDate();

	Date getTargetDate();

	Date getDueDate();

	Date getCompletedDate();

	int getToolIndex();

	WMWorkItemState getState();

	WMParticipant getParticipant();

	String getPerformer();
}
