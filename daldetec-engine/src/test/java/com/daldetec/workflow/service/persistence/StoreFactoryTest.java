/*
 * Checks that each store created through StoreFactory can save, load, query, update and delete its
 * entities against the schema and mappings set up by TestDatabase. A single test runs in sequence:
 * a process instance with its attributes, an activity instance with a sub-process under it, a work
 * item, a timer, then a package with its process definition. Each step uses ids produced by the
 * one before. Every row is removed at the end, and the sum of all five stores' findAll sizes must
 * be zero. This also makes the package step's count of one process definition depend on the
 * earlier cleanup.
 */
package com.daldetec.workflow.service.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldetec.workflow.model.ActivityInstance;
import com.daldetec.workflow.model.AttributeInstance;
import com.daldetec.workflow.model.AttributeinstancePK;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkFlowTimer;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.workflow.service.persistence.hibernate.ActivityInstanceStoreImpl;
import com.daldetec.workflow.service.persistence.hibernate.AttributeInstanceStoreImpl;
import com.daldetec.workflow.service.persistence.hibernate.HibernateSpringTools;
import com.daldetec.xpdl.model.pkg.XPDLPackage;
import com.daldetec.xpdl.parser.dom4j.Dom4JXPDLParser;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.wfmc.wapi.WMFilter;

/**
 * The stores over the shipped mappings and schema (H2 in Oracle mode).
 */
