/*
 * Action handler for a plain timer that only writes debug logs, adding the workflow id when
 * present; printLN logs a given text with a fixed prefix.
 */
package com.daldetec.engine.service.scheduler;

import com.daldetec.engine.IActionHandler;
import com.daldetec.engine.WorkflowContext;

import org.apache.log4j.Logger;

public class TimerSimpleAction implements IActionHandler{

	transient Logger logger = Logger.getLogger(this.getClass());

	public void execute(WorkflowContext executionContext) throws Exception {
		logger.debug("Timer is triggered.");
		
		if (executionContext != null && executionContext.getWorkflow()!=null)
			logger.debug("workflow id is:"+executionContext.getWorkflow().getId() );
	}
	
	public void printLN(String text){
		logger.debug("print from the action : "+text);
	}

}
