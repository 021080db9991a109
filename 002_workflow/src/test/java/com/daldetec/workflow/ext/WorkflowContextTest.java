package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.dao.PendingDao;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.PendingFormVO;
import com.daldetec.workflow.ext.service.MessagerContainer;
import com.daldetec.workflow.ext.util.PendingCriterion;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The shipped Spring context: workFlowService is the extension engine behind a transaction proxy, the ext
 * mappings and schema work (a pending row is read back by position), the GBK messages decode.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:/applicationContext-workflow.xml")
public class WorkflowContextTest {
	@Autowired
	private ApplicationContext context;

	@Autowired
	private DbHandleDao dao;

	@Test
	public void wiringMappingsAndMessages() throws Exception {
		IWorkflowExtEngine engine = (IWorkflowExtEngine) context.getBean(IWorkflowExtEngine.SPRINGBEANNAME);
		assertTrue(AopUtils.isJdkDynamicProxy(engine));
		assertTrue(engine.getWfDelegate() instanceof EcWFDelegateImpl);

		ActivityInfoForm activity = new ActivityInfoForm();
		activity.setId(new Integer(9001));
		activity.setProcessInstanceId(new Integer(9000));
		activity.setProcessDefinitionId("ctxtest");
		activity.setActivityState(ActivityInfoForm.STATE_INPROCESSING);
		dao.saveOrUpdate(activity);
		PendingForm pending = new PendingForm();
		pending.setWorkItemId(activity.getId());
		pending.setTitle("请假");
		pending.setOwnerID("ctxowner");
		pending.setOwnerCN("张三");
		pending.setPendingState(PendingForm.PENDING_STATE_RUNNING);
		pending.setOpenState(PendingForm.PENDING_OPENSTATE_UNOPENED);
		pending.setCreateDate(new Date());
		dao.saveOrUpdate(pending);

		PendingCriterion criterion = new PendingCriterion();
		criterion.setOwnerID("ctxowner");
		List list = new PendingDao(dao).getPendings(criterion, null);
		assertEquals(1, list.size());
		PendingFormVO vo = (PendingFormVO) list.get(0);
		assertEquals("请假", vo.getTitle());
		assertEquals("张三", vo.getOwnerCN());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, vo.getPendingState());
		assertEquals("ctxtest", vo.getProcessName());

		assertEquals("工作项[5]已提交，产生2个新工作项", MessagerContainer.getMessage("@2003", new String[] { "5", "2" }));
	}
}
