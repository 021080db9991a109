/*
 * Uploads choose.xpdl once, then drives choose cases through a UserSelectFormBB that is
 * initialised from a mock servlet request, as a page would open it. The following helper turns the
 * engine's SelectItem list into value=label strings, so whole lists can be compared in order with
 * equals. Several engine calls record side effects on the dialog, such as the default activity,
 * previous and first activity, default actor and mode, which later assertions read. Tests that set
 * a ContextHelper context leave it behind, so the @After hook clears it before the next test.
 */
package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldetec.easycare.common.exception.BizException;
import com.daldetec.easycare.component.SelectItem;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.workflow.ext.choose.ChooseFormStore;
import com.daldetec.workflow.ext.dao.WorkflowDao;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.org.OrganizationNode;
import com.daldetec.workflow.ext.service.WorkFlowIntercepter;
import com.daldetec.workflow.sample.LeaveForm;
import com.daldetec.workflow.web.UserSelectFormBB;
import com.ec.api.Context;
import com.ec.api.ContextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Choosing the next activity and its people on the package choose (choose.xpdl): the following
 * activities with their show conditions and return entries, the participant trees, the user-select
 * dialog run with a servlet request, the form roles and the activity listeners.
 */
public class NextActivityTest extends WorkflowTestSupport {
	/**
	 * Kept static because JUnit creates a new instance for every test method; the package then
	 * stays uploaded for the rest of the run.
	 */
	private static boolean chooseUploaded;

	/**
	 * Used only by userSelectDialog, to run onPerform inside a transaction as the page framework
	 * would.
	 */
	@Autowired
	private PlatformTransactionManager transactionManager;

	@Before
	public void uploadChoose() throws Exception {
		if (!chooseUploaded) {
			upload("/choose.xpdl");
			chooseUploaded = true;
		}
	}

	@After
	public void unbind() {
		// Clears the context set by participantTrees and roles, so that no later test inherits a
		// current user.
		ContextHelper.setContext(null);
	}

	/** 起草并启动一个 choose 流程，返回起草环节的工作项 */
	private String startChoose(BasicPersonInfo author, String title, int days) throws Exception {
		// days drives the package's conditions: in these tests 5 makes a long-leave case and 2 a
		// short one, which changes the following activities listed.
		LeaveForm form = (LeaveForm) engine.loadNewForm(author, "choose", null, LeaveForm.class);
		form.setTitle(title);
		form.setDays(new Integer(days));
		// Saved before startProcess, so that conditions evaluated on the business form see the
		// title and days.
		ChooseFormStore.save(form);
		return engine.startProcess(form, author, "choose", LeaveForm.class);
	}

