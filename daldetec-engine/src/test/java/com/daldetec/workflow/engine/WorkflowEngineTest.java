/*
 * Runs the engine over an in-memory H2 database. setUp deploys leave.xpdl and fork.xpdl once into
 * a static engine that every test shares, so each test creates its own instances under distinct
 * keys. The tests drive instances through WAPI-style calls: create, start, complete and call back
 * work items. They steer leave's conditional transitions by setting the curPathState attribute
 * before each completion. The helpers one and next assert that a step yields exactly one work item
 * with the expected name. Further tests cover the timer scheduler, with a static latch that the
 * timer action releases, and updates and reloads of the process repository.
 */
package com.daldetec.workflow.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldetec.engine.IActionHandler;
import com.daldetec.engine.WorkflowContext;
import com.daldetec.engine.repository.metadata.SchedulerMetaData;
import com.daldetec.engine.service.ProcessRepository;
import com.daldetec.engine.service.SchedulerService;
import com.daldetec.engine.service.ServiceManager;
import com.daldetec.engine.service.scheduler.BasicScheduler;
import com.daldetec.workflow.model.ProcessDefinition;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkFlowTimer;
import com.daldetec.workflow.service.persistence.BasicProcessRepository;
import com.daldetec.workflow.service.persistence.StoreFactory;
import com.daldetec.workflow.service.persistence.TestDatabase;
import com.daldetec.workflow.service.persistence.hibernate.HibernateSpringTools;
import com.daldetec.workflow.util.CommonConfig;
import com.daldetec.xpdl.model.pkg.XPDLPackage;
import com.daldetec.xpdl.parser.dom4j.Dom4JXPDLParser;

import java.io.File;
import java.sql.Timestamp;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.wfmc.wapi.WMWorkItem;
import org.wfmc.wapi.WMWorkflowException;

/**
 * The engine over H2: leave.xpdl run to its end, call back, AND split/join with a sub-flow, and a timer.
 */
public class WorkflowEngineTest {
	/**
	 * One engine for all tests. Its packages are deployed in setUp and its services are shut down
	 * in tearDown.
	 */
	private static WorkflowEngine engine = new WorkflowEngine();

	@BeforeClass
	public static void setUp() throws Exception {
		// Must run before the parser and repository calls, since it publishes the Hibernate
		// template that the stores use.
		TestDatabase.setUp("enginetest");
		// the folder holding CommonConfig.xml (scheduler interval 100 ms)
		CommonConfig.initialize(new File(WorkflowEngineTest.class.getResource("/CommonConfig.xml").toURI()).getParent());
		Dom4JXPDLParser parser = new Dom4JXPDLParser();
		engine.getServiceManager().getProcessRepository().createPackage(parser.parse(WorkflowEngineTest.class.getResourceAsStream("/leave.xpdl")), false);
		engine.getServiceManager().getProcessRepository().createPackage(parser.parse(WorkflowEngineTest.class.getResourceAsStream("/fork.xpdl")), false);
	}

	@AfterClass
	public static void tearDown() {
		engine.getServiceManager().exit();
	}

	@Test
	public void leaveRunsToItsEnd() throws Exception {
		// Element 0 is the new instance id and element 1 is the definition id.
		String[] ids = engine.createProcessInstance("leave", "l1", false);
		assertEquals("leave", ids[1]);
		// The data field's initial value becomes the first instance attribute as soon as the
		// instance exists.
		assertEquals("curPathState=起草", engine.findProcessInstanceAttributes(ids[0], false)[0].getName() + "="
				+ engine.findProcessInstanceAttributes(ids[0], false)[0].getValue());
		WMWorkItem draft = one(engine.startProcess(ids[0], "zhang", null), "起草");
		assertEquals("zhang", draft.getPerformer());
		WMWorkItem approve = next(ids[0], draft, "审批", "审批");
		// With curPathState set to end, completing the approval follows the transition to the end
		// route. No work item follows, and the item and then the whole instance reach state 5 with
		// a completion date.
		engine.assignProcessInstanceAttribute(ids[0], "curPathState", "end");
		assertEquals(0, engine.completeWorkItem(approve.getId()).length);
		assertEquals(5, engine.getWorkItem(approve.getId()).getState().value());
		assertNotNull(engine.getWorkItem(approve.getId()).getCompletedDate());
		assertEquals(5, process(ids[0]).getState());
		assertNotNull(process(ids[0]).getCompletedDate());
	}

