/*
 * Drives DelegationService both through the shared engine and through a service built directly
 * over the dao. Delegations are built by one helper with a start one minute in the past, so each
 * is active unless its end time says otherwise. Results are checked through the agent map filled
 * by isInDelegation, through the name lookups at a given instant, and through the pending and
 * delegation rows read back from the database.
 */
package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldetec.workflow.ext.model.DelegationForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.service.DelegationService;
import com.daldetec.workflow.sample.LeaveForm;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Delegation: a delegation hands the owner's pendings to the agent (an agent pending beside the owner's)
 * from the moment it is added until its end time, when the DelegationScheduler's job ends it; one already
 * past its end when the service starts is ended at once.
 */
public class DelegationTest extends WorkflowTestSupport {

	/**
	 * endsIn is an offset in milliseconds from now; a negative value makes the delegation already
	 * expired. By default lisi in department 2 is the agent for process "leave".
	 */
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
		// Besides returning true, the call fills the map under the keys agent_logname and
		// agent_department.
		assertTrue(service.isInDelegation("leave", "zhangsan", agent));
		assertEquals("lisi", agent.get("agent_logname"));
		assertEquals(new Integer(2), agent.get("agent_department"));

		// Two and a half seconds leaves a 1.5 s margin after the 1 s end time for the scheduled
		// job to run.
		Thread.sleep(2500);
		assertFalse(service.isInDelegation("leave", "zhangsan", new HashMap()));
		// The state is read back from the database, not from the form object passed to
		// addDelegation.
		DelegationForm stored = (DelegationForm) dao.load(DelegationForm.class, d.getDelegationId());
		assertEquals(DelegationForm.DELEGATION_STATE_FINISHED, stored.getState());
	}

	@Test
	public void delegationTakesEffectAtOnce() throws Exception {
		DelegationService service = WorkflowExtEngine.getExtEngine().getDelegationService();
		// This is the delegation under test: lisi's pendings go to zhaoliu in department 3 for ten
		// minutes.
		DelegationForm d = delegation("lisi", 600000);
		d.setAgentLogName("zhaoliu");
		d.setAgentDepartmentId(new Integer(3));
		service.addDelegation(d);
		// Its window is from one hour to two hours from now, so sunqi is not yet delegating; its
		// agent keeps the helper's default, lisi.
		DelegationForm later = delegation("sunqi", 7200000);
		later.setStartTime(new Date(System.currentTimeMillis() + 3600000));
		service.addDelegation(later);
		try {
			// Sending 审批 to lisi, who is delegating, is expected to yield two pendings for the
			// same work item.
			String approve = nextWorkItem(send(person("zhangsan"), startLeave(person("zhangsan"), "代理测试"), "审批", "lisi"));
			List list = pendings(approve);
			assertEquals(2, list.size());
			// The test relies on the owner's pending coming first and the agent's second.
			PendingForm owner = (PendingForm) list.get(0);
			PendingForm agent = (PendingForm) list.get(1);
			assertEquals("lisi", owner.getOwnerID());
			assertEquals(PendingForm.PENDING_DELEGATION_OUT, owner.getPendingState());
			assertEquals("zhaoliu", agent.getOwnerID());
			assertEquals("赵六", agent.getOwnerCN());
			assertEquals("财务部", agent.getOwnerDeptName());
			// The agent's copy carries the title with the "__delegation:" prefix.
			assertEquals("__delegation:代理测试", agent.getTitle());
			assertEquals(PendingForm.PENDING_DELEGATION_IN, agent.getPendingState());
			// Exactly one operation row links the agent's pending to zhaoliu.
			assertEquals(1, dao.viewList("from UseroperateForm u where u.pendingId=" + agent.getId() + " and u.personID='zhaoliu'").size());

			Date now = new Date();
			assertEquals("zhaoliu", service.getAgentLogName("leave", "lisi", now));
			assertEquals("lisi", service.getOwnerLogName("leave", "zhaoliu", now));
			// An hour ago is before this delegation's start, one minute ago, so both lookups give
			// null.
			Date before = new Date(now.getTime() - 3600000);
			assertNull(service.getAgentLogName("leave", "lisi", before));
			assertNull(service.getOwnerLogName("leave", "zhaoliu", before));
			assertNull(service.getAgentLogName("other", "lisi", now));
			assertFalse(service.isInDelegation("leave", "sunqi", new HashMap()));
			// Now plus 1.5 hours falls inside the later delegation's window, so sunqi's agent
			// resolves to lisi.
			assertEquals("lisi", service.getAgentLogName("leave", "sunqi", new Date(now.getTime() + 5400000)));

			// 代理人结束流程：委托人的待办随之失效
			engine.endProcess(engine.loadWorkForm(person("zhaoliu"), approve, null, LeaveForm.class), person("zhaoliu"), LeaveForm.class);
			assertEquals(PendingForm.PENDING_STATE_INVALIDATE, pending(approve, "lisi").getPendingState());
		} finally {
			// The finally block ends both delegations even when an assertion fails, so later tests
			// do not see lisi or sunqi as delegating.
			service.invalidateDelegation(d.getDelegationId().toString());
			service.invalidateDelegation(later.getDelegationId().toString());
		}
		assertFalse(service.isInDelegation("leave", "lisi", new HashMap()));
	}

	@Test
	public void expiredDelegationEndsWhenTheServiceStarts() {
		DelegationForm d = delegation("wangwu", -1000);
		// Saved straight through the dao, bypassing addDelegation, so only the service's
		// constructor can act on it.
		dao.saveOrUpdate(d);
		DelegationService service = new DelegationService(dao);
		assertFalse(service.isInDelegation("leave", "wangwu", new HashMap()));
		DelegationForm stored = (DelegationForm) dao.load(DelegationForm.class, d.getDelegationId());
		assertEquals(DelegationForm.DELEGATION_STATE_FINISHED, stored.getState());
	}
}
