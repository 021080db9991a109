/*
 * Checks the XPDL parser on leave.xpdl, on the inline SMALL document and on a standalone
 * configuration file read through WFDefinitions. The tests follow the parsed graph: outgoing and
 * incoming transition maps, split and join types, sub-flows and extended attributes. They check
 * that process and activity configurations are linked, and that a serialized package keeps its
 * shared references. The last test rewrites a temporary copy of the configuration to check
 * re-reading on change and the rejection of unknown properties.
 */
package com.daldetec.xpdl;

import static org.junit.Assert.*;

import com.daldetec.engine.repository.metadata.SchedulerMetaData;
import com.daldetec.workflow.ext.metadata.WFAFormControl;
import com.daldetec.workflow.ext.metadata.WFAPersonCondition;
import com.daldetec.workflow.ext.metadata.WFAShowCondition;
import com.daldetec.workflow.ext.metadata.WFAShowConditions;
import com.daldetec.workflow.ext.metadata.WFActivityConfig;
import com.daldetec.workflow.ext.metadata.WFAuthority;
import com.daldetec.workflow.ext.metadata.WFDefinitions;
import com.daldetec.workflow.ext.metadata.WFProcessConfig;
import com.daldetec.workflow.ext.metadata.WFSearchCondition;
import com.daldetec.xpdl.model.activity.Activity;
import com.daldetec.xpdl.model.pkg.XPDLPackage;
import com.daldetec.xpdl.model.transition.Transition;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;
import com.daldetec.xpdl.parser.dom4j.Dom4JXPDLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.junit.Test;

public class Dom4JXPDLParserTest {

	/**
	 * Three activities: a with an AND split, b as a sub-flow of leave and c with an AND join.
	 * Transition ac has an OTHERWISE condition with no text. The process carries a list-valued
	 * daldetec.CreateTimers attribute and a plain color value.
	 */
	private static final String SMALL = "<Package Id='p' Name='p'><WorkflowProcesses><WorkflowProcess Id='w' Name='w'><Activities>"
			+ "<Activity Id='a' Name='a'><TransitionRestrictions><TransitionRestriction><Split Type='AND'/></TransitionRestriction></TransitionRestrictions></Activity>"
			+ "<Activity Id='b' Name='b'><Implementation><SubFlow Id='leave'/></Implementation></Activity>"
			+ "<Activity Id='c' Name='c'><TransitionRestrictions><TransitionRestriction><Join Type='AND'/></TransitionRestriction></TransitionRestrictions></Activity>"
			+ "</Activities><Transitions><Transition Id='ab' From='a' To='b'/><Transition Id='ac' From='a' To='c'><Condition Type='OTHERWISE'/></Transition>"
			+ "<Transition Id='bc' From='b' To='c'/></Transitions><ExtendedAttributes>"
			+ "<ExtendedAttribute Name='daldetec.CreateTimers'><SchedulerMetaData id='remind' actionName='x.Remind' repeat='1D' autoStart='true'/></ExtendedAttribute>"
			+ "<ExtendedAttribute Name='color' Value='red'/></ExtendedAttributes></WorkflowProcess></WorkflowProcesses></Package>";

