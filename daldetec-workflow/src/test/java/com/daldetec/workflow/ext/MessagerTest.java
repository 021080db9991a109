/*
 * Runs whole leave cases through the extension engine and then reads the MessageForm rows whose
 * title starts with the case's bracketed title, checking each row's title, receiver, sender, type,
 * state and content. The static helpers build a user-select dialog and push a loaded work form to
 * 审批 for one person. The test chains them with the inherited person, startLeave and nextWorkItem
 * helpers, so it relies on the engine and dao set up by WorkflowTestSupport.
 */
package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.ext.model.ActivityExtInfoForm;
import com.daldetec.workflow.ext.model.MessageForm;
import com.daldetec.workflow.sample.LeaveForm;
import com.daldetec.workflow.web.UserSelectFormBB;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Messages of a case: to the sender of an activity asking for it (notifySendUser), to everyone in the
 * process at the end (the dialog's ProcessInstanceExtForm flag; the initiator alone: CaseLifeTest), to the
 * handler of a task called back by force; the reminder message: TimerTest.
 */
public class MessagerTest extends WorkflowTestSupport {

	/** 选人对话框，带环节扩展信息 */
	static UserSelectFormBB dialog(ActivityExtInfoForm ext) {
		UserSelectFormBB dialog = new UserSelectFormBB();
		dialog.setActivityExt(ext);
		return dialog;
	}

	/** 经选人对话框发送到审批 */
	static IActionForm send(IWorkflowExtEngine engine, BasicPersonInfo sender, String workItemId, BasicPersonInfo to,
			UserSelectFormBB dialog) throws Exception {
		IActionForm form = engine.loadWorkForm(sender, workItemId, null, LeaveForm.class);
		WorkFlowForm wf = form.getWorkflowform();
		// Routes the form to 审批 and fills the three parallel owner fields, log name, display name
		// and current department, for the single receiver.
		wf.setCurPathState("审批");
		wf.setOwnPersonIDs(to.getLogName());
		wf.setOwnPersonCNs(to.getName());
		wf.setOwnDepartments(to.getCurrentDepartmentName());
		// The dialog may be null, as in the forced call-back case, in which case no activity
		// extension or process-instance flags are passed.
		return engine.moveToNextActivity(form, sender, dialog);
	}

	private List messages(String title) {
		// Every message of one case has a title starting with 请假申请[title], so one pattern finds
		// both kinds, and ordering by id gives creation order, which the index-based assertions
		// rely on.
		return dao.viewList("from MessageForm m where m.title like '请假申请[" + title + "]%' order by m.id");
	}

	@Test
	public void messagesOfACase() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		ActivityExtInfoForm ext = new ActivityExtInfoForm();
		// Together with notifyAll, this makes ending the process below produce exactly two
		// messages: a completed-activity notice to zhangsan and an end notice to everyone.
		ext.setNotifySendUser(new Integer(1));
		UserSelectFormBB dialog = dialog(ext);
		dialog.getProcessInstanceExt().setNotifyAll(true);
		String approve = nextWorkItem(send(engine, zhangsan, startLeave(zhangsan, "消息一"), lisi, dialog));
		engine.endProcess(engine.loadWorkForm(lisi, approve, null, LeaveForm.class), lisi, LeaveForm.class);
		List list = messages("消息一");
		assertEquals(2, list.size());
		MessageForm done = (MessageForm) list.get(0);
		assertEquals("请假申请[消息一]流程中的环节[审批]已完成!", done.getTitle());
		// Receiver and sender are stored as comma-terminated log-name lists, hence "zhangsan,"
		// rather than "zhangsan".
		assertEquals("zhangsan,", done.getReceiver());
		assertEquals("lisi,", done.getSender());
		assertEquals(MessageForm.TYPE_flow, done.getType());
		assertEquals(MessageForm.STATE_noread, done.getState());
		MessageForm end = (MessageForm) list.get(1);
		assertEquals("请假申请[消息一]流程已完成!", end.getTitle());
		// The end notice's receiver order is not asserted, so it is compared as a set;
		// "lisi,zhangsan," splits to lisi and zhangsan because String.split drops the trailing
		// empty string.
		assertEquals(new HashSet(Arrays.asList(new String[] { "lisi", "zhangsan" })), new HashSet(Arrays.asList(end.getReceiver().split(","))));

		// 强制收回：只通知被收回任务的处理人(环节未要求通知发送人)
		approve = nextWorkItem(send(engine, zhangsan, startLeave(zhangsan, "消息二"), lisi, null));
		// lisi opens the pending first; PendingWorkTest shows that an opened pending refuses a
		// non-forced call-back, so the call below forces it, and null means success.
		engine.loadWorkForm(lisi, approve, null, LeaveForm.class);
		assertNull(engine.callBackPending(engine.loadWorkForm(zhangsan, approve, null, LeaveForm.class), zhangsan, true));
		list = messages("消息二");
		// A single row also shows that no end notice exists, since this process is still running.
		assertEquals(1, list.size());
		MessageForm back = (MessageForm) list.get(0);
		assertEquals("请假申请[消息二]流程中的环节[审批]已被强制收回!", back.getTitle());
		assertEquals("lisi,", back.getReceiver());
		assertEquals("由于请假申请[消息二]流程中的环节[审批]未能在限办时间内完成，所以任务已经被zhangsan强制收回！", back.getContent());
	}
}
