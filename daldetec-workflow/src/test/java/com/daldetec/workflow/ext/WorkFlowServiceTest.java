package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldetec.easycare.component.SelectItem;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.delegate.PageCond;
import com.daldetec.workflow.delegate.PageListData;
import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;
import com.daldetec.workflow.ext.event.ActivityInstanceExtEvent;
import com.daldetec.workflow.ext.event.WorkflowLinkContext;
import com.daldetec.workflow.ext.exception.WorkflowMessageException;
import com.daldetec.workflow.ext.exception.WorkflowTXRollbackException;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.PendingFormVO;
import com.daldetec.workflow.ext.util.PendingCriterion;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.workflow.sample.LeaveForm;
import com.daldetec.workflow.service.persistence.hibernate.HibernateSpringTools;
import com.daldetec.workflow.web.UserSelectFormBB;
import com.ec.api.Context;
import com.ec.api.ContextHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.wfmc.wapi.WMWorkItem;

/**
 * The proxy facade WorkFlowService as the shipped second context applicationContext-workflow-proxy.xml wires
 * it over EcWFDelegateImpl, called as a business page calls bean workFlowService. Process proxyLeave:
 * leave.xpdl deployed under that id, its configuration from the standalone file /proxy-leave.xml.
 * Both contexts live in this JVM over the one in-memory database (the second with workflow.db.init=false);
 * the engine's static hooks (HibernateSpringTools, EnginexHelper) follow the context in use, so each test
 * switches them to the second context and back. The second context stays open: its serviceManager is the
 * engine singleton the first context runs on.
 */
public class WorkFlowServiceTest extends WorkflowTestSupport {
	private static ClassPathXmlApplicationContext proxyContext;
	private static IWorkflowExtEngine proxyEnginex;

	@Autowired
	private ApplicationContext sharedContext;

	/** 起草的环节监听器：超过30天的请假不能提交 */
	public static class NoLongLeave extends AbstractWorkflowIntercepter {
		public void activityInstanceBeforeCompleted(ActivityInstanceExtEvent event) {
			Integer days = ((LeaveForm) ((WorkflowLinkContext) event.getSource()).getFromPOJO()).getDays();
			// Only more than 30 days stops the submit; a null days value lets it through.
			event.setToBeContinue(days == null || days.intValue() <= 30);
		}
	}

	private IWorkflowExtEngine proxy;
	private EcWFDelegateImpl delegate;

	@Before
	public void useProxy() throws Exception {
		// Built once for the class; later tests reuse it and only switch the hooks.
		if (proxyContext == null) {
			// 代理的XPDL不带daldetec扩展属性，配置只在独立文件中；数据域urgency是表单没有的属性
			String xpdl = DefinitionsTest.leaveXpdl("proxyLeave").replaceAll("<ExtendedAttributes>[\\s\\S]*?</ExtendedAttributes>", "")
					.replace("<DataFields>", "<DataFields><DataField Id=\"urgency\" Name=\"urgency\"/>");
			// Deployed through the first engine before the second context is built. Both share the
			// database, so the proxy finds proxyLeave.
			WorkflowExtEngine.getExtEngine().getDefinitionService().uploadProcessDefinition(new ByteArrayInputStream(xpdl.getBytes("UTF-8")));
			System.setProperty("workflow.db.init", "false");
			// The flag is set only while the second context is built. finally clears it even if
			// construction fails, so no later context inherits it.
			try {
				proxyContext = new ClassPathXmlApplicationContext("/applicationContext-workflow-proxy.xml");
			} finally {
				System.clearProperty("workflow.db.init");
			}
			// Building the second context leaves its engine in the static hook. It is kept here
			// because useShared overwrites the hook after each test.
			proxyEnginex = EnginexHelper.enginex;
		}
		use(proxyContext, proxyEnginex);
		proxy = (IWorkflowExtEngine) proxyContext.getBean("workFlowService");
		delegate = (EcWFDelegateImpl) proxyContext.getBean("wfDelegate");
		// getFile gives a usable path only while the resource is a plain file on the classpath,
		// not inside a jar.
		proxy.getDefinitionService().addConfigFile(getClass().getResource("/proxy-leave.xml").getFile());
	}

	@After
	public void useShared() {
		// open() leaves the request context set; clearing it keeps the last user out of the next
		// test.
		ContextHelper.setContext(null);
		use(sharedContext, WorkflowExtEngine.getExtEngine());
	}