public class StoreFactoryTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.setUp("storefactorytest");
	}

	@Test
	public void storesSaveFindAndRemove() throws Exception {
		// process instance with attributes (only owner type 0 belong to it)
		ProcessInstance pi = new ProcessInstance();
		pi.setName("leave");
		pi.setProcessDefinitionId("leave_vv_1");
		pi.setState(2);
		pi.setCreatedDate(new Timestamp(System.currentTimeMillis()));
		StoreFactory.getProcessInstance().createEntity(pi, false);
		String piId = pi.getProcessInstanceId();
		AttributeInstanceStoreImpl attrs = (AttributeInstanceStoreImpl) StoreFactory.getAttributeInstance();
		// Two attributes share the owner id but differ in owner type. Only type 0 is expected to
		// be mapped as the process's attributes.
		attrs.createEntity(attribute(pi.getId(), 0, "curPathState", "draft"), false);
		attrs.createEntity(attribute(pi.getId(), 1, "other", "x"), false);

		ProcessInstance loaded = (ProcessInstance) StoreFactory.getProcessInstance().getEntity(piId, false);
		assertEquals("leave", loaded.getName());
		// Of the two attribute rows, only the one with owner type 0 appears in the instance's
		// collection.
		assertEquals(1, loaded.getAttributeInstances().size());
		assertEquals("draft", ((AttributeInstance) loaded.getAttributeInstances().iterator().next()).getValue());

		// update by owner and name changes the one row; the query of the ext code finds it by column
		attrs.updateEntity(attribute(pi.getId(), 0, "curPathState", "end"));
		AttributeInstance attr = (AttributeInstance) attrs.getEntity(new AttributeinstancePK(pi.getId(), 0, "curPathState"), false);
		assertEquals("end", attr.getValue());
		assertEquals(2, attrs.findByFilter(new WMFilter("from AttributeInstance where OWNERID=" + piId)).size());

		// activity instance joined to its process instance, a sub-process under it
		ActivityInstance ai = new ActivityInstance();
		ai.setActivityDefinitionId("apply");
		ai.setProcessInstanceId(piId);
		ai.setState(2);
		StoreFactory.getActivityInstance().createEntity(ai, false);
		ActivityInstance aiLoaded = (ActivityInstance) StoreFactory.getActivityInstance().getEntity(ai.getActivityInstanceId(), false);
		// The activity instance is saved with only the process instance id. Loading it back must
		// yield the joined ProcessInstance with that id.
		assertEquals(pi.getId(), aiLoaded.getProcessInstance().getId());
		assertEquals(1, StoreFactory.getActivityInstance()
				.findByFilter(new WMFilter("from ActivityInstance a where a.processInstance.id = " + piId)).size());
		ProcessInstance sub = new ProcessInstance();
		sub.setParentActivityInstance(ai);
		sub.setParentProcessInstanceId(new Integer(piId));
		StoreFactory.getProcessInstance().createEntity(sub, false);
		ActivityInstanceStoreImpl activities = (ActivityInstanceStoreImpl) StoreFactory.getActivityInstance();
		// The sub-process is linked through its parent activity instance, and
		// findChildProcessInstances finds it by that link.
		assertEquals(1, activities.findChildProcessInstances(ai.getActivityInstanceId()).size());
		List parent = StoreFactory.getProcessInstance().findByFilter(
				new WMFilter("select p.parentProcessInstanceId from ProcessInstance p where p.id = " + sub.getId()));
		// The projection query returns the parent id as an Integer value, not as an entity.
		assertEquals(new Integer(piId), parent.get(0));

		// work item
		WorkItem wi = new WorkItem();
		wi.setName("apply");
		wi.setActivityInstanceId(ai.getActivityInstanceId());
		wi.setProcessInstanceId(piId);
		wi.setState(2);
		StoreFactory.getWorkItem().createEntity(wi, false);
		String wiId = String.valueOf(wi.getWorkItemId());
		assertEquals(1, activities.findWorkItems(ai.getActivityInstanceId()).size());
		// The same object is updated after its state changes from 2 to 5, and a fresh load must
		// show 5.
		wi.setState(5);
		StoreFactory.getWorkItem().updateEntity(wi);
		assertEquals(5, ((WorkItem) StoreFactory.getWorkItem().getEntity(wiId, false)).getState());
		assertEquals(1, StoreFactory.getWorkItem()
				.findByFilter(new WMFilter("from WorkItem w where w.processInstanceId = " + piId)).size());

		// timer
		WorkFlowTimer timer = new WorkFlowTimer();
		timer.setName("deadline");
		timer.setProcessInstanceId((int) pi.getId());
		timer.setWorkitemId((int) wi.getWorkItemId());
		timer.setStartDate(new Timestamp(System.currentTimeMillis()));
		timer.setRepeat("1D");
		StoreFactory.getWorkFlowTimer().createEntity(timer, false);
		List timers = StoreFactory.getWorkFlowTimer().findByFilter(new WMFilter(
				"from WorkFlowTimer as p where p.name = 'deadline' and p.processInstanceId =" + piId));
		assertEquals(1, timers.size());
		WorkFlowTimer t = (WorkFlowTimer) timers.get(0);
		// Timers loaded from the store report isFromDB true, and the repeat and work item id
		// persist unchanged.
		assertTrue(t.isFromDB());
		assertEquals(wi.getWorkItemId(), t.getWorkitemId());
		assertEquals("1D", t.getRepeat());

		// remove all
		StoreFactory.getWorkFlowTimer().removeEntity(String.valueOf(timer.getId()));
		StoreFactory.getWorkItem().removeEntity(wiId);
		assertNull(StoreFactory.getWorkItem().getEntity(wiId, false));
		attrs.removeEntity(new AttributeinstancePK(pi.getId(), 0, "curPathState"));
		attrs.removeEntity(new AttributeinstancePK(pi.getId(), 1, "other"));
		StoreFactory.getProcessInstance().removeEntity(sub.getProcessInstanceId());
		StoreFactory.getActivityInstance().removeEntity(ai.getActivityInstanceId());
		StoreFactory.getProcessInstance().removeEntity(piId);
		assertEquals(0, StoreFactory.getWorkFlowTimer().findAll().size() + StoreFactory.getWorkItem().findAll().size()
				+ attrs.findAll().size() + StoreFactory.getActivityInstance().findAll().size()
				+ StoreFactory.getProcessInstance().findAll().size());

		// package with its process definition: deploy, deploy again, read back, remove
		XPDLPackage pkg = new Dom4JXPDLParser().parse(new ByteArrayInputStream(("<Package Id='storePkg' Name='p'>"
				+ "<RedefinableHeader><Version>1.0</Version></RedefinableHeader><WorkflowProcesses>"
				+ "<WorkflowProcess Id='storeProc' Name='proc'><ProcessHeader/></WorkflowProcess>"
				+ "</WorkflowProcesses></Package>").getBytes("UTF-8")));
		StoreAPI packages = StoreFactory.getPackage();
		packages.createEntity(pkg, false);
		// Saving and then updating the same package must leave a single package row and a single
		// process definition.
		packages.updateEntity(pkg);
		XPDLPackage read = (XPDLPackage) packages.getEntity("storePkg", false);
		assertEquals("storeProc", read.getWorkflowProcess()[0].getId());
		assertEquals(1, packages.findByFilter(new WMFilter("from Package p where p.packageId = 'storePkg'")).size());
		assertEquals(1, HibernateSpringTools.getHibernateTemplate().find("from ProcessDefinition").size());
		packages.removeEntity("storePkg");
		assertNull(packages.getEntity("storePkg", false));
		// Removing the package also removes its process definitions.
		assertEquals(0, HibernateSpringTools.getHibernateTemplate().find("from ProcessDefinition").size());
	}

	/**
	 * Builds a string-typed attribute. The owner id, owner type and name together are the key used
	 * by the update and remove calls above.
	 */
	private static AttributeInstance attribute(long owner, int ownerType, String name, String value) {
		AttributeInstance attr = new AttributeInstance();
		attr.setOwnerId(new Long(owner));
		attr.setOwnerType(ownerType);
		attr.setName(name);
		attr.setValue(AttributeInstance.STRING_TYPE, value);
		return attr;
	}
}