	private XPDLPackage parse(String xml) throws Exception {
		return new Dom4JXPDLParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private void write(File file, String xml) throws Exception {
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
	}

	@Test
	public void leavePackage() throws Exception {
		XPDLPackage pkg = new Dom4JXPDLParser().parse(getClass().getResourceAsStream("/leave.xpdl"));
		assertEquals("leavePackage", pkg.getPackageId());
		assertEquals("RELEASED", pkg.getRedefinableHeader().getPublicationStatus().toString());
		WorkflowProcess p = pkg.getWorkflowProcess(0);
		assertSame(pkg, p.getPackage());
		assertEquals("curPathState=起草 STRING", p.getDataField()[0].getName() + "=" + p.getDataField()[0].getInitialValue() + " "
				+ p.getDataField()[0].getDataType());

		// walk start -> end, taking the transition whose condition holds for the next curPathState
		String[] states = { null, "审批", "end" };
		Activity a = p.getActivityByName("start");
		String path = a.getId();
		for (int i = 0; i < states.length; i++) {
			// Takes the first outgoing transition that is unconditional or whose condition equals
			// the expected text. It also checks that the transition is registered on both of its
			// ends.
			for (Iterator it = a.getEfferentTransitions().values().iterator(); it.hasNext();) {
				Transition t = (Transition) it.next();
				assertSame(a, t.getFromActivity());
				assertSame(t, t.getToActivity().getAfferentTransitions().get(t.getId()));
				if (t.getCondition() == null || t.getCondition().equals("curPathState == '" + states[i] + "'")) {
					a = t.getToActivity();
					break;
				}
			}
			path += ">" + a.getId();
		}
		assertEquals("start>起草>审批>end", path);
		// The walk ends on the Route activity, which has no outgoing transitions.
		assertNotNull(a.getRoute());
		assertTrue(a.getEfferentTransitions().isEmpty());

		// configuration: process, activity, transition
		WFProcessConfig pc = (WFProcessConfig) p.getExtendedAttributes().getDaldetecExtension();
		// The process configuration has no wfpId of its own here, so it is taken from the process
		// Id.
		assertEquals("leave", pc.getWfpId());
		assertEquals("com.daldetec.workflow.sample.LeaveForm", pc.getWfpPojoName());
		WFActivityConfig approve = (WFActivityConfig) p.getActivityById("审批").getExtendedAttributes().getDaldetecExtension();
		// The activity's configuration is the same object that the process configuration holds
		// under both lookups, by id and by name.
		assertSame(approve, pc.getActivityConfig("审批"));
		assertSame(approve, pc.getActivityConfigByName("审批"));
		assertSame(pc.getActivityConfig("起草"), pc.getFirstActivityConfig());
		WFAPersonCondition pcond = (WFAPersonCondition) approve.getWfaPersonConditions().iterator().next();
		WFAuthority auth = (WFAuthority) pc.getAuthorityDefTable().get(pcond.getCondition());
		assertEquals("部门经理", ((WFSearchCondition) auth.getSearchCondition().get(0)).getRoleName());
		WFAFormControl fc = (WFAFormControl) pc.getActivityConfig("起草").getWfaFormControlCollection().get(0);
		assertEquals("起草人", fc.getWfaFormRole());
		assertTrue(fc.getWfaWriteFields().contains("days") && !fc.getWfaWriteFields().contains("opinion"));
		assertEquals("[save, send]", fc.getWfaCommandFields().toString());
		assertEquals("DEFAULT", ((WFAFormControl) pc.getActivityConfig("DEFAULT").getWfaFormControlCollection().get(1)).getWfaFormRole());
		Transition send = (Transition) p.getActivityById("起草").getEfferentTransitions().get("t_send");
		assertTrue(((WFAShowConditions) send.getExtendedAttributes().getDaldetecExtension()).getIsDefaultTransition());
		Transition tBack = (Transition) p.getActivityById("审批").getEfferentTransitions().get("t_back");
		WFAShowConditions back = (WFAShowConditions) tBack.getExtendedAttributes().getDaldetecExtension();
		WFAShowCondition sc = (WFAShowCondition) back.getShowConditions().iterator().next();
		assertEquals("SCRIPT leave_long", sc.getType() + " " + sc.getCondition());
		// Transition 3 has no daldetec attribute, so its extension is null.
		assertNull(p.getTransition()[3].getExtendedAttributes().getDaldetecExtension());

		// the package survives Java serialization with its wiring and configuration
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Java serialization writes the whole graph in one stream and keeps shared references
		// shared. The copy's process still points at the copied package, and transitions and
		// configurations still point at the same objects.
		new ObjectOutputStream(bytes).writeObject(pkg);
		XPDLPackage copy = (XPDLPackage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		WorkflowProcess cp = copy.getWorkflowProcess(0);
		assertSame(copy, cp.getPackage());
		assertSame(cp.getActivityById("end"), cp.getTransition()[3].getToActivity());
		assertSame(cp.getActivityById("审批").getExtendedAttributes().getDaldetecExtension(),
				((WFProcessConfig) cp.getExtendedAttributes().getDaldetecExtension()).getActivityConfig("审批"));
	}

	@Test
	public void routesSubFlowsTimersAndFaults() throws Exception {
		WorkflowProcess p = parse(SMALL).getWorkflowProcess(0);
		assertEquals("AND", p.getActivityById("a").getSplitType());
		assertEquals("AND", p.getActivityById("c").getJoinType());
		assertEquals("leave", p.getActivityById("b").getSubFlowId());
		// Expects the outgoing transitions keyed by Id in document order.
		assertEquals("[ab, ac]", p.getActivityById("a").getEfferentTransitions().keySet().toString());
		assertEquals("OTHERWISE", p.getTransition()[1].getConditionType());
		// The OTHERWISE transition keeps its type while its empty condition becomes null.
		assertNull(p.getTransition()[1].getCondition());
		assertNull(p.getExtendedAttributes().getDaldetecExtension());
		// SMALL has no ProcessHeader, so the created date falls back to the time of parsing.
		assertNotNull(p.getProcessHeader().getCreated());
		SchedulerMetaData timer = (SchedulerMetaData) ((List) p.getExtendedAttributes().getParsedObjs().get("daldetec.CreateTimers")).get(0);
		assertEquals("remind x.Remind 1D true", timer.getId() + " " + timer.getActionName() + " " + timer.getRepeat() + " "
				+ timer.getAutoStart());
		assertEquals("red", p.getExtendedAttributes().getParsedObjs().get("color"));
		try {
			// Pointing bc at an unknown activity x must abort the parse with the missing id in the
			// message.
			parse(SMALL.replace("From='b' To='c'", "From='b' To='x'"));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no activity x"));
		}
	}

	@Test
	public void standaloneConfigFile() throws Exception {
		// The resource is copied to a temporary file so the test can rewrite it without touching
		// the original.
		File file = File.createTempFile("leaveCountersign", ".xml");
		file.deleteOnExit();
		String xml = new String(Files.readAllBytes(new File(getClass().getResource("/wf-configs/leaveCountersign.xml").toURI()).toPath()), "UTF-8");
		write(file, xml);
		// Clears WFDefinitions so that configurations left by other tests cannot answer the
		// lookups below.
		WFDefinitions.clear();
		WFDefinitions.addConfigFile(file.getPath(), true);
		WFProcessConfig pc = WFDefinitions.getProcessConfig("leaveCountersign");
		assertSame(pc, WFDefinitions.getProcessConfig("leaveCountersign"));
		WFActivityConfig sign = pc.getActivityConfigByName("会签");
		assertTrue(sign.isMulti());
		assertEquals("All", sign.getWfaCompletionStrategy());
		assertEquals(2, ((WFAuthority) pc.getAuthorityDefTable().get("auth_leaders")).getSearchCondition().size());
		List participants = pc.getActivityConfig("起草").getWfaAutoNextParticipants();
		assertEquals("zhaoliu", BeanUtils.getProperty(participants.get(1), "userId"));

		// the file changes: read again
		write(file, xml.replace("wfaCompletionStrategy=\"All\"", "wfaCompletionStrategy=\"Any\""));
		// Moves the modification time two seconds forward, so the rewritten file is seen as
		// changed even within one tick of the file-system clock.
		file.setLastModified(file.lastModified() + 2000);
		WFProcessConfig changed = WFDefinitions.getProcessConfig("leaveCountersign");
		// The changed file yields a new configuration object, which is then cached and returned
		// again.
		assertNotSame(pc, changed);
		assertEquals("Any", changed.getActivityConfig("会签").getWfaCompletionStrategy());
		assertSame(changed, WFDefinitions.getProcessConfig("leaveCountersign"));

		// a misspelt property is an error, not ignored
		write(file, xml.replace("wfaIsMulti=\"1\"", "wfaMulti=\"1\""));
		try {
			WFDefinitions.addConfigFile(file.getPath(), true);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no property wfaMulti"));
		}
	}
}
