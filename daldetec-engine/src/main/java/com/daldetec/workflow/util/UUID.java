/*
 * Produces string identifiers through WorkflowEngineUtilities.generateGUID; the one-argument
 * overload returns a non-empty caller id unchanged and generates a new one only when that id is
 * null or empty.
 */
package com.daldetec.workflow.util;

import com.daldetec.workflow.engine.WorkflowEngineUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UUID {
    private static final Log log = LogFactory.getLog(UUID.class.getName());

    private UUID() {}

    public static String generate() {
        log.debug("Generating unique ID");
        String id = WorkflowEngineUtilities.generateGUID(new Object());
        log.debug("Generation complete");
        return id;
    }
    
    public static String generate(String id){
    	if(id == null || id.length() == 0){
    		return WorkflowEngineUtilities.generateGUID(id);
    	}
    	return id;
    }
}
