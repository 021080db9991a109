/*
 * Exercises the engine on the caselife package, uploaded once through a static flag, with helpers
 * that start a case, open and send a work item to one or more people, and read back activity rows,
 * pendings and instance records. Cases get distinct titles, and the pending-list test also adds
 * the current time to its title, so that test's title filter matches only the cases it starts
 * itself.
 */
package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldetec.easycare.common.exception.BizException;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.ext.exception.WorkflowMessageException;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.MessageForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.PendingFormVO;
import com.daldetec.workflow.ext.model.ProcessInstanceExtForm;
import com.daldetec.workflow.ext.model.UseroperateForm;
import com.daldetec.workflow.ext.util.IUserSelectForm;
import com.daldetec.workflow.ext.util.Pagination;
import com.daldetec.workflow.ext.util.PendingCriterion;
import com.daldetec.workflow.ext.util.PendingHandler;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.sample.CaseLifeForm;
import com.daldetec.workflow.web.UserSelectFormBB;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * A case's life on the test package case-life.xpdl (process caselife): the new form and the start
 * right, opening with the opener's roles, sending on to several people (each completion strategy)
 * and in auto mode, the end with its notifications, suspend/resume and the pending lists
 * (start and sending on to one person: CaseFlowTest).
 */
public class CaseLifeTest extends WorkflowTestSupport {
	/**
	 * Static because JUnit creates a new test object for every test method; it is never reset, so
	 * the package is uploaded once for the loaded class.
	 */
	private static boolean caseLifeUploaded;

	@Before
	public void uploadCaseLife() throws Exception {
		if (!caseLifeUploaded) {
			upload("/case-life.xpdl");
			caseLifeUploaded = true;
		}
	}

	/**
	 * Loads the new form and then starts the process with it, returning the draft's work item id,
	 * which the other helpers take as workItemId.
	 */
	private String start(String logName, String title) throws Exception {
		CaseLifeForm form = (CaseLifeForm) engine.loadNewForm(person(logName), "caselife", null, CaseLifeForm.class);
		form.setTitle(title);
		return engine.startProcess(form, person(logName), "caselife", CaseLifeForm.class);
	}

	/** 打开工作项并发送到下一环节的一人或多人(登录名逗号分隔)，remark为选人对话框给出的多人完成策略 */
	private IActionForm send(String sender, String workItemId, String activity, String logNames, String remark,
			IUserSelectForm dialog) throws Exception {
		IActionForm form = engine.loadWorkForm(person(sender), workItemId, null, CaseLifeForm.class);
		WorkFlowForm wf = form.getWorkflowform();
		// curPathState names the target activity, e.g. 审核 or 会签; remark is passed through
		// unchanged, and null leaves the activity's own setting in force.
		wf.setCurPathState(activity);
		wf.setRemark(remark);
		// Builds comma lists of display names and department names in the same order as the login
		// names; for "lisi,zhaoliu" the loop adds the first name bare and the second after a
		// comma, so neither list ends in a comma.
		String[] names = logNames.split(",");
		String cns = "", depts = "";
		for (int i = 0; i < names.length; i++) {
			BasicPersonInfo to = person(names[i]);
			cns += (i > 0 ? "," : "") + to.getName();
			depts += (i > 0 ? "," : "") + to.getCurrentDepartmentName();
		}
		wf.setOwnPersonIDs(logNames);
		wf.setOwnPersonCNs(cns);
		wf.setOwnDepartments(depts);
		// dialog may be null; when one is given, its process instance extension (the notify flags)
		// reaches the instance, as the notification test checks.
		return engine.moveToNextActivity(form, person(sender), dialog);
	}

	/**
	 * Sends with no strategy and no dialog and returns the id of the created work item, for the
	 * single-person path.
	 */
	private String sendOn(String sender, String workItemId, String activity, String logNames) throws Exception {
		return nextWorkItem(send(sender, workItemId, activity, logNames, null, null));
	}