	@Test
	public void callBackReopensThePreviousActivity() throws Exception {
		String id = engine.createProcessInstance("leave", "l2", false)[0];
		WMWorkItem draft = one(engine.startProcess(id, null, null), "起草");
		WMWorkItem approve = next(id, draft, "审批", "审批");
		// Calling back the approval sets that item to state 4 and opens a fresh work item for the
		// previous activity, with a new id.
		WMWorkItem again = one(engine.callBackWorkItem(approve.getId()), "起草");
		assertEquals(4, engine.getWorkItem(approve.getId()).getState().value());
		assertTrue(!again.getId().equals(draft.getId()));
		try {
			engine.callBackWorkItem(again.getId()); // the first activity has nothing before it
			fail();
		} catch (WMWorkflowException e) {
		}
	}

	@Test
	public void andSplitJoinAndSubFlow() throws Exception {
		String id = engine.createProcessInstance("fork", "f1", false)[0];
		// Completing A on the AND split yields one work item per branch, B then C.
		WMWorkItem[] branches = engine.completeWorkItem(one(engine.startProcess(id, null, null), "A").getId());
		assertEquals("B,C", branches[0].getName() + "," + branches[1].getName());
		// Completing a branch a second time must throw, because the item is already done.
		assertEquals(0, engine.completeWorkItem(branches[0].getId()).length); // the join waits for C
		try {
			engine.completeWorkItem(branches[0].getId());
			fail();
		} catch (WMWorkflowException e) {
		}
		WMWorkItem d = one(engine.completeWorkItem(branches[1].getId()), "D");
		// D leads to the sub-flow: a child instance of leave gets the work item
		WMWorkItem draft = one(engine.completeWorkItem(d.getId()), "起草");
		ProcessInstance child = process(draft.getProcessInstanceId());
		assertEquals(new Integer(id), child.getParentProcessInstanceId());
		WMWorkItem approve = next(child.getProcessInstanceId(), draft, "审批", "审批");
		engine.assignProcessInstanceAttribute(child.getProcessInstanceId(), "curPathState", "end");
		// the child ends, the parent moves on to E
		WMWorkItem e = one(engine.completeWorkItem(approve.getId()), "E");
		assertEquals(id, e.getProcessInstanceId());
		assertEquals(5, process(child.getProcessInstanceId()).getState());
		assertEquals(0, engine.completeWorkItem(e.getId()).length);
		assertEquals(5, process(id).getState());
		// the split's first transition goes straight to the join: it waits for C, then D runs once
		String sj = engine.createProcessInstance("splitJoin", "s1", false)[0];
		// In splitJoin, completing A yields only C. After C completes, exactly one D appears,
		// showing that the join fires once.
		WMWorkItem c = one(engine.completeWorkItem(one(engine.startProcess(sj, null, null), "A").getId()), "C");
		one(engine.completeWorkItem(c.getId()), "D");
	}

