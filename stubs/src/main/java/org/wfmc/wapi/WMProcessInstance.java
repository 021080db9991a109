// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

import java.util.Date;

public interface WMProcessInstance {
	String getName();

	String getId();

	String getProcessDefinitionId();

	String getParentActivityInstanceId();

	String getParentProcessInstanceId();

	WMProcessInstanceState getState();

	int getPriority();

	Date getCreatedDate();

	Date getStartedDate();

	Date getTargetDate();

	Date getDueDate();

	Date getCompletedDate();

	Date getActivityTargetDate();

	Date getActivityDueDate();
}