	/** 起草后发送到会签环节的三个人，remark为完成策略(null时取环节配置的All) */
	private String countersign(String title, String remark) throws Exception {
		return nextWorkItem(send("zhangsan", start("zhangsan", title), "会签", "lisi,zhaoliu,sunqi", remark, null));
	}

	private Integer state(String workItemId, String owner) {
		return pending(workItemId, owner).getPendingState();
	}

	/**
	 * Goes through the activity row because the instance id is only reachable from it; the same
	 * holds for instanceExt below.
	 */
	private ProcessInstance instance(String workItemId) {
		return (ProcessInstance) dao.load(ProcessInstance.class, activity(workItemId).getProcessInstanceId());
	}

	private ProcessInstanceExtForm instanceExt(String workItemId) {
		return (ProcessInstanceExtForm) dao.load(ProcessInstanceExtForm.class, activity(workItemId).getProcessInstanceId());
	}

	/**
	 * The starter wangwu gets the draft's controls: read and write fields are compared as sets, so
	 * their order does not matter, but operations are compared as a list, so it does.
	 */
	@Test
	public void newFormControlsByAuthorRole() throws Exception {
		IActionForm form = engine.loadNewForm(person("wangwu"), "caselife", null, CaseLifeForm.class);
		assertEquals("起草", form.getWorkflowform().getCurrentActivityName());
		assertEquals("wangwu", form.getWorkflowform().getAuthorID());
		assertEquals(new HashSet(Arrays.asList(new String[] { "title", "opinion" })), form.getOwnform().getReadFields());
		assertEquals(new HashSet(Arrays.asList(new String[] { "title" })), form.getOwnform().getWriteFields());
		assertEquals(Arrays.asList(new String[] { "save", "send" }), form.getOwnform().getOperations());
	}

	@Test
	public void openWithTheRolesOfTheOpener() throws Exception {
		// Two cases wait at 审核 for lisi, but only the second is opened, so the first shows that
		// opening one item leaves the other unopened.
		String other = sendOn("zhangsan", start("zhangsan", "案件-未打开"), "审核", "lisi");
		String check = sendOn("zhangsan", start("zhangsan", "案件-打开"), "审核", "lisi");
		IActionForm current = engine.loadWorkForm(person("lisi"), check, null, CaseLifeForm.class);
		assertEquals(Arrays.asList(new String[] { "send", "end" }), current.getOwnform().getOperations());
		assertEquals(new HashSet(Arrays.asList(new String[] { "opinion" })), current.getOwnform().getWriteFields());
		assertEquals(PendingForm.PENDING_OPENSTATE_OPENED, pending(check, "lisi").getOpenState());
		assertEquals(PendingForm.PENDING_OPENSTATE_UNOPENED, pending(other, "lisi").getOpenState());
		// The same work item opened by its sender and by admin yields different operations, so the
		// controls follow the opener's role rather than the item alone.
		IActionForm passer = engine.loadWorkForm(person("zhangsan"), check, null, CaseLifeForm.class);
		assertEquals(Arrays.asList(new String[] { "callBack" }), passer.getOwnform().getOperations());
		IActionForm manager = engine.loadWorkForm(person("admin"), check, null, CaseLifeForm.class);
		assertEquals(Arrays.asList(new String[] { "suspend", "resume" }), manager.getOwnform().getOperations());

		engine.endProcess(current, person("lisi"), CaseLifeForm.class);
		// After the end, reopening the item reports the finished activity name instead of 审核.
		IActionForm done = engine.loadWorkForm(person("zhangsan"), check, null, CaseLifeForm.class);
		assertEquals("办理完毕", done.getWorkflowform().getCurrentActivityName());
	}

