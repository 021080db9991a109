/*
 * Single hook for loading actor roles, given the extension event.
 */
package com.daldetec.workflow.ext.event;

public interface IActivityAuthListener {
	
	public void loadActorRoles(ActivityInstanceExtEvent event) throws Exception;
}
