/*
 * Quartz job that runs when a delegation expires. It reads the delegation id from its job detail
 * and asks the extension engine's delegation service to invalidate that delegation.
 */
package com.daldetec.workflow.ext.scheme.job;

import com.daldetec.workflow.ext.WorkflowExtEngine;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DelegationJob implements Job
{
	 /**
     * 在时间调度到该JOB时，使该JOB关联的朋友代理失效。
     */
    public void execute(JobExecutionContext context) throws JobExecutionException 
    {
     	// The cast requires the job to be scheduled with a DelegationJobDetail; any other
     	// JobDetail throws ClassCastException.
     	DelegationJobDetail detail = (DelegationJobDetail)context.getJobDetail();
     	String delegationId = detail.getDelegationId();
     	//使过期的朋友代理失效。
     	WorkflowExtEngine.getExtEngine().getDelegationService().invalidateDelegation(delegationId);
    }
}
