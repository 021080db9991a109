// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

import java.util.Date;

public interface WMActivityInstance {
	String getId();

	String getName();

	String getActivityDefinitionId();

	String getProcessInstanceId();

	String getProcessDefinitionId();

	int getPriority();

	Date getStartedDate();

	Date getTargetDate();

	Date getDueDate();

	Date getCompletedDate();

	WMActivityInstanceState getState();
}
