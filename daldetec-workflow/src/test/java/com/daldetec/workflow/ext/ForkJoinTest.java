/*
 * Runs countersign (fork and join), cancel and callback of branches, related processes and
 * subprocesses through the engine. Before the first test it uploads one definition package and
 * creates the sample table once. Each case starts fresh instances via helpers: fork starts a draft
 * and splits it to lisi and wangwu, join completes a branch towards 汇总, and relate suspends a
 * registration behind a related case. The resulting activity, pending, process-instance and
 * relation rows are then read back by HQL and compared. JoinListener records state in static
 * fields that forkAndJoin inspects afterwards.
 */
package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.ParticipantImpl;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;
import com.daldetec.workflow.ext.event.ActivityInstanceExtEvent;
import com.daldetec.workflow.ext.event.WorkflowLinkContext;
import com.daldetec.workflow.ext.exception.WorkflowMessageException;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.WorkflowRelation;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.workflow.sample.LeaveForm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * 会签(AND分支/聚合)、取消会签、收回会签分支、关联流程和子流程：包 /fork-join.xpdl，经 bean workFlowService 调用，
 * 检查数据库中的环节、待办、流程实例和关联记录。
 */
public class ForkJoinTest extends WorkflowTestSupport {
	/**
	 * Static because JUnit creates a new instance for each test method; the upload and table
	 * creation must run only once per class load.
	 */
	private static boolean prepared;

	/** 汇总环节的活动扩展监听器和流程监听器(内部类，其类名含$)：聚合后把聚合环节标为 join activity；记下流程结束前的工作项 */
	public static class JoinListener extends AbstractWorkflowIntercepter {
		/**
		 * Static so the test can read what the engine's listener instance recorded; each finishing
		 * process overwrites it.
		 */
		static String beforeFinished;

		public void processInstanceBeforeFinished(ActivityInstanceExtEvent event) {
			// The event's source is the link context; its from-POJO's workflow form gives the work
			// item current when the process is about to finish.
			beforeFinished = ((IActionForm) ((WorkflowLinkContext) event.getSource()).getFromPOJO()).getWorkflowform().getCurrentWorkItemID();
		}

		public void activityInstanceAfterJoined(ActivityInstanceExtEvent event) throws Exception {
			WorkflowLinkContext ctx = (WorkflowLinkContext) event.getSource();
			// The current work item id is also the ActivityInfoForm key, so this loads the join
			// activity's row. Its remark is what forkAndJoin checks.
			ActivityInfoForm join = (ActivityInfoForm) ctx.getDao().load(ActivityInfoForm.class, ctx.getCurrentWorkItemId());
			join.setRemark(ActivityInfoForm.remark_join);
			ctx.getDao().saveOrUpdate(join);
		}
	}

	@Before
	public void prepare() throws Exception {
		if (!prepared) {
			upload("/fork-join.xpdl");
			// 关联流程和子流程启动时保存新的请假单(映射见测试资源 LeaveForm.hbm.xml)
			dao.executeSQL("create table if not exists wf_sample_leave (id NUMBER(10) not null primary key, title VARCHAR2(255),"
					+ " days NUMBER(10), reason VARCHAR2(2000), opinion VARCHAR2(2000))", false);
			prepared = true;
		}
	}

	@Test
	public void forkAndJoin() throws Exception {
		String draft = fork("会签稿");
		assertEquals(PendingForm.PENDING_STATE_FORKED, pending(draft, "zhangsan").getPendingState());
		assertEquals(ActivityInfoForm.remark_fork, activity(draft).getRemark());
		// The fork list reports 会签(乙) while the running list, and the activityDefId that branch
		// queries, use 会签乙.
		assertEquals(Arrays.asList(new String[] { "会签甲", "会签(乙)" }), engine.getForkActivities(draft));
		// Compared as sets because the order of the running branches is not fixed.
		assertEquals(new HashSet(Arrays.asList(new String[] { "会签甲", "会签乙" })), new HashSet(engine.getRunningForkActivities(draft)));
		String a = branch(draft, "会签甲"), b = branch(draft, "会签乙");
		assertEquals(ActivityInfoForm.remark_concurrent, activity(a).getRemark());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(a, "lisi").getPendingState());
		assertEquals("会签:会签稿", pending(b, "wangwu").getTitle());

