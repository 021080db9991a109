/*
 * Shows the transition only for leave of at most 3 days: 3 passes, 4 does not, and a form with
 * days unset fails.
 */
package com.daldetec.workflow.ext.choose;

import com.daldetec.workflow.ext.event.TransitionConditionEvent;
import com.daldetec.workflow.ext.event.TransitionConditionListener;
import com.daldetec.workflow.sample.LeaveForm;

/**
 * 迁移显示条件(LISTENER)：不超过3天的请假才可直接备案。
 */
public class ShortLeaveCondition extends TransitionConditionListener {
	public boolean hasAuthority(TransitionConditionEvent event) {
		Integer days = ((LeaveForm) event.getBizObject()).getDays();
		return days != null && days.intValue() <= 3;
	}
}
