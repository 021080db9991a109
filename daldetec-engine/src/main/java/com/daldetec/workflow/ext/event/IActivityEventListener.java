/*
 * Before and after hooks for three activity instance steps: send, suspend and complete. Every hook
 * takes the shared extension event and may throw any checked exception to whoever invokes it.
 */
package com.daldetec.workflow.ext.event;

public interface IActivityEventListener {
	public void activityInstanceBeforeSend(ActivityInstanceExtEvent event)  throws Exception;
	public void activityInstanceAfterSend(ActivityInstanceExtEvent event)  throws Exception;
	public void activityInstanceBeforeSuspended(ActivityInstanceExtEvent event)  throws Exception;
	public void activityInstanceAfterSuspended(ActivityInstanceExtEvent event)  throws Exception;
	public void activityInstanceBeforeCompleted(ActivityInstanceExtEvent event)  throws Exception;
	public void activityInstanceAfterCompleted(ActivityInstanceExtEvent event)  throws Exception;
	

}
