/*
 * Single hook for loading default actors, given the extension event.
 */
package com.daldetec.workflow.ext.event;

public interface IActivityPersonListener {
	
	
	public void loadDefaultActors(ActivityInstanceExtEvent event)  throws Exception;
}
