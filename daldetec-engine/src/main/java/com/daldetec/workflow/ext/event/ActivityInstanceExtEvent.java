package com.daldetec.workflow.ext.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries source and target configuration objects, a free parameter and an extension map.
 */
public class ActivityInstanceExtEvent extends EventObject {
	public static final String EXETENSION_FROM_ACTIVITYID = "exetension from activity id";
	public static final String EXETENSION_CURRENT_ACTIVITYID = "exetension current activity id";
	public static final String EXETENSION_CURRENT_WORKITEMID = "exetension current workitem id";
	public static final String EXETENSION_CHANGED_DEFAULT_ACTIVITYID = "changed default activity id";
	//assign the fork activity name TODO need to be set for assign next fork activity name
	public static final String Fork_ActivityName = "extension for fork activity name";
	//default fork activity name with prefix which must be empty
	public static final String Default_Fork_ActivityName_String = "extension for default fork activity name";
	//need to be assigned a parent and multiple children for Sub_Fork_ActivityName_Map
	public static final String Sub_Fork_ActivityName_Map = "extension for assign the parent and children of fork activity name";
	//need to be assigned a parent and multiple children for Group_Fork_ActivityName_Map
	public static final String Group_Fork_ActivityName_Map = "extension for assign the parent and children of group fork activity name";
	/**
	 * Fixed so that the serialized form stays readable when the class changes.
	 */
	private static final long serialVersionUID = 3565972199277385810L;
	/**
	 * True unless setToBeContinue changes it.
	 */
	private boolean toBeContinue = true;
	//TODO all configuration of process
	private Object srcProcessConf;
	//TODO all configuration of activity from
	private Object srcActivityConf;
	//TODO all configuration of process
	private Object descProcessConf;
	//TODO all configuration of activity to
	private Object descActivityConf;
	
	private Object otherParameter;
	
	/**
	 * Starts empty. The getter returns this same map, so entries put through it change the event
	 * itself.
	 */
	private Map extensionAttribute = new HashMap();
	
	public ActivityInstanceExtEvent(Object srcobject) {
		super(srcobject);
	}

	public boolean getToBeContinue(){
		return toBeContinue;
	}
	
	public void setToBeContinue(boolean tobecontinue){
		this.toBeContinue = tobecontinue;
	}

	public Object getDescActivityConf() {
		return descActivityConf;
	}

	public void setDescActivityConf(Object descActivityConf) {
		this.descActivityConf = descActivityConf;
	}

	public Object getDescProcessConf() {
		return descProcessConf;
	}

	public void setDescProcessConf(Object descProcessConf) {
		this.descProcessConf = descProcessConf;
	}

	public Object getSrcActivityConf() {
		return srcActivityConf;
	}

	public void setSrcActivityConf(Object srcActivityConf) {
		this.srcActivityConf = srcActivityConf;
	}

	public Object getSrcProcessConf() {
		return srcProcessConf;
	}

	public void setSrcProcessConf(Object srcProcessConf) {
		this.srcProcessConf = srcProcessConf;
	}

	public Object getOtherParameter() {
		return otherParameter;
	}

	public void setOtherParameter(Object otherParameter) {
		this.otherParameter = otherParameter;
	}

	public Map getExtensionAttribute() {
		return extensionAttribute;
	}

	/**
	 * Replaces the whole map; passing null makes getExtensionAttribute return null.
	 */
	public void setExtensionAttribute(Map extensionAttribute) {
		this.extensionAttribute = extensionAttribute;
	}
}
