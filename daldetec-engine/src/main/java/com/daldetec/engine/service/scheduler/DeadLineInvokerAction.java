/*
 * Action handler for a deadline timer that only writes debug log lines, adding the workflow id
 * when the context and its workflow are both present.
 */
package com.daldetec.engine.service.scheduler;

import com.daldetec.engine.IActionHandler;
import com.daldetec.engine.WorkflowContext;

import org.apache.log4j.Logger;

public class DeadLineInvokerAction implements IActionHandler{

	transient Logger logger = Logger.getLogger(getClass());

	public void execute(WorkflowContext executionContext) throws Exception {
		logger.debug("DeadLineTimer is triggered.");
		if (executionContext != null && executionContext.getWorkflow()!=null)
			logger.debug("workflow id is:"+executionContext.getWorkflow().getId() );

	}
}
