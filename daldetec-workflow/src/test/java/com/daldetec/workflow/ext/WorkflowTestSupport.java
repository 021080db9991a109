/*
 * Base for the extension engine's tests: the Spring runner builds the shipped context and injects
 * the engine bean and the DAO. A static flag makes the sample package leave.xpdl upload only
 * before the first test in the JVM. The helpers drive the engine as a business page would: start a
 * leave, open a work item and send it to one person. Activities and pendings are then read
 * straight from the database, with work items passed around as id strings.
 */
package com.daldetec.workflow.ext;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.org.OrganizationNode;
import com.daldetec.workflow.sample.LeaveForm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The shipped Spring context over an in-memory H2, the sample package leave uploaded once, and the
 * calls a business page makes (bean workFlowService), for the tests of the extension engine.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:/applicationContext-workflow.xml")
public abstract class WorkflowTestSupport {
	/**
	 * Static and held in the base class, so the leave package is deployed once for all subclasses
	 * and stays deployed across tests.
	 */
	private static boolean uploaded;

	@Autowired
	protected IWorkflowExtEngine engine;

	@Autowired
	protected DbHandleDao dao;

	@Before
	public void uploadSamples() throws Exception {
		if (!uploaded) {
			upload("/leave.xpdl");
			uploaded = true;
		}
	}

	/**
	 * The resource path is resolved from the classpath root when it begins with "/".
	 */
	protected void upload(String resource) throws Exception {
		InputStream in = getClass().getResourceAsStream(resource);
		WorkflowExtEngine.getExtEngine().getDefinitionService().uploadProcessDefinition(in);
	}

	/**
	 * Looks the person up by login name through the engine's organization service.
	 */
	protected BasicPersonInfo person(String logName) {
		return engine.getOrganizationService().getBasicPersonInfo(logName, null);
	}

	/** 起草并启动一个请假流程，返回起草环节的工作项 */
	protected String startLeave(BasicPersonInfo author, String title) throws Exception {
		// Opens a blank form of process leave; the title is set before starting because
		// LeaveForm's getPendingTitle answers it.
		LeaveForm form = (LeaveForm) engine.loadNewForm(author, "leave", null, LeaveForm.class);
		form.setTitle(title);
		return engine.startProcess(form, author, "leave", LeaveForm.class);
	}

	/** 打开工作项并发送到下一环节的人员 */
	protected IActionForm send(BasicPersonInfo sender, String workItemId, String activity, String logName) throws Exception {
		// Opens the item as the sender, picks the target activity with setCurPathState and names a
		// single receiver by login, name and department; the returned form lists the work items
		// created by moveToNextActivity.
		IActionForm form = engine.loadWorkForm(sender, workItemId, null, LeaveForm.class);
		WorkFlowForm wf = form.getWorkflowform();
		wf.setCurPathState(activity);
		BasicPersonInfo to = person(logName);
		wf.setOwnPersonIDs(to.getLogName());
		wf.setOwnPersonCNs(to.getName());
		wf.setOwnDepartments(to.getCurrentDepartmentName());
		return engine.moveToNextActivity(form, sender, null);
	}

	protected ActivityInfoForm activity(String workItemId) {
		return (ActivityInfoForm) dao.load(ActivityInfoForm.class, workItemId);
	}

	protected List pendings(String workItemId) {
		// Oldest first, by id.
		return dao.viewList("from PendingForm p where p.workItemId=" + workItemId + " order by p.id");
	}

	protected PendingForm pending(String workItemId, String owner) {
		// Newest first, so when a pending is made again for the same owner the latest one is
		// answered; null if the owner has none.
		List list = dao.viewList("from PendingForm p where p.workItemId=" + workItemId + " and p.ownerID='" + owner + "' order by p.id desc");
		return list.isEmpty() ? null : (PendingForm) list.get(0);
	}

	/** 树的叶子(人员登录名或岗位ID)，按先序 */
	protected static List leaves(IECTreeNodeForOrg tree) {
		// Descends depth-first, adding leaves in the order they appear as children.
		List list = new ArrayList();
		for (int i = 0; i < tree.getChildCount(); i++) {
			OrganizationNode node = (OrganizationNode) tree.getChildren().get(i);
			if (node.isLeaf())
				list.add(node.getIdentifier());
			else
				list.addAll(leaves(node));
		}
		return list;
	}

	protected String nextWorkItem(IActionForm form) {
		// The first work item created by the send, as read from the returned form.
		return ((org.wfmc.wapi.WMWorkItem) form.getWorkflowform().getNextActivityWorkItems().get(0)).getId();
	}
}