	@Test
	public void timerRunsItsAction() throws Exception {
		SchedulerService scheduler = engine.getServiceManager().getScheduler();
		// the timer fork.xpdl declares is registered when the package is deployed
		assertEquals("fork", ((WorkFlowTimer) scheduler.findTimers("forkTimer", -1, false).get(0)).getProcessDefinitionId());
		WorkFlowTimer timer = new WorkFlowTimer();
		timer.setName("once");
		timer.setActionName(Action.class.getName());
		timer.setStartDate(new Timestamp(System.currentTimeMillis()));
		// a timer with a malformed repeat fails its scans, the scheduler goes on
		WorkFlowTimer bad = new WorkFlowTimer();
		bad.setName("bad");
		bad.setRepeat("5");
		bad.setStartDate(new Timestamp(System.currentTimeMillis()));
		bad.setFromDB(false);
		scheduler.createTimer(bad);
		// With a scan interval of 100 ms, this sleep gives the scheduler several scans over the
		// bad timer before it is cancelled and the good one is added.
		Thread.sleep(300);
		scheduler.cancelTimers("bad", -1, false);
		scheduler.createTimer(timer);
		// Action counts the static latch down on its first run; five seconds is the upper bound on
		// waiting for that.
		assertTrue(Action.ran.await(5, TimeUnit.SECONDS));
		// Polls up to 50 times at 100 ms, about five seconds, for the one-shot timer to leave the
		// store.
		for (int i = 0; i < 50 && scheduler.findTimers("once", -1, true).size() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, scheduler.findTimers("once", -1, true).size()); // run once, then dropped

		// a stored timer suspended and resumed stays stored; a global timer needs no process
		WorkFlowTimer later = new WorkFlowTimer();
		later.setName("later");
		later.setRepeat("1D");
		scheduler.createTimer(later);
		scheduler.suspendTimers("later", -1, true);
		// Suspending sets the stored flag to 1 and resuming sets it back to 0; the timer is found
		// in the store both times.
		assertEquals(1, ((WorkFlowTimer) scheduler.findTimers("later", -1, true).get(0)).getSuspended());
		scheduler.resumeTimers("later", -1, true);
		assertEquals(0, ((WorkFlowTimer) scheduler.findTimers("later", -1, true).get(0)).getSuspended());
		scheduler.cancelTimers("later", -1, true);
		SchedulerMetaData meta = new SchedulerMetaData();
		meta.setId("global");
		meta.setRepeat("1D");
		((BasicScheduler) scheduler).addEntry("global", meta);
		scheduler.createGlobalTimer(null, "global");
		scheduler.cancelTimers("global", -1, false);
		scheduler.suspendTimers("none", -1, false); // no such timer: nothing to do
		// Starts a separate scheduler whose argument is the scan interval in milliseconds, 3600000
		// being one hour.
		BasicScheduler.main(new String[] { "3600000" }); // a scheduler of its own, scanning hourly
	}

	@Test
	public void repositoryUpdatesAndReloads() throws Exception {
		ProcessRepository repo = engine.getServiceManager().getProcessRepository();
		// the state is stored; a reload from the store writes nothing back
		repo.updateProcessDefinitionState("fork", 0);
		new BasicProcessRepository(engine.getServiceManager()).findWorkflowProcess("fork", false);
		assertEquals(0, ((ProcessDefinition) HibernateSpringTools.getHibernateTemplate().get(ProcessDefinition.class, "fork")).getState());
		assertEquals(0, repo.findProcessDefinitionState("fork"));
		repo.updateProcessDefinitionState("fork", 1);
		// an updated package replaces its cached processes
		XPDLPackage pkg = new Dom4JXPDLParser().parse(getClass().getResourceAsStream("/fork.xpdl"));
		repo.updatePackage(pkg);
		// updatePackage must replace the cached process, so lookups return the very object from
		// the newly parsed package.
		assertSame(pkg.getWorkflowProcess()[0], repo.findWorkflowProcess("fork", false));
	}

	/**
	 * Action for the one-shot timer. The latch is static and starts at one, so it is released once
	 * per JVM whatever the number of runs.
	 */
	public static class Action implements IActionHandler {
		static CountDownLatch ran = new CountDownLatch(1);

		public void execute(WorkflowContext context) throws Exception {
			ran.countDown();
		}
	}

	// sets curPathState, completes the work item and returns the one next work item
	private static WMWorkItem next(String instanceId, WMWorkItem item, String curPathState, String expected) throws Exception {
		engine.assignProcessInstanceAttribute(instanceId, "curPathState", curPathState);
		return one(engine.completeWorkItem(item.getId()), expected);
	}

	/**
	 * Fails unless the call produced exactly one work item with the given name, and returns that
	 * item.
	 */
	private static WMWorkItem one(WMWorkItem[] items, String name) {
		assertEquals(1, items.length);
		assertEquals(name, items[0].getName());
		return items[0];
	}

	private static ProcessInstance process(String id) throws Exception {
		return (ProcessInstance) StoreFactory.getProcessInstance().getEntity(id, false);
	}
}
