/*
 * Single hook for loading a completion strategy, given the extension event.
 */
package com.daldetec.workflow.ext.event;

public interface IActivityCompleteListener {
	
	public void loadCompletionStrategy(ActivityInstanceExtEvent event) throws Exception;
}