	/**
	 * Template and transaction manager are both taken from the one context given.
	 */
	private static void use(ApplicationContext context, IWorkflowExtEngine enginex) {
		HibernateSpringTools tools = (HibernateSpringTools) context.getBean("hibernateSpringTools");
		tools.setHibernateTemplate((HibernateTemplate) context.getBean("hibernateTemplate"));
		tools.setTransactionManager((PlatformTransactionManager) context.getBean("transactionManager"));
		EnginexHelper.enginex = enginex;
	}

	private String start(BasicPersonInfo author, String title) throws Exception {
		LeaveForm form = (LeaveForm) proxy.loadNewForm(author, "proxyLeave", null, LeaveForm.class);
		form.setTitle(title);
		return proxy.startProcess(form, author, "proxyLeave", LeaveForm.class);
	}

	/** 页面的请求，会话中的当前用户是user */
	private static HttpServletRequest request(BasicPersonInfo user) {
		// Entries are keyed by method name. getSession yields the session, whose getAttribute
		// answers with user.
		Map session = new HashMap();
		session.put("getAttribute", user);
		Map request = new HashMap();
		request.put("getSession", DefinitionsTest.servlet(HttpSession.class, session));
		return (HttpServletRequest) DefinitionsTest.servlet(HttpServletRequest.class, request);
	}

	/** 如同页面打开工作项：请求的会话中是当前用户(代理由此计算表单角色) */
	private IActionForm open(BasicPersonInfo person, String workItemId) throws Exception {
		ContextHelper.setContext(new Context(request(person), null));
		return proxy.loadWorkForm(person, workItemId, null, LeaveForm.class);
	}

	/** 打开工作项并发送到下一环节的人员，返回新的工作项 */
	private String sendTo(BasicPersonInfo sender, String workItemId, String activity, String logName, UserSelectFormBB select) throws Exception {
		IActionForm form = open(sender, workItemId);
		WorkFlowForm wf = form.getWorkflowform();
		wf.setCurPathState(activity);
		BasicPersonInfo to = person(logName);
		wf.setOwnPersonIDs(to.getLogName());
		wf.setOwnPersonCNs(to.getName());
		wf.setOwnDepartments(to.getCurrentDepartmentName());
		// select may be null when sending to a person. A select in post mode makes a post task
		// instead.
		return nextWorkItem(proxy.moveToNextActivity(form, sender, select));
	}

	private WorkItem workItem(String id) {
		return (WorkItem) dao.load(WorkItem.class, id);
	}

	private int instanceState(String workItemId) {
		return ((ProcessInstance) dao.load(ProcessInstance.class, activity(workItemId).getProcessInstanceId())).getState();
	}