		join("lisi", a);
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(a).getActivityState());
		assertEquals(Arrays.asList(new String[] { "会签乙" }), engine.getRunningForkActivities(draft));
		// With one branch still running, no 汇总 activity has been created yet.
		assertNull(branch(a, "汇总"));

		join("wangwu", b);
		// The 汇总 activity hangs off the branch that completed last, b.
		String join = branch(b, "汇总");
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(join, "zhangsan").getPendingState());
		assertEquals("会签稿", pending(join, "zhangsan").getTitle());
		assertEquals(ActivityInfoForm.remark_join, activity(join).getRemark());
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(draft).getActivityState());
		engine.endProcess(engine.loadWorkForm(person("zhangsan"), join, null, LeaveForm.class), person("zhangsan"), LeaveForm.class);
		// The listener saw the join work item as current just before the process finished.
		assertEquals(join, JoinListener.beforeFinished);
	}

	@Test
	public void cancelFork() throws Exception {
		String draft = fork("取消会签");
		String a = branch(draft, "会签甲"), b = branch(draft, "会签乙");
		join("lisi", a);
		// Without force the cancel is refused because a branch pending has already been opened,
		// and b stays running.
		assertEquals("待办任务已经被打开，无法执行操作！", engine.cancelForkActivity(draftForm(draft), person("zhangsan"), false));
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(b, "wangwu").getPendingState());

		assertNull(engine.cancelForkActivity(draftForm(draft), person("zhangsan"), true));
		assertEquals(ActivityInfoForm.STATE_CANCELED, activity(a).getActivityState());
		assertEquals(ActivityInfoForm.STATE_CANCELED, activity(b).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_FORKED_CANCEL, pending(b, "wangwu").getPendingState());
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(draft).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(draft, "zhangsan").getPendingState());
		// The draft's WorkItem state is expected to be 2 after the forced cancel.
		assertEquals(2, ((WorkItem) dao.load(WorkItem.class, draft)).getState());

		// 再次会签：已完成过的分支不算数，两个分支都完成后才聚合
		forkDraft(draft);
		// branch orders by id descending, so it returns the branch from the second fork, not the
		// cancelled one.
		join("lisi", branch(draft, "会签甲"));
		assertNull(branch(branch(draft, "会签甲"), "汇总"));
		join("wangwu", branch(draft, "会签乙"));
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(branch(branch(draft, "会签乙"), "汇总"), "zhangsan").getPendingState());
	}

	@Test
	public void callbackRestOfFork() throws Exception {
		String draft = fork("收回会签");
		String a = branch(draft, "会签甲"), b = branch(draft, "会签乙");
		join("lisi", a);
		// Calling back the unfinished branch lets the fork join on a alone.
		assertNull(engine.callbackForkActivity(draftForm(draft), person("zhangsan"), "会签乙", false));
		assertEquals(ActivityInfoForm.STATE_CANCELED, activity(b).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_FORKED_CANCEL, pending(b, "wangwu").getPendingState());
		String join = branch(a, "汇总");
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(join, "zhangsan").getPendingState());
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(draft).getActivityState());
	}

	@Test
	public void callbackRunningBranchThenJoin() throws Exception {
		String draft = fork("收回一支会签");
		String a = branch(draft, "会签甲"), b = branch(draft, "会签乙");
		// A name that is no running branch gives no refusal message and leaves b untouched.
		assertNull(engine.callbackForkActivity(draftForm(draft), person("zhangsan"), "副会签乙", false));
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(b).getActivityState());
		assertNull(engine.callbackForkActivity(draftForm(draft), person("zhangsan"), "会签乙", false));
		assertEquals(ActivityInfoForm.STATE_CANCELED, activity(b).getActivityState());
		join("lisi", a);
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(branch(a, "汇总"), "zhangsan").getPendingState());
	}

	@Test
	public void relatedProcesses() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		String register = relate("登记待调查");
		// The main process instance, used below as the key into the relation table.
		String mainId = activity(register).getProcessInstanceId().toString();
		String inquiry = inquiry(mainId);
		// Notifying from the related case moves the main process on and returns the new 复核 work
		// item.
		String review = engine.notifyRelationProcess(engine.loadWorkForm(zhangsan, inquiry, null, LeaveForm.class), zhangsan, LeaveForm.class);
		assertEquals("复核", activity(review).getActivityDefId());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(review, "lisi").getPendingState());
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(register).getActivityState());
		assertEquals(2, ((ProcessInstance) dao.load(ProcessInstance.class, mainId)).getState());
		// A second relation row has the main process as its active side, linking inquiry (paused)
		// to register (driven).
		WorkflowRelation notified = relation("activeProcessId", mainId);
		assertEquals(activity(inquiry).getId(), notified.getPauseWorkItemId());
		assertEquals(activity(register).getId(), notified.getActiveWorkItemId());
		// 关联流程结束：已被驱动的登记环节的待办不再回到待办
		engine.endProcess(engine.loadWorkForm(zhangsan, inquiry, null, LeaveForm.class), zhangsan, LeaveForm.class);
		assertEquals(PendingForm.PENDING_STATE_COMPLETED, pending(register, "zhangsan").getPendingState());
	}

	@Test
	public void relatedCaseStartedBySendIsWaitedFor() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		LeaveForm form = (LeaveForm) engine.loadNewForm(zhangsan, "relsend", null, LeaveForm.class);
		form.setTitle("发文待调查");
		// Sending to 等待 starts the related case and parks lisi's pending as waiting, with the main
		// instance in state 1.
		String wait = nextWorkItem(send(zhangsan, engine.startProcess(form, zhangsan, "relsend", LeaveForm.class), "等待", "lisi"));
		String mainId = activity(wait).getProcessInstanceId().toString();
		assertEquals(PendingForm.PENDING_STATE_WAITTING, pending(wait, "lisi").getPendingState());
		assertEquals(1, ((ProcessInstance) dao.load(ProcessInstance.class, mainId)).getState());
		WorkflowRelation relation = relation("pauseProcessId", mainId);
		assertEquals(activity(wait).getId(), relation.getPauseWorkItemId());

		// The related instance's first activity row is its inquiry step.
		String inquiry = dao.viewList("select a.id from ActivityInfoForm a where a.processInstanceId=" + relation.getActiveProcessId()).get(0).toString();
		engine.endProcess(engine.loadWorkForm(zhangsan, inquiry, null, LeaveForm.class), zhangsan, LeaveForm.class);
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(wait, "lisi").getPendingState());
		assertEquals(2, ((ProcessInstance) dao.load(ProcessInstance.class, mainId)).getState());
		// The relation is read again because the copy loaded earlier does not show the active work
		// item set at the end.
		assertEquals(activity(inquiry).getId(), relation("pauseProcessId", mainId).getActiveWorkItemId());
	}

	@Test
	public void subProcess() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan"), lisi = person("lisi");
		LeaveForm form = (LeaveForm) engine.loadNewForm(zhangsan, "subparent", null, LeaveForm.class);
		form.setTitle("申请子流程");
		String apply = engine.startProcess(form, zhangsan, "subparent", LeaveForm.class);
		String parentId = activity(apply).getProcessInstanceId().toString();

		// Sending to 子流程 yields the child process's 办理 item, whose instance records this one as
		// parent.
		String handle = nextWorkItem(send(zhangsan, apply, "子流程", "lisi"));
		ActivityInfoForm handleRow = activity(handle);
		assertEquals("办理", handleRow.getActivityDefId());
		ProcessInstance child = (ProcessInstance) dao.load(ProcessInstance.class, handleRow.getProcessInstanceId());
		assertEquals(parentId, child.getParentProcessInstanceId().toString());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(handle, "lisi").getPendingState());
		// The parent's own row for the subprocess step stays in processing until the child ends.
		String inParent = dao.viewList("select a.id from ActivityInfoForm a where a.parentActivityId=" + apply + " and a.processInstanceId=" + parentId).get(0).toString();
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(inParent).getActivityState());

		engine.endProcess(engine.loadWorkForm(lisi, handle, null, LeaveForm.class), lisi, LeaveForm.class);
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(inParent).getActivityState());
		// The child ends in state 5, and the parent moves on to 归档 for wangwu.
		assertEquals(5, ((ProcessInstance) dao.load(ProcessInstance.class, child.getProcessInstanceId())).getState());
		String archive = dao.viewList("select a.id from ActivityInfoForm a where a.processInstanceId=" + parentId
				+ " and a.activityDefId='归档'").get(0).toString();
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(archive, "wangwu").getPendingState());
		assertEquals(2, ((ProcessInstance) dao.load(ProcessInstance.class, parentId)).getState());
	}

	@Test
	public void forkRefusals() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		String draft = fork("会签的拒绝");
		String a = branch(draft, "会签甲"), b = branch(draft, "会签乙");
		IActionForm draftForm = draftForm(draft);
		// An empty activity name is refused before anything else is checked.
		assertEquals("没有指定环节，操作无法执行！", engine.callbackForkActivity(draftForm, zhangsan, "", false));
		assertEquals("当前环节不是并发发起环节，无法执行操作！", engine.cancelForkActivity(
				engine.loadWorkForm(person("lisi"), a, null, LeaveForm.class), person("lisi"), false));
		// Loading the form as wangwu marks b's pending as opened, which is why the callback below
		// is refused.
		engine.loadWorkForm(person("wangwu"), b, null, LeaveForm.class);
		assertEquals("环节[会签乙]待办任务已经被打开，无法执行操作！", engine.callbackForkActivity(draftForm, zhangsan, "会签乙", false));
		join("lisi", a);
		assertEquals("环节[会签甲]已经结束，无法执行操作！", engine.callbackForkActivity(draftForm, zhangsan, "会签甲", false));
		join("wangwu", b);
		// After both branches have joined, cancelling is refused even with force, and the join
		// pending is unaffected.
		assertEquals("并发已经全部结束，无法执行操作！", engine.cancelForkActivity(draftForm, zhangsan, true));
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(branch(b, "汇总"), "zhangsan").getPendingState());
	}

	@Test
	public void relationAndEndRefusals() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		LeaveForm form = (LeaveForm) engine.loadNewForm(zhangsan, "relother", null, LeaveForm.class);
		String inquiry = engine.startProcess(form, zhangsan, "relother", LeaveForm.class);
		try {
			// The caught exception is the expected outcome, so the catch is empty.
			engine.notifyRelationProcess(engine.loadWorkForm(zhangsan, inquiry, null, LeaveForm.class), zhangsan, LeaveForm.class);
			fail("没有关联流程时不能通知");
		} catch (WorkflowMessageException e) {
		}
		try {
			engine.startRelationProcess(engine.loadWorkForm(zhangsan, inquiry, null, LeaveForm.class), zhangsan, LeaveForm.class);
			fail("环节没有配置关联流程时不能启动");
		} catch (WorkflowMessageException e) {
		}

		// 顶层流程结束在仍有后续环节的活动上：不是子流程，不返回父流程
		form = (LeaveForm) engine.loadNewForm(zhangsan, "relmain", null, LeaveForm.class);
		String register = engine.startProcess(form, zhangsan, "relmain", LeaveForm.class);
		engine.endProcess(engine.loadWorkForm(zhangsan, register, null, LeaveForm.class), zhangsan, LeaveForm.class);
		// Ending at an activity that still has successors finishes the instance with state 5 and
		// no return to a parent.
		assertEquals(5, ((ProcessInstance) dao.load(ProcessInstance.class, activity(register).getProcessInstanceId())).getState());
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(register).getActivityState());
	}

	/** 张三登记并启动关联流程(暂停登记)；返回登记环节的工作项 */
	private String relate(String title) throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		LeaveForm form = (LeaveForm) engine.loadNewForm(zhangsan, "relmain", null, LeaveForm.class);
		form.setTitle(title);
		String register = engine.startProcess(form, zhangsan, "relmain", LeaveForm.class);
		// Starting the related case suspends the registration activity and its pending.
		engine.startRelationProcess(engine.loadWorkForm(zhangsan, register, null, LeaveForm.class), zhangsan, LeaveForm.class);
		assertEquals(ActivityInfoForm.STATE_SUSPENDED, activity(register).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_SUSPENDED, pending(register, "zhangsan").getPendingState());
		assertEquals(1, ((ProcessInstance) dao.load(ProcessInstance.class, activity(register).getProcessInstanceId())).getState());
		// The relation row keyed by the main instance as paused side points back at this work
		// item.
		assertEquals(activity(register).getId(), relation("pauseProcessId", activity(register).getProcessInstanceId().toString()).getPauseWorkItemId());
		return register;
	}

	/** 被暂停的流程所关联的流程的调查环节的工作项 */
	private String inquiry(String mainId) {
		WorkflowRelation started = relation("pauseProcessId", mainId);
		// The active work item is filled in only once the related case notifies or ends.
		assertNull(started.getActiveWorkItemId());
		String inquiry = dao.viewList("select a.id from ActivityInfoForm a where a.processInstanceId=" + started.getActiveProcessId()).get(0).toString();
		assertEquals("调查", activity(inquiry).getActivityDefId());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(inquiry, "zhangsan").getPendingState());
		return inquiry;
	}

	/** 张三起草并发起会签：会签甲给李四，会签乙给王五；返回拟稿环节的工作项 */
	private String fork(String title) throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		LeaveForm form = (LeaveForm) engine.loadNewForm(zhangsan, "forkjoin", null, LeaveForm.class);
		form.setTitle(title);
		String draft = engine.startProcess(form, zhangsan, "forkjoin", LeaveForm.class);
		forkDraft(draft);
		return draft;
	}

	private void forkDraft(String draft) throws Exception {
		// Keys are the names that getForkActivities reports, so 会签(乙) is given by name.
		Map participants = new HashMap();
		participants.put("会签甲", participant("lisi"));
		participants.put("会签(乙)", participant("wangwu"));
		engine.forkActivity(draftForm(draft), person("zhangsan"), participants);
	}

	private IActionForm draftForm(String draft) throws Exception {
		// Reloaded on each call; forkRefusals instead reuses one loaded form across several calls.
		return engine.loadWorkForm(person("zhangsan"), draft, null, LeaveForm.class);
	}

	private void join(String logName, String branch) throws Exception {
		IActionForm form = engine.loadWorkForm(person(logName), branch, null, LeaveForm.class);
		// The path state must name 汇总 before joinActivity, otherwise the branch has no target to
		// join.
		form.getWorkflowform().setCurPathState("汇总");
		engine.joinActivity(form, person(logName));
	}

	/**
	 * Copies the person's log name, name and current department into a participant for the fork
	 * map.
	 */
	private ParticipantImpl participant(String logName) {
		BasicPersonInfo p = person(logName);
		ParticipantImpl participant = new ParticipantImpl();
		participant.setUserId(p.getLogName());
		participant.setUserName(p.getName());
		participant.setUserDepartment(p.getCurrentDepartmentName());
		return participant;
	}

	/** 工作项 from 之后名为 name 的最近的环节的工作项，没有时为null */
	private String branch(String from, String name) {
		// The ids are concatenated into the HQL, so from must be a numeric work item id. The
		// descending order makes the newest match come first.
		List list = dao.viewList("select a.id from ActivityInfoForm a where a.parentActivityId=" + from + " and a.activityDefId='" + name
				+ "' order by a.id desc");
		return list.isEmpty() ? null : list.get(0).toString();
	}

	private WorkflowRelation relation(String field, String processInstanceId) {
		List list = dao.viewList("from WorkflowRelation r where r." + field + "=" + processInstanceId);
		// Exactly one matching relation row is required; zero or several fail the test here.
		assertEquals(1, list.size());
		return (WorkflowRelation) list.get(0);
	}
}
