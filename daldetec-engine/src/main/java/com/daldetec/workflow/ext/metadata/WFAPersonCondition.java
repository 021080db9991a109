/*
 * Describes how a step's person list is obtained: the condition type names the source, and
 * condition holds its text. Four types count as normal, and SEARCH_DELIVER counts as delivery.
 */
package com.daldetec.workflow.ext.metadata;

import com.daldetec.engine.repository.metadata.ExtansionMetaData;

public class WFAPersonCondition extends ExtansionMetaData {
	
	public static final String TYPE_NORMAL="INTERFACE,SCRIPT,SEARCH,SEARCH_POST";
	public static final String TYPE_DELIVER="SEARCH_DELIVER";
	public static final String CONDITION_INTERFACE="INTERFACE";
	public static final String CONDITION_SCRIPT="SCRIPT";
	public static final String CONDITION_SEARCH="SEARCH";
	public static final String CONDITION_SEARCH_DELIVER="SEARCH_DELIVER";
	public static final String CONDITION_SEARCH_POST="SEARCH_POST";
	
	
	String  type;
	String condition;

	public String getCondition() {
		return condition;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isInType(String types){
		// This compares types against the whole TYPE_NORMAL or TYPE_DELIVER string, not against
		// list members. For example, isInType(TYPE_NORMAL) is true when type is "SCRIPT", but
		// isInType("SCRIPT") is false. A null types value throws NullPointerException, and so does
		// a null type when types matches TYPE_NORMAL or TYPE_DELIVER.
		if(types.equals(TYPE_NORMAL)&&(type.equals(WFAPersonCondition.CONDITION_SEARCH)||type.equals(WFAPersonCondition.CONDITION_SCRIPT)||type.equals(WFAPersonCondition.CONDITION_INTERFACE)||type.equals(WFAPersonCondition.CONDITION_SEARCH_POST))){
			return true;
		}else if(types.equals(TYPE_DELIVER)&&type.equals(WFAPersonCondition.CONDITION_SEARCH_DELIVER)){
			return true;
		}
		return false;
	}

}
