/*
 * Before and after hooks for the start and the finish of a process instance. Each hook receives
 * the extension event and may throw.
 */
package com.daldetec.workflow.ext.event;

public interface IProcessEventListener {

	public void processInstanceBeforeStarted(ActivityInstanceExtEvent event) throws Exception;
	public void processInstanceAfterStarted(ActivityInstanceExtEvent event) throws Exception;
	public void processInstanceBeforeFinished(ActivityInstanceExtEvent event) throws Exception;
	public void processInstanceAfterFinished(ActivityInstanceExtEvent event)  throws Exception;

}
