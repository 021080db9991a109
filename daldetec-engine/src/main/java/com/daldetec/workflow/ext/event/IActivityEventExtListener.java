/*
 * Four hooks that run before and after an activity instance forks or joins. Each hook receives the
 * extension event and may throw any exception.
 */
package com.daldetec.workflow.ext.event;

public interface IActivityEventExtListener {
	
	/**
	 * need to assign the fork activity
	 * @param event
	 */
	public void activityInstanceBeforeForked(ActivityInstanceExtEvent event) throws Exception;
	
	public void activityInstanceAfterForked(ActivityInstanceExtEvent event)  throws Exception;
	
	public void activityInstanceBeforeJoined(ActivityInstanceExtEvent event)  throws Exception;
	
	public void activityInstanceAfterJoined(ActivityInstanceExtEvent event)  throws Exception;
}
