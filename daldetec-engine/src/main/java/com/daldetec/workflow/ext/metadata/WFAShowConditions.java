/*
 * Display metadata for a transition: whether it is the default, whether it forks, and its set of
 * show conditions. The flags start false, and showConditions stays null until set.
 */
package com.daldetec.workflow.ext.metadata;

import com.daldetec.engine.repository.metadata.ExtansionMetaData;

import java.util.Set;

public class WFAShowConditions extends ExtansionMetaData{
	boolean isDefaultTransition;
	boolean isForkTransition;
	Set showConditions;
	
	public Set getShowConditions() {
		return showConditions;
	}
	public void setShowConditions(Set showConditions) {
		this.showConditions = showConditions;
	}

	public boolean getIsDefaultTransition() {
		return isDefaultTransition;
	}

	public void setIsDefaultTransition(boolean isDefaultTransition) {
		this.isDefaultTransition = isDefaultTransition;
	}

	public boolean getIsForkTransition() {
		return isForkTransition;
	}

	public void setIsForkTransition(boolean forkTransition) {
		isForkTransition = forkTransition;
	}

}