	@Test
	public void caseFlow() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		String draft = start(zhangsan, "代理请假");
		assertEquals("起草", activity(draft).getActivityDefId());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(draft, "zhangsan").getPendingState());
		assertEquals("zhangsan", workItem(draft).getPerformer());

		String approve = sendTo(zhangsan, draft, "审批", "lisi", null);
		assertEquals(ActivityInfoForm.STATE_COMPLETED, activity(draft).getActivityState());
		// In these tests a work item is 2 while open, 4 after call back or withdrawal, and 5 when
		// completed.
		assertEquals(5, workItem(draft).getState());
		assertEquals("审批", activity(approve).getActivityDefId());
		assertEquals("lisi", workItem(approve).getPerformer());
		assertEquals("代理请假", pending(approve, "lisi").getTitle());

		IActionForm form = open(lisi, approve);
		assertEquals(PendingForm.PENDING_OPENSTATE_OPENED, pending(approve, "lisi").getOpenState());
		proxy.endProcess(form, lisi, LeaveForm.class);
		assertEquals(PendingForm.PENDING_STATE_COMPLETED, pending(approve, "lisi").getPendingState());
		// Ending from the approval step completes the whole instance, state 5.
		assertEquals(5, instanceState(approve));
	}

	@Test
	public void listenerStopsSubmit() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		String draft = start(zhangsan, "代理长假");
		IActionForm form = open(zhangsan, draft);
		((LeaveForm) form).setDays(new Integer(40));
		WorkFlowForm wf = form.getWorkflowform();
		wf.setCurPathState("审批");
		wf.setOwnPersonIDs("lisi");
		wf.setOwnPersonCNs("李四");
		wf.setOwnDepartments("办公室");
		try {
			proxy.moveToNextActivity(form, zhangsan, null);
			fail("the listener stops the submit");
		} catch (WorkflowMessageException e) {
			assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(draft, "zhangsan").getPendingState());
		}
	}

	@Test
	public void callBackAndSendBack() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		String draft = start(zhangsan, "代理收回");
		// The draft has no previous step, so call back returns a message instead of throwing.
		assertEquals("当前环节没有前一环节，无法收回！", proxy.callBackPending(open(zhangsan, draft), zhangsan, true));
		String approve = sendTo(zhangsan, draft, "审批", "lisi", null);
		IActionForm opened = open(lisi, approve);
		// lisi has opened it, so send back is refused and the work item stays open.
		assertEquals("待办任务已经被打开，无法收回！", proxy.sendBackPending(opened, lisi));
		assertEquals(2, workItem(approve).getState());

		IActionForm sent = open(zhangsan, approve);
		assertNull(proxy.callBackPending(sent, zhangsan, true));
		assertEquals(ActivityInfoForm.STATE_PROCESS_CALLBACK, activity(approve).getActivityState());
		assertEquals(PendingForm.PENDING_STATE_COMPLETED, pending(approve, "lisi").getPendingState());
		assertEquals(4, workItem(approve).getState());
		// The delegate answers false for an item already called back, while the proxy throws
		// WorkflowTXRollbackException.
		assertFalse("引擎不退回已结束的事情", delegate.callBack("zhangsan", approve, null, null, null));
		try {
			proxy.callBackPending(sent, zhangsan, true);
			fail("the engine refuses to call back a called back work item");
		} catch (WorkflowTXRollbackException e) {
		}
		// 引擎中起草的事情恢复运行，案件从它继续
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(draft).getActivityState());
		// The engine reopens the draft's own work item rather than making a new one; resending
		// completes it.
		assertEquals(2, workItem(draft).getState());
		String again = sendTo(zhangsan, draft, "审批", "lisi", null);
		assertEquals("审批", activity(again).getActivityDefId());
		assertEquals(5, workItem(draft).getState());
		assertEquals(2, workItem(again).getState());
	}

	@Test
	public void suspendAndResume() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		String draft = start(zhangsan, "代理挂起");
		proxy.suspendProcess(zhangsan, draft);
		// A suspended instance is state 1 and a resumed one is state 2.
		assertEquals(1, instanceState(draft));
		proxy.resumeProcess(zhangsan, draft);
		assertEquals(2, instanceState(draft));
	}

	@Test
	public void pendingsAndPostTask() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		BasicPersonInfo lisi = person("lisi");
		String draft = start(zhangsan, "代理岗位");
		PendingCriterion criterion = new PendingCriterion();
		criterion.setOwnerID("zhangsan");
		criterion.setWorkItemId(draft);
		List pendings = proxy.getPendings(criterion, null);
		assertEquals(1, pendings.size());
		assertEquals("代理岗位", ((PendingFormVO) pendings.get(0)).getTitle());

		UserSelectFormBB select = new UserSelectFormBB();
		select.setMode("post");
		String post = sendTo(zhangsan, draft, "审批", "lisi", select);
		assertEquals(ActivityInfoForm.TYPE_POST, activity(post).getActivityType());
		// The remark gives the mode, then the department, name and log name of the post's holder.
		assertEquals("post:办公室:李四:lisi", pending(post, "lisi").getRemark());

		IActionForm form = open(zhangsan, post);
		// Dropping before anyone drew the post is refused with a message.
		assertEquals("当前岗位待办无人领取", proxy.dropPostPending(form, zhangsan));
		// null means zhangsan drew it, and his pending is marked opened.
		assertNull(proxy.drawPostPending(form, zhangsan));
		PendingForm drawn = pending(post, "zhangsan");
		assertEquals(PendingForm.PENDING_OPENSTATE_OPENED, drawn.getOpenState());
		assertEquals("当前岗位待办已经被 张三 领取", proxy.drawPostPending(form, lisi));
		assertEquals("lisi不是当前岗位任务的处理人", proxy.dropPostPending(form, lisi));
		// Dropping returns the same pending row to lisi, unopened again.
		assertNull(proxy.dropPostPending(form, zhangsan));
		assertEquals(PendingForm.PENDING_OPENSTATE_UNOPENED, pending(post, "lisi").getOpenState());
		assertEquals(drawn.getId(), pending(post, "lisi").getId());
	}

	@Test
	public void followingActivitiesAndTrees() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		String draft = start(zhangsan, "代理选人");
		UserSelectFormBB select = new UserSelectFormBB();
		select.setRequest(request(zhangsan), null);
		select.setCurrentWorkItemID(draft);

		// With false only the default next step comes back and is stored as select's
		// changeActivity; with true all three come back.
		List next = proxy.getFollowingActivities(select, proxy.getWorkItem(draft), false);
		assertEquals(1, next.size());
		assertEquals("审批", ((SelectItem) next.get(0)).getValue());
		assertEquals("审批", select.getChangeActivity());
		assertEquals(3, proxy.getFollowingActivities(select, proxy.getWorkItem(draft), true).size());

		// The user tree for a step also switches select to person mode.
		assertEquals(Arrays.asList(new String[] { "lisi", "zhaoliu" }), leaves(proxy.getUserTree(select, "审批")));
		assertEquals("person", select.getMode());
		assertEquals(Arrays.asList(new String[] { "zhangsan", "lisi" }), leaves(proxy.getUserTree("zhangsan,lisi")));
		assertEquals(6, leaves(proxy.getOrganizationTree()).size());
		// The department tree needs the current user from the request context.
		ContextHelper.setContext(new Context(request(zhangsan), null));
		assertEquals(Arrays.asList(new String[] { "zhangsan", "lisi" }), leaves(proxy.getThisDepartmentTree()));
		assertEquals(6, leaves(proxy.getUserTree(select, null)).size());
	}

	private static List ids(PageListData page) {
		List ids = new ArrayList();
		for (int i = 0; i < page.getList().size(); i++)
			ids.add(((WMWorkItem) page.getList().get(i)).getId());
		return ids;
	}

	@Test
	public void delegateAnswersFromTheEngine() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		String draft = start(zhangsan, "代理查询");
		String approve = sendTo(zhangsan, draft, "审批", "lisi", null);
		String instance = activity(approve).getProcessInstanceId().toString();
		PageCond all = new PageCond();
		assertTrue(ids(delegate.getPengdings("lisi", all, null)).contains(approve));
		assertTrue(ids(delegate.getPengdingsAvailable("lisi", all, null)).contains(approve));
		assertFalse(ids(delegate.getPengdings("zhangsan", all, null)).contains(approve));
		assertTrue(ids(delegate.getPengdingsFinished("zhangsan", all, null)).contains(draft));
		// A log name holding an apostrophe must still match exactly its own work item.
		String oneil = ((WMWorkItem) delegate.startProcess("proxyLeave", "代理查询", "O'Neil", "O'Neil", null).get(0)).getId();
		assertEquals(Arrays.asList(new String[] { oneil }), ids(delegate.getPengdings("O'Neil", all, null)));
		PageCond first = new PageCond();
		// A page length of 1 limits the list to one row while the total still counts every match.
		first.setLength(1);
		PageListData page = delegate.getPengdings("lisi", first, null);
		assertEquals(1, page.getList().size());
		assertTrue(page.getTotalCount() >= 1);

		assertTrue(delegate.getWorkExe("lisi", approve));
		assertFalse(delegate.getWorkExe("zhangsan", approve));
		assertFalse(delegate.getWorkExe("zhangsan", draft));
		assertEquals("审批", delegate.getCurrentActivityName(instance, "lisi"));
		assertEquals("审批", delegate.getRelativeData(instance).get("curPathState"));
		assertEquals(2, delegate.getProcessInstance(instance).getState().value());
		assertSame(proxyContext.getBean("wfEngine"), delegate.getInternalEngine());
		assertNull(delegate.getLoginUrl());
		assertNull(delegate.getGraphicUrl(instance));

		// Withdrawing the approval returns the case to the draft, and the work item goes to state
		// 4.
		assertTrue(delegate.withDrawWorkItem("zhangsan", approve));
		assertEquals(4, workItem(approve).getState());
		assertEquals("起草", delegate.getCurrentActivityName(instance, "zhangsan"));
		assertFalse("已收回的事情不能再收回", delegate.withDrawWorkItem("zhangsan", approve));
		// Terminating leaves the instance in state 4.
		assertTrue(delegate.terminateProcessInstance(instance, "zhangsan"));
		assertEquals(4, instanceState(approve));
	}

	@Test
	public void unsupportedFeaturesRefused() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		// Each unsupported call throws WorkflowMessageException with the same message; even a null
		// upload gets that refusal.
		IActionForm form = open(zhangsan, start(zhangsan, "代理不支持"));
		try {
			proxy.forkActivity(form, zhangsan, null);
			fail();
		} catch (WorkflowMessageException e) {
			assertEquals("工作流引擎代理不支持此特性.", e.getMessage());
		}
		try {
			proxy.deliverPending(form, zhangsan);
			fail();
		} catch (WorkflowMessageException e) {
			assertEquals("工作流引擎代理不支持此特性.", e.getMessage());
		}
		try {
			proxy.getDefinitionService().uploadProcessDefinition(null);
			fail();
		} catch (WorkflowMessageException e) {
			assertEquals("工作流引擎代理不支持此特性.", e.getMessage());
		}
	}
}
