package com.daldetec.workflow.ext;

import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;
import com.daldetec.workflow.ext.event.ActivityInstanceExtEvent;
import com.daldetec.workflow.ext.event.WorkflowLinkContext;
import com.daldetec.workflow.ext.model.ActivityInfoForm;

/**
 * 测试包 fork-join.xpdl 中汇总环节的活动扩展监听器：聚合后把聚合环节标为 join activity。
 */
public class ForkJoinListener extends AbstractWorkflowIntercepter {
	public void activityInstanceAfterJoined(ActivityInstanceExtEvent event) throws Exception {
		WorkflowLinkContext ctx = (WorkflowLinkContext) event.getSource();
		ActivityInfoForm join = (ActivityInfoForm) ctx.getDao().load(ActivityInfoForm.class, ctx.getCurrentWorkItemId());
		join.setRemark(ActivityInfoForm.remark_join);
		ctx.getDao().saveOrUpdate(join);
	}
}
