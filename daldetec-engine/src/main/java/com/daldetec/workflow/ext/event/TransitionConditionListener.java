/*
 * Subclasses decide, for each transition event, whether the transition is permitted.
 */
package com.daldetec.workflow.ext.event;

public abstract class TransitionConditionListener {
	
	
	public abstract boolean hasAuthority(TransitionConditionEvent event);
	

}