	/**
	 * countersign sends to three people with the All strategy, so the activity completes only
	 * after all three have sent.
	 */
	@Test
	public void multiAllCompletesWhenEveryoneHasSent() throws Exception {
		String sign = countersign("案件-All", null);
		assertEquals(new Integer(3), activity(sign).getParticipantCount());
		// The first of three sends creates no next work item yet, so the returned list of next
		// work items stays null.
		assertTrue(send("lisi", sign, "审核", "wangwu", null, null).getWorkflowform().getNextActivityWorkItems() == null);
		send("zhaoliu", sign, "审核", "wangwu", null, null);
		// After lisi and zhaoliu, 2 of 3 have completed: the activity stays in processing and
		// sunqi's pending is still running.
		assertEquals(new Integer(2), activity(sign).getCompletedPersonNum());
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(sign).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_COMPLETED, state(sign, "lisi"));
		assertEquals(PendingForm.PENDING_STATE_RUNNING, state(sign, "sunqi"));
		// sunqi's send is the third and last, so only now does a 审核 work item appear.
		String check = sendOn("sunqi", sign, "审核", "wangwu");
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(sign).getActivityState());
		assertEquals("审核", activity(check).getActivityDefId());
	}

	/**
	 * Any completes the activity with the first send: zhaoliu sends, lisi's pending becomes
	 * invalid, and lisi keeps only read popedom on the item.
	 */
	@Test
	public void multiAnyCompletesWithTheFirst() throws Exception {
		String sign = countersign("案件-Any", "Any");
		String check = sendOn("zhaoliu", sign, "审核", "wangwu");
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(sign).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_INVALIDATE, state(sign, "lisi"));
		// Finds lisi's operation row by work item id and person with a concatenated HQL query;
		// get(0) requires at least one such row.
		assertEquals(UseroperateForm.POPEDOM_READ, ((UseroperateForm) dao.viewList("from UseroperateForm u where u.workItemId=" + sign
				+ " and u.personID='lisi'").get(0)).getPopedom());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, state(check, "wangwu"));
	}

	/**
	 * Turn runs the people in the order after the colon: only the first is running, the rest wait,
	 * and each send moves the running state to the next.
	 */
	@Test
	public void multiTurnActivatesTheNextInTurn() throws Exception {
		String sign = countersign("案件-Turn", "Turn:lisi,zhaoliu,sunqi");
		assertEquals(PendingForm.PENDING_STATE_RUNNING, state(sign, "lisi"));
		assertEquals(PendingForm.PENDING_STATE_WAITTING, state(sign, "zhaoliu"));
		assertEquals(PendingForm.PENDING_STATE_WAITTING, state(sign, "sunqi"));
		send("lisi", sign, "审核", "wangwu", null, null);
		assertEquals(PendingForm.PENDING_STATE_RUNNING, state(sign, "zhaoliu"));
		assertEquals(PendingForm.PENDING_STATE_WAITTING, state(sign, "sunqi"));
		send("zhaoliu", sign, "审核", "wangwu", null, null);
		assertEquals(PendingForm.PENDING_STATE_RUNNING, state(sign, "sunqi"));
		// Two of three are done, so the activity stays in processing until sunqi sends.
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(sign).getActivityState());
		String check = sendOn("sunqi", sign, "审核", "wangwu");
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(sign).getActivityState());
		assertEquals("审核", activity(check).getActivityDefId());
	}

	/**
	 * Scale:50 with three people: after lisi, 1 of 3 is below half, so the activity stays open;
	 * after sunqi, 2 of 3 reaches it, and zhaoliu's unused pending is invalidated.
	 */
	@Test
	public void multiScaleCompletesAtTheShare() throws Exception {
		String sign = countersign("案件-Scale", "Scale:50");
		send("lisi", sign, "审核", "wangwu", null, null);
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(sign).getActivityState());
		String check = sendOn("sunqi", sign, "审核", "wangwu");
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(sign).getActivityState());
		assertEquals(new Integer(2), activity(sign).getCompletedPersonNum());
		assertEquals(PendingForm.PENDING_STATE_INVALIDATE, state(sign, "zhaoliu"));
		assertEquals("审核", activity(check).getActivityDefId());
	}

	@Test
	public void autoModeTakesTheConfiguredOrTheFormsChoice() throws Exception {
		String auto = sendOn("zhangsan", start("zhangsan", "案件-自动"), "自动", "zhaoliu");
		IActionForm form = engine.loadWorkForm(person("zhaoliu"), auto, null, CaseLifeForm.class);
		// No next activity or person is set on the form, so the engine takes the configured route:
		// 审核 for sunqi in 技术部.
		String check = nextWorkItem(engine.moveToNextActivity(form, person("zhaoliu"), null));
		assertEquals("审核", activity(check).getActivityDefId());
		assertEquals("sunqi", activity(check).getParticipantId());
		assertEquals("技术部", activity(check).getParticipantDept());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, state(check, "sunqi"));

		auto = sendOn("zhangsan", start("zhangsan", "案件-自动表单"), "自动", "zhaoliu");
		CaseLifeForm chosen = (CaseLifeForm) engine.loadWorkForm(person("zhaoliu"), auto, null, CaseLifeForm.class);
		// Here the form itself names the next activity and person, and the engine follows that
		// choice instead of the configured one.
		chosen.setNextActivity("会签");
		chosen.setNextPersonIDs("wangwu");
		String sign = nextWorkItem(engine.moveToNextActivity(chosen, person("zhaoliu"), null));
		assertEquals("会签", activity(sign).getActivityDefId());
		assertEquals("wangwu", activity(sign).getParticipantId());
	}

	@Test
	public void endProcessSendsTheNotificationsAskedFor() throws Exception {
		// The notify flags travel on the dialog's process instance extension and are stored on the
		// instance extension at the send, as the following check shows.
		UserSelectFormBB dialog = new UserSelectFormBB();
		dialog.getProcessInstanceExt().setNotifyAll(true);
		String check = nextWorkItem(send("zhangsan", start("zhangsan", "案件-通知全部"), "审核", "lisi", null, dialog));
		assertTrue(instanceExt(check).isNotifyAll());
		engine.endProcess(engine.loadWorkForm(person("lisi"), check, null, CaseLifeForm.class), person("lisi"), CaseLifeForm.class);
		assertEquals(5, instance(check).getState());
		assertNotNull(instance(check).getCompletedDate());
		assertNotNull(instanceExt(check).getCompletedDate());
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(check).getActivityState());
		// Messages are found by the case title; with notify-all there is exactly one, and its
		// receiver lists both the starter and the handler.
		List messages = dao.viewList("from MessageForm m where m.title like '%案件-通知全部%'");
		assertEquals(1, messages.size());
		String receiver = ((MessageForm) messages.get(0)).getReceiver();
		assertTrue(receiver, receiver.indexOf("zhangsan") >= 0 && receiver.indexOf("lisi") >= 0);

		dialog = new UserSelectFormBB();
		dialog.getProcessInstanceExt().setNotifyInit(true);
		check = nextWorkItem(send("zhangsan", start("zhangsan", "案件-通知发起人"), "审核", "lisi", null, dialog));
		engine.endProcess(engine.loadWorkForm(person("lisi"), check, null, CaseLifeForm.class), person("lisi"), CaseLifeForm.class);
		messages = dao.viewList("from MessageForm m where m.title like '%案件-通知发起人%'");
		// Notify-initiator addresses only the starter, and the receiver string keeps a trailing
		// comma.
		assertEquals("zhangsan,", ((MessageForm) messages.get(0)).getReceiver());

		// With neither flag set, ending the case produces no message for that title.
		check = sendOn("zhangsan", start("zhangsan", "案件-不通知"), "审核", "lisi");
		engine.endProcess(engine.loadWorkForm(person("lisi"), check, null, CaseLifeForm.class), person("lisi"), CaseLifeForm.class);
		assertEquals(0, dao.viewList("from MessageForm m where m.title like '%案件-不通知%'").size());
	}

	@Test
	public void suspendAndResume() throws Exception {
		String draft = start("wangwu", "案件-挂起");
		// Suspending changes the activity row, the pending and the instance state code (2 to 1)
		// together; resume puts all three back.
		engine.suspendProcess(person("wangwu"), draft);
		assertEquals(ActivityInfoForm.STATE_SUSPENDED, activity(draft).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_SUSPENDED, state(draft, "wangwu"));
		assertEquals(1, instance(draft).getState());
		engine.resumeProcess(person("wangwu"), draft);
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(draft).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, state(draft, "wangwu"));
		assertEquals(2, instance(draft).getState());
	}

	@Test
	public void pendingListsWithHandlersAndPages() throws Exception {
		// The title holds an apostrophe and the current time, and the criterion filters by it, so
		// only the three cases started here match.
		String title = "O'Neil案件-待办" + System.currentTimeMillis() + "-";
		start("wangwu", title + 1);
		start("wangwu", title + 2);
		// Only case 3 is sent on, so wangwu's pending for it is completed while cases 1 and 2 stay
		// running.
		sendOn("wangwu", start("wangwu", title + 3), "审核", "lisi");
		PendingCriterion criterion = new PendingCriterion();
		criterion.setOwnerID("wangwu");
		criterion.setTitle(title);
		// Handlers are keyed by pending state; this one prefixes completed rows and adds each row
		// to the result list itself.
		Map handlers = new HashMap();
		handlers.put(PendingForm.PENDING_STATE_COMPLETED, new PendingHandler() {
			public void HandleState(List pendings, Object[] pendingDatas, PendingFormVO pendingVO, int pendingIndex) {
				pendingVO.setTitle("已办:" + pendingVO.getTitle());
				pendings.add(pendingVO);
			}
		});
		List all = engine.getPendings(criterion, handlers);
		// The expected order puts the completed case 3 first and case 2 second.
		assertEquals(3, all.size());
		PendingFormVO done = (PendingFormVO) all.get(0);
		assertEquals("已办:" + title + 3, done.getTitle());
		assertEquals("审核", done.getActivityName());
		assertEquals(title + 2, ((PendingFormVO) all.get(1)).getTitle());
		// The parameter is the form URL with the row's work item id appended.
		assertEquals("caselife.jsp?form=case&workitemid=" + ((PendingFormVO) all.get(1)).getWorkItemId(), ((PendingFormVO) all.get(1)).getParameter());

		// A one-element array lets the anonymous class write the count back, since local variables
		// used by it must be final.
		final int[] count = new int[1];
		// Stub paging: setCount records the total, and indexes 2 to 3 of the three rows (3, 2, 1)
		// give two rows starting with case 2, so the indexes are 1-based and inclusive.
		Pagination pagination = new Pagination() {
			public void setCount(int c) {
				count[0] = c;
			}

			public int getStartIndex() {
				return 2;
			}

			public int getEndIndex() {
				return 3;
			}
		};
		List page = engine.getPendings(pagination, criterion, null);
		assertEquals(3, count[0]);
		assertEquals(2, page.size());
		assertEquals(title + 2, ((PendingFormVO) page.get(0)).getTitle());

		// Limiting the list to running pendings leaves cases 1 and 2.
		criterion.setPendingState("" + PendingForm.PENDING_STATE_RUNNING);
		assertEquals(2, engine.getPendings(criterion, null).size());
		// andOps appends a raw HQL fragment on the alias p; '%-1' keeps only the title ending in
		// -1, so the counted total drops to 1.
		criterion.setAndOps(" and p.title like '%-1'");
		engine.getPendings(pagination, criterion, null);
		assertEquals(1, count[0]);
	}

	@Test
	public void refusals() throws Exception {
		try {
			// lisi has no right to start caselife, so loading the new form already fails with a
			// BizException that names the user and the process.
			engine.loadNewForm(person("lisi"), "caselife", null, CaseLifeForm.class);
			fail("lisi is no 员工");
		} catch (BizException e) {
			assertEquals("用户[李四]没有启动流程[caselife]的权限", e.getMessage());
		}
		try {
			// A null process definition id is refused with a WorkflowMessageException carrying its
			// own message, as is a null form in moveToNextActivity below.
			engine.startProcess(null, person("wangwu"), null, CaseLifeForm.class);
			fail();
		} catch (WorkflowMessageException e) {
			assertEquals("流程定义ID不能为空", e.getMessage());
		}
		try {
			engine.moveToNextActivity(null, person("wangwu"), null);
			fail();
		} catch (WorkflowMessageException e) {
			assertEquals("业务表单不能为空", e.getMessage());
		}
	}
}
