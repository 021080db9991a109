/*
 * Plain bean describing one data field of an activity: its id, name, type, in/out kind, parameter
 * and a share-mode flag, with no logic beyond getters and setters whose parameter names differ
 * from, but assign, the matching fields.
 */
package com.daldetec.workflow.ext.metadata;

import com.daldetec.engine.repository.metadata.ExtansionMetaData;

public class WFActivityDataField extends ExtansionMetaData {
	
	private static final long serialVersionUID = 1L;
	
	private String dataId;
	private String name;
	private String inoutType;
	private String param;
	private String type;
	private boolean shareMode;
	
	public String getName() {
		return name;
	}
	public void setName(String dataName) {
		this.name = dataName;
	}
	public String getType() {
		return type;
	}
	public void setType(String dataType) {
		this.type = dataType;
	}
	public boolean isShareMode() {
		return shareMode;
	}
	public void setShareMode(boolean shareMode) {
		this.shareMode = shareMode;
	}
	public String getInoutType() {
		return inoutType;
	}
	public void setInoutType(String inoutType) {
		this.inoutType = inoutType;
	}
	
	public String getParam() {
		return param;
	}
	public void setParam(String param) {
		this.param = param;
	}
	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	
	
}
