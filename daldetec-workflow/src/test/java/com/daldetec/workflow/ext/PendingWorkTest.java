/*
 * Uploads pending-work.xpdl once, then builds each case with draft and sendTo. These open a work
 * item as a user, set the target activity, owners and strategy on its WorkFlowForm, and call
 * moveToNextActivity, returning the new work item id. The call-back, send-back, add, claim and
 * release operations each take an opened form and the acting user, and return null on success or a
 * message on refusal. A repeated call-back or send-back, and a forward with no target, throw
 * instead. Results are read back from activity, pending, work item and use-operation rows through
 * the inherited dao and the activity and pending helpers.
 */
package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.ext.exception.WorkflowMessageException;
import com.daldetec.workflow.ext.exception.WorkflowTXRollbackException;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.UseroperateForm;
import com.daldetec.workflow.ext.util.PendingCriterion;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.workflow.sample.LeaveForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Work on a pending (package pending-work.xpdl: 拟稿 -> 核稿 -> 会签(多人) -> 签发, 拟稿 -> 收文(岗位)):
 * call back, send back, forward, add handlers, carbon copy, claim and release a post task, each with
 * the refusals the code checks for.
 */
public class PendingWorkTest extends WorkflowTestSupport {
	/**
	 * Static so that the upload survives the new instance JUnit creates for each test.
	 */
	private static boolean uploadedPendingWork;

	@Before
	public void uploadPendingWork() throws Exception {
		if (!uploadedPendingWork) {
			upload("/pending-work.xpdl");
			uploadedPendingWork = true;
		}
	}

	/** 拟稿并启动一个发文流程，返回拟稿环节的工作项 */
	private String draft(BasicPersonInfo author, String title) throws Exception {
		LeaveForm form = (LeaveForm) engine.loadNewForm(author, "pendingWork", null, LeaveForm.class);
		form.setTitle(title);
		// The returned id is the 拟稿 work item; the tests also use it as that activity's id.
		return engine.startProcess(form, author, "pendingWork", LeaveForm.class);
	}

	/** 打开工作项，发送到下一环节的人员(多人时逗号分隔，remark为多人环节的执行策略)，返回新的工作项 */
	private String sendTo(BasicPersonInfo sender, String workItemId, String activity, String logNames, String remark) throws Exception {
		IActionForm form = open(sender, workItemId);
		WorkFlowForm wf = form.getWorkflowform();
		wf.setCurPathState(activity);
		// remark carries a multi-person strategy, such as Turn:lisi,zhaoliu or Any; null sets
		// none.
		wf.setRemark(remark);
		setOwners(wf, logNames);
		// A null dialog means no activity extension is applied to the move.
		return nextWorkItem(engine.moveToNextActivity(form, sender, null));
	}

	private void setOwners(WorkFlowForm wf, String logNames) {
		String[] names = logNames.split(",");
		String ids = "", cns = "", depts = "";
		// Each list gets a leading comma, which substring(1) removes: "lisi,zhaoliu" builds
		// ",lisi,zhaoliu" and then becomes "lisi,zhaoliu", with names and departments in the same
		// order.
		for (int i = 0; i < names.length; i++) {
			BasicPersonInfo p = person(names[i]);
			ids += "," + p.getLogName();
			cns += "," + p.getName();
			depts += "," + p.getCurrentDepartmentName();
		}
		wf.setOwnPersonIDs(ids.substring(1));
		wf.setOwnPersonCNs(cns.substring(1));
		wf.setOwnDepartments(depts.substring(1));
	}

	private IActionForm open(BasicPersonInfo person, String workItemId) throws Exception {
		return engine.loadWorkForm(person, workItemId, null, LeaveForm.class);
	}

	/** 流程实例中最新的环节 */
	private ActivityInfoForm latest(String workItemId) {
		// Sorting the process instance's activities by id descending puts the newest first; an
		// empty result would make get(0) throw IndexOutOfBoundsException.
		List list = dao.viewList("from ActivityInfoForm a where a.processInstanceId=" + activity(workItemId).getProcessInstanceId() + " order by a.id desc");
		return (ActivityInfoForm) list.get(0);
	}