	/** 选人对话框，如同页面打开它：请求参数 currentWorkItemID、isTaskScheduler，会话中的当前用户 */
	private UserSelectFormBB dialog(BasicPersonInfo user, String workItemId, String scheduler, MockHttpServletResponse response) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("currentWorkItemID", workItemId);
		if (scheduler != null)
			request.addParameter("isTaskScheduler", scheduler);
		request.getSession().setAttribute("EC_CURRUSER", user);
		UserSelectFormBB bb = new UserSelectFormBB();
		bb.setRequest(request, response);
		// initData must come after setRequest because it reads the work item and user from that
		// request. It loads the activities, default activity and participants that the tests read.
		bb.initData();
		return bb;
	}

	/**
	 * Overload for tests that do not inspect the response body.
	 */
	private UserSelectFormBB dialog(BasicPersonInfo user, String workItemId) throws Exception {
		return dialog(user, workItemId, null, new MockHttpServletResponse());
	}

	private List following(BasicPersonInfo user, String workItemId, boolean scheduler) throws Exception {
		return following(dialog(user, workItemId), scheduler);
	}

	private List following(UserSelectFormBB bb, boolean scheduler) throws Exception {
		// The dialog is passed as well as the work item because listing records state on it, such
		// as the default, previous and first activity, which later getUserTree calls and
		// assertions use.
		List items = engine.getFollowingActivities(bb, engine.getWorkItem(bb.getCurrentWorkItemID()), scheduler);
		List texts = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			SelectItem item = (SelectItem) items.get(i);
			// Keeping value and label together checks routing and display at once; for example a
			// return entry reads return:<draft id>:起草=返回:起草.
			texts.add(item.getValue() + "=" + item.getLabel());
		}
		return texts;
	}

	@Test
	public void followingActivities() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo wangwu = person("wangwu");
		String longDraft = startChoose(zhangsan, "长假", 5);
		String shortDraft = startChoose(wangwu, "短假", 2);

		// 缺省迁移在前；LISTENER 只让短假备案(长假不显示备案，也不以其为缺省)；监听类不存在的迁移不显示
		UserSelectFormBB bb = dialog(zhangsan, longDraft);
		assertEquals(Arrays.asList(new String[] { "审核=审核" }), following(bb, false));
		// The default activity is set by the listing call, so it must be read after following(bb,
		// ...), not before.
		assertEquals("审核", bb.getChangeActivity());
		assertEquals(Arrays.asList(new String[] { "备案=备案", "审核=审核" }), following(wangwu, shortDraft, false));
		// 调度模式：调度环节允许返回的环节，除当前环节
		List scheduled = following(zhangsan, longDraft, true);
		assertEquals(2, scheduled.size());
		assertTrue(scheduled.containsAll(Arrays.asList(new String[] { "审核=审核", "批准=批准" })));

		// SCRIPT leave_long 在业务表单上求值：长假可退回起草（缺省迁移）
		String longAudit = nextWorkItem(send(zhangsan, longDraft, "审核", "lisi"));
		assertEquals(Arrays.asList(new String[] { "起草=起草", "批准=批准" }), following(person("lisi"), longAudit, false));
		String shortAudit = nextWorkItem(send(wangwu, shortDraft, "审核", "lisi"));
		// With 2 days the leave_long script fails, so 起草 is not offered and only 批准 remains.
		assertEquals(Arrays.asList(new String[] { "批准=批准" }), following(person("lisi"), shortAudit, false));

		// 返回上一处理人、返回:起草、返回拟稿人
		String approve = nextWorkItem(send(person("lisi"), longAudit, "批准", "zhaoliu"));
		bb = dialog(person("zhaoliu"), approve);
		// Four entries: the forward transition first, then the three return choices. Their values
		// differ: 审核 for the previous handler, a return:<work item>:<activity> key carrying the
		// draft's work item id, and 起草 for the drafter.
		assertEquals(Arrays.asList(new String[] { "归档=归档", "审核=返回上一处理人", "return:" + longDraft + ":起草=返回:起草",
				"起草=返回拟稿人" }), following(bb, false));
		// Both values were set as a side effect of the listing call just above.
		assertEquals("审核", bb.getPreActivity());
		assertEquals("起草", bb.getFirstActivity());

		// 归档的监听器把缺省环节(退回上一环节批准)改为备案
		String archive = nextWorkItem(send(person("zhaoliu"), approve, "归档", "zhaoliu"));
		bb = dialog(person("zhaoliu"), archive);
		assertEquals(Arrays.asList(new String[] { "备案=备案", "批准=批准" }), following(bb, false));
		assertEquals("备案", bb.getChangeActivity());

		String file = nextWorkItem(send(person("zhaoliu"), archive, "备案", "zhaoliu"));
		// An activity with no outgoing transition yields one placeholder entry with value -1
		// rather than an empty list.
		assertEquals(Arrays.asList(new String[] { "-1=无后续环节" }), following(person("zhaoliu"), file, false));
		// A null work item gives an empty list instead; bb only serves as a carrier here.
		assertTrue(engine.getFollowingActivities(bb, null, false).isEmpty());
	}

	@Test
	public void participantTrees() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		IECTreeNodeForOrg all = engine.getOrganizationTree();
		assertEquals("候选参与者", ((OrganizationNode) all).getDisplayName());
		// The full tree lists the six fixture users in this order; getUserTree with a comma list
		// keeps only the named users.
		assertEquals(Arrays.asList(new String[] { "zhangsan", "lisi", "wangwu", "zhaoliu", "sunqi", "admin" }), leaves(all));
		assertEquals(Arrays.asList(new String[] { "zhangsan", "lisi" }), leaves(engine.getUserTree("zhangsan,lisi")));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("EC_CURRUSER", person("wangwu"));
		// getThisDepartmentTree takes the current user from the context, so wangwu is set first;
		// the result is wangwu's department, that is wangwu and zhaoliu.
		ContextHelper.setContext(new Context(request, new MockHttpServletResponse()));
		assertEquals(Arrays.asList(new String[] { "wangwu", "zhaoliu" }), leaves(engine.getThisDepartmentTree()));

		// 选定环节的人员条件：INTERFACE(部门经理)、SEARCH(角色、部门)、SEARCH_POST(岗位树)；缺省处理人由当前环节的监听器给出
		String draft = startChoose(zhangsan, "选人", 5);
		UserSelectFormBB bb = dialog(zhangsan, draft);
		assertEquals(Arrays.asList(new String[] { "lisi" }), leaves(engine.getUserTree(bb, "审核")));
		// The default actor comes from the current activity's listener and is stored on bb by the
		// getUserTree call above.
		assertEquals("lisi", bb.getDefaultActor());
		assertEquals(Arrays.asList(new String[] { "zhangsan", "wangwu" }), leaves(engine.getUserTree(bb, "起草")));
		assertEquals("person", bb.getMode());
		// 备案 uses a post tree, so its leaf is a post id rather than a log name, and the dialog's
		// mode switches to post. Mode reflects the last tree built, so the 起草 check has to come
		// before this call.
		IECTreeNodeForOrg posts = engine.getUserTree(bb, "备案");
		assertEquals(Arrays.asList(new String[] { "2" }), leaves(posts));
		assertEquals("post", bb.getMode());
		// A null activity falls back to the whole organisation: six users.
		assertEquals(6, leaves(engine.getUserTree(bb, null)).size());

		// 上一处理人、返回到的环节、拟稿人
		String audit = nextWorkItem(send(zhangsan, draft, "审核", "lisi"));
		String approve = nextWorkItem(send(lisi, audit, "批准", "zhaoliu"));
		bb = dialog(person("zhaoliu"), approve);
		following(bb, false); // 列出后续环节时记下上一环节和拟稿环节
		// After the listing, 审核 resolves to the recorded previous handler lisi rather than to its
		// configured condition.
		assertEquals(Arrays.asList(new String[] { "lisi" }), leaves(engine.getUserTree(bb, "审核")));
		assertEquals(Arrays.asList(new String[] { "zhangsan" }), leaves(engine.getUserTree(bb, "return:" + draft + ":起草")));
		assertEquals(Arrays.asList(new String[] { "zhangsan" }), leaves(engine.getUserTree(bb, "起草")));
		assertEquals(Arrays.asList(new String[] { "zhaoliu" }), leaves(engine.getUserTree(bb, "归档")));

		// 转发：SEARCH_DELIVER(办公室全体)，去掉正在办理的人；指定环节的人员
		String audit2 = nextWorkItem(send(zhangsan, startChoose(zhangsan, "转发", 1), "审核", "lisi"));
		assertEquals(Arrays.asList(new String[] { "zhangsan" }), leaves(engine.getUserTree(audit2, lisi)));
		// Naming an activity returns that activity's participants; 批准 gives zhaoliu.
		assertEquals(Arrays.asList(new String[] { "zhaoliu" }), leaves(engine.getUserTree(audit2, lisi, "批准")));
		// 人员条件取不到人(只有岗位条件)时取全体组织
		assertEquals(6, leaves(engine.getUserTree(audit2, lisi, "备案")).size());
		try {
			// 调度 has no participant condition, which raises a RuntimeException with the message
			// below instead of returning a tree.
			engine.getUserTree(audit2, lisi, "调度");
			fail("调度环节没有人员条件");
		} catch (RuntimeException e) {
			assertEquals("环节[调度]没有配置活动参与人条件属性！", e.getMessage());
		}
	}

	@Test
	public void userSelectDialog() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		String draft = startChoose(zhangsan, "对话框", 5);
		MockHttpServletResponse response = new MockHttpServletResponse();
		UserSelectFormBB bb = dialog(zhangsan, draft, null, response);
		List activities = bb.getActivities();
		// The draft has one following activity, so 审核 is chosen by default and its tree and
		// default actor are already loaded at init.
		assertEquals(1, activities.size());
		assertEquals("审核", bb.getChangeActivity());
		assertEquals(Arrays.asList(new String[] { "lisi" }), leaves(bb.getAuthTree()));
		assertEquals("lisi", bb.getDefaultActor());
		assertEquals("true", bb.getStart());
		assertEquals("true", bb.getSingleParticipant());
		assertEquals("多人模式", bb.getModeText());
		// The strategy defaults come from the activity: Scale at 50, with four strategies on
		// offer.
		assertEquals("Scale", bb.getMultiCompleteStrategy());
		assertEquals("50", bb.getMultiCompleteStrategyScale());
		assertEquals(4, bb.getMultiCompleteStrategyList().size());

		// Activity, logName/name and department are joined by @#@; the strategy result has the
		// form strategy:scale.
		bb.setSelectedPerson("审核@#@lisi/李四@#@办公室");
		bb.setMultiCompleteStrategyResult("Scale:50");
		// EasyCare 在一个事务中执行页面的动作(对话框经 EnginexHelper.enginex 调用的是不带事务的扩展引擎本身)
		final UserSelectFormBB perform = bb;
		// The checked BizException cannot leave the callback, so it is rethrown unchecked;
		// TransactionTemplate then rolls back and the test fails.
		new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				try {
					assertNull(perform.onPerform());
				} catch (BizException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// On success the dialog writes a window-closing script to the response; indexOf > 0 also
		// requires that the script is not at the very start of the output.
		assertTrue(response.getContentAsString().indexOf("window.close();") > 0);
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(draft).getActivityState());
		PendingForm lisiPending = (PendingForm) dao.viewList("from PendingForm p where p.ownerID='lisi' and p.title='对话框'").get(0);
		ActivityInfoForm audit = activity(lisiPending.getWorkItemId().toString());
		assertEquals("审核", audit.getActivityDefId());
		// The chosen strategy is stored on the new activity's remark with the
		// multiCompleteStrategy@ prefix.
		assertEquals("multiCompleteStrategy@Scale:50", audit.getRemark());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, lisiPending.getPendingState());

		// 调度模式的对话框
		bb = dialog(person("lisi"), audit.getId().toString(), "1", new MockHttpServletResponse());
		// The value "1" turns on scheduler mode, which offers lisi two activities from 审核.
		assertTrue(bb.isScheduler());
		assertEquals(2, bb.getActivities().size());
	}

	@Test
	public void formRolesAndListeners() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		BasicPersonInfo zhaoliu = person("zhaoliu");
		// Built directly on the test dao and the engine's assistant service, so calcRoles runs
		// without a container.
		WorkFlowIntercepter intercepter = new WorkFlowIntercepter(new WorkflowDao(dao), engine.getWorkflowAssistantService());
		String draft = startChoose(zhangsan, "角色", 5);
		assertEquals(Arrays.asList(new String[] { "起草人" }), roles(intercepter, zhangsan, draft));
		// A new, unsaved form also yields the drafter role.
		assertEquals(Arrays.asList(new String[] { "起草人" }), intercepter.calcRoles("choose", engine.loadNewForm(zhangsan, "choose", null, LeaveForm.class)));

		String audit = nextWorkItem(send(zhangsan, draft, "审核", "lisi"));
		assertEquals(Arrays.asList(new String[] { "当前处理人" }), roles(intercepter, lisi, audit));
		assertEquals(Arrays.asList(new String[] { "经手人" }), roles(intercepter, zhangsan, audit));
		ContextHelper.setContext(null);
		// With the context cleared there is no current user, so calcRoles returns no role.
		assertTrue(intercepter.calcRoles("choose", engine.loadWorkForm(lisi, audit, null, LeaveForm.class)).isEmpty());
		// isInPost compares the whole post id, so zhangsan's post 1 does not match 12.
		assertFalse("张三只在岗位1", engine.getWorkflowAssistantService().isInPost(zhangsan, "12"));

		// 归档的 FinishForkListener：结束会签人；部门领导只有此角色(不再计算其它角色)
		String approve = nextWorkItem(send(lisi, audit, "批准", "zhaoliu"));
		String archive = nextWorkItem(send(zhaoliu, approve, "归档", "zhaoliu"));
		assertEquals(Arrays.asList(new String[] { "join" }), operations(zhangsan, archive));
		assertEquals(Arrays.asList(new String[] { "close", "join" }), operations(lisi, archive));
		assertEquals(Arrays.asList(new String[] { "join", "send" }), operations(zhaoliu, archive));
	}

	private List operations(BasicPersonInfo user, String workItemId) throws Exception {
		// Copied before sorting so the form's own operations collection stays untouched, and the
		// expected lists can be written in alphabetical order.
		List operations = new ArrayList(engine.loadWorkForm(user, workItemId, null, LeaveForm.class).getOwnform().getOperations());
		Collections.sort(operations);
		return operations;
	}

	/** 表单框架如同打开页面时那样取当前用户在工作项表单上的角色 */
	private List roles(WorkFlowIntercepter intercepter, BasicPersonInfo user, String workItemId) throws Exception {
		IActionForm form = engine.loadWorkForm(user, workItemId, null, LeaveForm.class);
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("EC_CURRUSER", user);
		// calcRoles reads the current user from this context. The context stays set until the
		// @After hook or another call replaces it.
		ContextHelper.setContext(new Context(request, new MockHttpServletResponse()));
		return intercepter.calcRoles("choose", form);
	}
}
