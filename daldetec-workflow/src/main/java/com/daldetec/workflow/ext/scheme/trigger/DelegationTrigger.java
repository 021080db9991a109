/*
 * One-shot Quartz trigger that fires at the delegation's end time. It is named from the trigger
 * prefix plus the delegation id in the shared delegation group.
 */
package com.daldetec.workflow.ext.scheme.trigger;

import com.daldetec.workflow.ext.model.DelegationForm;
import com.daldetec.workflow.ext.scheme.DelegationScheduler;

import org.quartz.SimpleTrigger;

/**
 * 定义一个在代理结束时间触发的Trigger，用于链接到schedule类。
 */
public class DelegationTrigger extends SimpleTrigger
{


	public DelegationTrigger(DelegationForm delegationForm)
	{
        super(DelegationScheduler.delegationTriggerPrefix + delegationForm.getDelegationId(), DelegationScheduler.delegationGroup, delegationForm.getEndTime());
	}

}
