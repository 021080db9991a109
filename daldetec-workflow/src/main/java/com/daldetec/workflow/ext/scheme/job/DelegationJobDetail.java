/*
 * Quartz job detail that carries a delegation id to DelegationJob. Its job name is the scheduler's
 * job prefix plus that id, inside the shared delegation group, so each delegation gets its own
 * job.
 */
package com.daldetec.workflow.ext.scheme.job;

import com.daldetec.workflow.ext.scheme.DelegationScheduler;

import org.quartz.JobDetail;

public class DelegationJobDetail extends JobDetail
{
	
	private String delegationId;


	public DelegationJobDetail(String delegationId)
	{
        super(DelegationScheduler.delegationJobPrefix + delegationId, DelegationScheduler.delegationGroup,DelegationJob.class);
        this.delegationId = delegationId;
	}

	public String getDelegationId()
	{
		return delegationId;
	}

	public void setDelegationId(String delegationId)
	{
		this.delegationId = delegationId;
	}

}