	/** 拟稿 -> 核稿 -> 会签(lisi,zhaoliu 全部办理) -> 签发(lisi)，返回签发的工作项 */
	private String toIssue(String title) throws Exception {
		BasicPersonInfo lisi = person("lisi");
		String check = sendTo(person("zhangsan"), draft(person("zhangsan"), title), "核稿", "lisi", null);
		String sign = sendTo(lisi, check, "会签", "lisi,zhaoliu", null);
		IActionForm form = open(lisi, sign);
		form.getWorkflowform().setCurPathState("签发");
		setOwners(form.getWorkflowform(), "lisi");
		// lisi's send result is ignored; the work item taken as 签发 is the one returned by
		// zhaoliu's later send.
		engine.moveToNextActivity(form, lisi, null);
		return sendTo(person("zhaoliu"), sign, "签发", "lisi", null);
	}

	@Test
	public void callBack() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		String draft = draft(zhangsan, "收回测试");
		String check = sendTo(zhangsan, draft, "核稿", "lisi", null);

		IActionForm sent = open(zhangsan, check);
		// Called back before lisi opens it: 核稿 becomes called back, lisi's pending completes, the
		// WorkItem row gets state 4, and a new 拟稿 activity runs for zhangsan.
		assertNull(engine.callBackPending(sent, zhangsan, false));
		assertEquals(ActivityInfoForm.STATE_PROCESS_CALLBACK, activity(check).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_COMPLETED, pending(check, "lisi").getPendingState());
		assertEquals(4, ((WorkItem) dao.load(WorkItem.class, check)).getState());
		ActivityInfoForm again = latest(check);
		assertEquals("拟稿", again.getActivityDefId());
		assertEquals("zhangsan", again.getParticipantId());
		// Work item and activity ids coincide, so the string id parses into the new activity's
		// parent id.
		assertEquals(new Integer(check), again.getParentActivityId());
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, again.getActivityState());
		PendingForm mine = pending(again.getId().toString(), "zhangsan");
		assertEquals(PendingForm.PENDING_STATE_RUNNING, mine.getPendingState());
		assertEquals("收回测试", mine.getTitle());
		// 同一页面再次收回：引擎不能收回已结束的事情，失败报给调用者，事务回滚
		try {
			engine.callBackPending(sent, zhangsan, false);
			fail("the engine refuses to call back a called back work item");
		} catch (WorkflowTXRollbackException e) {
			// The rollback left no extra activity: the newest row is still the one from the first
			// call-back.
			assertEquals(again.getId(), latest(check).getId());
		}

		// 接收人已打开：不强制时拒绝，强制时收回并给接收人发消息
		String check2 = sendTo(zhangsan, again.getId().toString(), "核稿", "lisi", null);
		open(lisi, check2);
		// lisi's open above is what blocks this non-forced call-back; the activity stays in
		// processing.
		assertEquals("待办任务已经被打开，无法收回！", engine.callBackPending(open(zhangsan, check2), zhangsan, false));
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(check2).getActivityState());
		// Forcing it succeeds and sends one message to lisi, whose receiver is stored with a
		// trailing comma.
		assertNull(engine.callBackPending(open(zhangsan, check2), zhangsan, true));
		assertEquals(ActivityInfoForm.STATE_PROCESS_CALLBACK, activity(check2).getActivityState());
		assertEquals(1, dao.viewList("from MessageForm m where m.receiver='lisi,' and m.title like '%[收回测试]%已被强制收回!'").size());
	}

	@Test
	public void callBackRefusals() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		String draft = draft(zhangsan, "无前一环节");
		// A first activity has nothing to return to, so the call is refused even when forced.
		assertEquals("当前环节没有前一环节，无法收回！", engine.callBackPending(open(zhangsan, draft), zhangsan, true));
		String issue = toIssue("多人后收回");
		// The refusal leaves 签发 running, as the next line checks.
		assertEquals("当前为多人环节，无法收回！", engine.callBackPending(open(person("zhaoliu"), issue), person("zhaoliu"), false));
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(issue).getActivityState());
	}

	@Test
	public void sendBack() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		String draft = draft(zhangsan, "退回测试");
		String check = sendTo(zhangsan, draft, "核稿", "lisi", null);
		// 另一个较晚的发文流程(王五拟稿)不影响退回的处理人
		draft(person("wangwu"), "另一发文");

		// 核稿 is marked sent back, the original 拟稿 gets the send-back history state, and a fresh 拟稿
		// activity with a running pending goes to zhangsan.
		assertNull(engine.sendBackPending(open(lisi, check), lisi));
		assertEquals(ActivityInfoForm.STATE_PROCESS_SENDBACK, activity(check).getActivityState());
		assertEquals(ActivityInfoForm.STATE_PROCESS_SENDBACK_HISTORY, activity(draft).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_COMPLETED, pending(check, "lisi").getPendingState());
		ActivityInfoForm back = latest(check);
		assertEquals("拟稿", back.getActivityDefId());
		assertEquals("zhangsan", back.getParticipantId());
		PendingForm mine = pending(back.getId().toString(), "zhangsan");
		assertEquals(PendingForm.PENDING_STATE_RUNNING, mine.getPendingState());
		assertEquals("退回测试", mine.getTitle());
		try {
			// The same 核稿 has already been sent back, so the engine throws and rolls back; the
			// newest activity is unchanged.
			engine.sendBackPending(open(lisi, check), lisi);
			fail("the engine refuses to send back a sent back work item");
		} catch (WorkflowTXRollbackException e) {
			assertEquals(back.getId(), latest(check).getId());
		}

		// 拟稿人改后再次发送
		String check2 = sendTo(zhangsan, back.getId().toString(), "核稿", "lisi", null);
		// Sending again from the new 拟稿 moves the original 拟稿 activity from send-back history to
		// completed.
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(draft).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(check2, "lisi").getPendingState());
	}

	@Test
	public void sendBackRefusals() throws Exception {
		String issue = toIssue("退回多人");
		// 签发 follows the multi-person 会签, so sending back is refused with that message.
		assertEquals("不能退回至多人环节！", engine.sendBackPending(open(person("lisi"), issue), person("lisi")));

		BasicPersonInfo zhangsan = person("zhangsan");
		String draft = draft(zhangsan, "前一环节无人");
		String check = sendTo(zhangsan, draft, "核稿", "lisi", null);
		// Removing the 拟稿 pending rows leaves no recorded handler, so the send-back is refused and
		// 核稿 stays in processing.
		dao.executeSQLUpdate("delete from PendingForm p where p.workItemId=" + draft, true);
		assertEquals("前一环节没有处理人，无法退回！", engine.sendBackPending(open(person("lisi"), check), person("lisi")));
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(check).getActivityState());
	}

	@Test
	public void deliver() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		String check = sendTo(zhangsan, draft(zhangsan, "转发测试"), "核稿", "lisi", null);

		IActionForm form = open(lisi, check);
		setOwners(form.getWorkflowform(), "zhaoliu");
		// Forwarding keeps the same work item: lisi's pending completes, zhaoliu gets a running
		// one, and the activity's participant id and name change to zhaoliu.
		engine.deliverPending(form, lisi);
		assertEquals(PendingForm.PENDING_STATE_COMPLETED, pending(check, "lisi").getPendingState());
		PendingForm forwarded = pending(check, "zhaoliu");
		assertEquals(PendingForm.PENDING_STATE_RUNNING, forwarded.getPendingState());
		assertEquals("转发测试", forwarded.getTitle());
		assertEquals("zhaoliu", activity(check).getParticipantId());
		assertEquals("赵六", activity(check).getParticipantCN());

		try {
			// The form opened by zhaoliu has no owners set, so the forward has no target; this
			// throws rather than returning a message, and zhaoliu's pending stays running.
			engine.deliverPending(open(person("zhaoliu"), check), person("zhaoliu"));
			fail("a forward without a target is refused");
		} catch (WorkflowMessageException e) {
			assertEquals("没有指定转发人员，无法进行转发！", e.getMessage());
		}
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(check, "zhaoliu").getPendingState());
	}

	@Test
	public void addHandlers() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		String check = sendTo(zhangsan, draft(zhangsan, "加签测试"), "核稿", "lisi", null);
		String sign = sendTo(lisi, check, "会签", "lisi,zhaoliu", null);

		IActionForm form = open(lisi, sign);
		setOwners(form.getWorkflowform(), "wangwu");
		// Adding wangwu to the all-handle 会签 appends him to the participant list and raises the
		// count from 2 to 3.
		assertNull(engine.clonePending(form, lisi));
		ActivityInfoForm signRow = activity(sign);
		assertEquals("lisi,zhaoliu,wangwu", signRow.getParticipantId());
		assertEquals(new Integer(3), signRow.getParticipantCount());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(sign, "wangwu").getPendingState());

		// 单人环节、轮流(Turn)策略的多人环节不能加人
		IActionForm single = open(lisi, sendTo(zhangsan, draft(zhangsan, "单人加签"), "核稿", "lisi", null));
		setOwners(single.getWorkflowform(), "wangwu");
		assertEquals("当前环节是单人环节，不能在环节内增加处理人！", engine.clonePending(single, lisi));
		String check2 = sendTo(zhangsan, draft(zhangsan, "轮流加签"), "核稿", "lisi", null);
		String turn = sendTo(lisi, check2, "会签", "lisi,zhaoliu", "Turn:lisi,zhaoliu");
		IActionForm turnForm = open(lisi, turn);
		setOwners(turnForm.getWorkflowform(), "wangwu");
		// The Turn strategy set through the remark refuses additions; neither the participant list
		// nor any pending for wangwu changes.
		assertEquals("当前多人环节的执行策略不允许再添加其他人员！", engine.clonePending(turnForm, lisi));
		assertEquals("lisi,zhaoliu", activity(turn).getParticipantId());
		// pending returns null when no row exists for that owner on the work item.
		assertNull(pending(turn, "wangwu"));
	}

	@Test
	public void carbonCopy() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		String check = sendTo(zhangsan, draft(zhangsan, "抄送测试"), "核稿", "lisi", null);

		IActionForm form = open(lisi, check);
		List cc = new ArrayList();
		// Copy targets are passed as nextActivityParticipants, built from parallel lists of log
		// names, names and departments, not through the owner fields.
		cc.add(WorkflowExtEngine.getExtEngine().getWorkflowAssistantService().getParticipant("wangwu,sunqi", "王五,孙七", "财务部,技术部"));
		form.getWorkflowform().setNextActivityParticipants(cc);
		engine.carbonCopyPending(form, lisi);
		String[] owners = { "wangwu", "sunqi" };
		for (int i = 0; i < owners.length; i++) {
			PendingForm p = pending(check, owners[i]);
			// Each copy gets its own pending in the CC state, with the title prefixed 抄送: and the
			// sender's name. Its first use-operation row carries the carbon-copy popedom, while
			// lisi's own pending stays running.
			assertEquals(PendingForm.PENDING_STATE_CC, p.getPendingState());
			assertEquals("抄送:抄送测试", p.getTitle());
			assertEquals("李四", p.getSenderCN());
			List ops = dao.viewList("from UseroperateForm u where u.pendingId=" + p.getId());
			assertEquals(UseroperateForm.POPEDOM_CARBONCOPY, ((UseroperateForm) ops.get(0)).getPopedom());
		}
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(check, "lisi").getPendingState());
	}

	@Test
	public void claimAndReleasePostTask() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		String draft = draft(zhangsan, "岗位测试");
		// A 拟稿 item has no post task, so both claim and release are refused with a message naming
		// the work item id.
		assertEquals("当前环节[" + draft + "]无岗位待办", engine.drawPostPending(open(zhangsan, draft), zhangsan));
		assertEquals("当前环节[" + draft + "]无岗位待办", engine.dropPostPending(open(zhangsan, draft), zhangsan));
		String post = toPost(zhangsan, draft, "1", "办公室");
		assertEquals(ActivityInfoForm.TYPE_POST, activity(post).getActivityType());
		PendingForm postPending = pending(post, "1");
		// The post pending is owned by post id 1, and its remark records post:<department>:<post
		// name>:<id>.
		assertEquals("post:办公室:收文岗:1", postPending.getRemark());

		assertNull(engine.drawPostPending(open(lisi, post), lisi));
		PendingForm claimed = (PendingForm) dao.load(PendingForm.class, postPending.getId());
		assertEquals("lisi", claimed.getOwnerID());
		assertEquals("李四", claimed.getOwnerCN());
		assertEquals(PendingForm.PENDING_OPENSTATE_OPENED, claimed.getOpenState());
		// After lisi claims it, the pending belongs to lisi and is marked opened. Another claimer
		// gets the holder's name, and a release by a non-holder is refused.
		assertEquals("当前岗位待办已经被 李四 领取", engine.drawPostPending(open(zhangsan, post), zhangsan));
		assertEquals("zhangsan不是当前岗位任务的处理人", engine.dropPostPending(open(zhangsan, post), zhangsan));

		assertNull(engine.dropPostPending(open(lisi, post), lisi));
		PendingForm released = (PendingForm) dao.load(PendingForm.class, postPending.getId());
		// Release restores the post's id, name and department and resets the pending to unopened.
		// A second release is then refused, and zhangsan can claim it.
		assertEquals("1", released.getOwnerID());
		assertEquals("收文岗", released.getOwnerCN());
		assertEquals("办公室", released.getOwnerDeptName());
		assertEquals(PendingForm.PENDING_OPENSTATE_UNOPENED, released.getOpenState());
		assertEquals("当前岗位待办无人领取", engine.dropPostPending(open(lisi, post), lisi));
		assertNull(engine.drawPostPending(open(zhangsan, post), zhangsan));

		// 多人环节(Any)之后发出的岗位任务
		String sign = sendTo(lisi, sendTo(zhangsan, draft(zhangsan, "会签后岗位"), "核稿", "lisi", null), "会签", "lisi,zhaoliu", "Any");
		// With the Any strategy, lisi's single send of 会签 is enough to reach 签发, and the post task
		// sent after it can still be claimed.
		String afterMulti = toPost(lisi, sendTo(lisi, sign, "签发", "lisi", null), "1", "办公室");
		assertNull(engine.drawPostPending(open(lisi, afterMulti), lisi));

		// 按岗位查岗位待办：岗位1的列表不含岗位12的待办
		toPost(zhangsan, draft(zhangsan, "财务收文"), "12", "财务部");
		PendingCriterion criterion = new PendingCriterion();
		// The title isolates this case. Post ids filter by the owning post, so post 1 finds 0 rows
		// and post 12 finds 1.
		criterion.setPost(true);
		criterion.setTitle("财务收文");
		criterion.setPostIds(Arrays.asList(new Integer[] { new Integer(1) }));
		assertEquals(0, engine.getPendings(criterion, null).size());
		criterion.setPostIds(Arrays.asList(new Integer[] { new Integer(12) }));
		assertEquals(1, engine.getPendings(criterion, null).size());
	}

	/** 发送到(部门的)收文岗，返回岗位任务的工作项 */
	private String toPost(BasicPersonInfo sender, String workItemId, String postId, String department) throws Exception {
		IActionForm form = open(sender, workItemId);
		form.getWorkflowform().setCurPathState("收文");
		// The owner is a post rather than a person: the post id, the name 收文岗, and the department
		// whose post it is.
		form.getWorkflowform().setOwnPersonIDs(postId);
		form.getWorkflowform().setOwnPersonCNs("收文岗");
		form.getWorkflowform().setOwnDepartments(department);
		return nextWorkItem(engine.moveToNextActivity(form, sender, null));
	}
}
