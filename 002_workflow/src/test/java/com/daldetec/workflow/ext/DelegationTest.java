package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.model.DelegationForm;
import com.daldetec.workflow.ext.service.DelegationService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Delegation: a delegation hands the owner's pendings to the agent until its end time, when the
 * DelegationScheduler's job ends it; one already past its end when the service starts is ended at once.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:/applicationContext-workflow.xml")
public class DelegationTest {
	@Autowired
	private DbHandleDao dao;

	private DelegationForm delegation(String owner, long endsIn) {
		DelegationForm d = new DelegationForm();
		d.setOwnerLogName(owner);
		d.setAgentLogName("lisi");
		d.setAgentDepartmentId(new Integer(2));
		d.setProcessDefinitionId("leave");
		d.setStartTime(new Date(System.currentTimeMillis() - 60000));
		d.setEndTime(new Date(System.currentTimeMillis() + endsIn));
		return d;
	}

	@Test
	public void delegationEndsAtItsEndTime() throws Exception {
		DelegationService service = WorkflowExtEngine.getExtEngine().getDelegationService();
		DelegationForm d = delegation("zhangsan", 1000);
		service.addDelegation(d);
		Map agent = new HashMap();
		assertTrue(service.isInDelegation("leave", "zhangsan", agent));
		assertEquals("lisi", agent.get("agent_logname"));
		assertEquals(new Integer(2), agent.get("agent_department"));

		Thread.sleep(2500);
		assertFalse(service.isInDelegation("leave", "zhangsan", new HashMap()));
		DelegationForm stored = (DelegationForm) dao.load(DelegationForm.class, d.getDelegationId());
		assertEquals(DelegationForm.DELEGATION_STATE_FINISHED, stored.getState());
	}

	@Test
	public void expiredDelegationEndsWhenTheServiceStarts() {
		DelegationForm d = delegation("wangwu", -1000);
		dao.saveOrUpdate(d);
		DelegationService service = new DelegationService(dao);
		assertFalse(service.isInDelegation("leave", "wangwu", new HashMap()));
		DelegationForm stored = (DelegationForm) dao.load(DelegationForm.class, d.getDelegationId());
		assertEquals(DelegationForm.DELEGATION_STATE_FINISHED, stored.getState());
	}
}
