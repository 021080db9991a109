/*
 * Drives one leave case through the engine step by step and, after each step, checks the activity
 * row, the pending entries and the engine's process instance. zhangsan drafts and sends to lisi,
 * and lisi opens the work item and ends the process. The helpers startLeave, send, nextWorkItem,
 * activity, pending, person, engine and dao come from the WorkflowTestSupport base class.
 */
package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.ProcessInstanceExtForm;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.sample.LeaveForm;

import org.junit.Test;

/**
 * A case from the new form to its end for two people: the activity rows, the pendings and the
 * engine's instance after each step.
 */
public class CaseFlowTest extends WorkflowTestSupport {

	@Test
	public void draftSendApproveEnd() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");

		String draft = startLeave(zhangsan, "张三请假");
		ActivityInfoForm draftRow = activity(draft);
		assertEquals("起草", draftRow.getActivityDefId());
		assertEquals("zhangsan", draftRow.getParticipantId());
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, draftRow.getActivityState());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(draft, "zhangsan").getPendingState());
		String instance = draftRow.getProcessInstanceId().toString();
		// The instance's state code is 2 while the draft is open; after endProcess below it must
		// be 5.
		assertEquals(2, ((ProcessInstance) dao.load(ProcessInstance.class, instance)).getState());

		IActionForm sent = send(zhangsan, draft, "审批", "lisi");
		// nextWorkItem pulls the id of the work item the send created; the draft's own row and
		// pending must now both be completed.
		String approve = nextWorkItem(sent);
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(draft).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_COMPLETED, pending(draft, "zhangsan").getPendingState());
		assertEquals("审批", activity(approve).getActivityDefId());
		// The approval row points back to the draft row through its parent id, which is how the
		// chain of activities can be followed.
		assertEquals(draftRow.getId(), activity(approve).getParentActivityId());
		PendingForm lisiPending = pending(approve, "lisi");
		assertEquals(PendingForm.PENDING_STATE_RUNNING, lisiPending.getPendingState());
		assertEquals("张三请假", lisiPending.getTitle());

		IActionForm approval = engine.loadWorkForm(lisi, approve, null, LeaveForm.class);
		// Loading the form as the pending's owner marks it opened, so this check must come after
		// the load and before the end.
		assertEquals(PendingForm.PENDING_OPENSTATE_OPENED, pending(approve, "lisi").getOpenState());
		engine.endProcess(approval, lisi, LeaveForm.class);
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(approve).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_COMPLETED, pending(approve, "lisi").getPendingState());
		ProcessInstance pi = (ProcessInstance) dao.load(ProcessInstance.class, instance);
		assertEquals(5, pi.getState());
		// The extension row, stored under the same instance id, must also carry a completion date
		// once the process has ended.
		assertNotNull(((ProcessInstanceExtForm) dao.load(ProcessInstanceExtForm.class, instance)).getCompletedDate());
	}
}
