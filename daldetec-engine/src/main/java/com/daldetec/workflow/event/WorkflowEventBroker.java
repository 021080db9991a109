/*
 * Sends process-definition events to registered listeners, each filtered by a bitmask of
 * ProcessDefinitionEvent type codes. The listeners and masks lists are kept aligned by
 * registration order, and the known set of process ids decides whether a package deployment
 * reports CREATED or UPDATED. Every method is synchronized on the broker, so listener callbacks
 * run while its lock is held.
 */
package com.daldetec.workflow.event;

import com.daldetec.xpdl.model.pkg.XPDLPackage;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 流程定义事件的分发：监听者按掩码(ProcessDefinitionEvent的类型位之和)接收事件。
 */
public class WorkflowEventBroker {
	/**
	 * Parallel to masks: the listener at index i is filtered by the mask at index i, and
	 * addProcessDefinitionListener appends to both together.
	 */
	private final List listeners = new ArrayList();
	private final List masks = new ArrayList();
	// 已通知过的流程定义id，再次部署时发出UPDATED
	private final Set known = new HashSet();

	/**
	 * Adding the same listener twice registers it twice, and it is then called once per
	 * registration.
	 */
	public synchronized void addProcessDefinitionListener(ProcessDefinitionListener listener, int mask) {
		listeners.add(listener);
		masks.add(new Integer(mask));
	}

	/**
	 * Package部署或重新加载：为其中每个流程发出CREATED(首次)或UPDATED事件
	 */
	public synchronized void firePackageUpdated(XPDLPackage pkg) {
		WorkflowProcess[] workflows = pkg.getWorkflowProcess();
		for (int i = 0; i < workflows.length; i++) {
			// Set.add returns true only for an id not yet recorded, so the first deployment of a
			// process gives CREATED and later ones give UPDATED.
			int type = known.add(workflows[i].getId()) ? ProcessDefinitionEvent.CREATED : ProcessDefinitionEvent.UPDATED;
			fireProcessDefinitionEvent(type, workflows[i]);
		}
	}

	/**
	 * 流程定义被删除
	 */
	public synchronized void fireProcessDefinitionDeleted(WorkflowProcess workflow) {
		// Forgetting the id makes a later redeployment report CREATED again.
		known.remove(workflow.getId());
		fireProcessDefinitionEvent(ProcessDefinitionEvent.DELETED, workflow);
	}

	public synchronized void fireProcessDefinitionEvent(int type, WorkflowProcess workflow) {
		ProcessDefinitionEvent event = new ProcessDefinitionEvent(this, type, workflow);
		for (int i = 0; i < listeners.size(); i++) {
			// Bit test: a mask of 9 (CREATED and ENABLED) skips a DELETED event because 9 & 2 is
			// 0.
			if ((((Integer) masks.get(i)).intValue() & type) == 0)
				continue;
			ProcessDefinitionListener l = (ProcessDefinitionListener) listeners.get(i);
			switch (type) {
			case ProcessDefinitionEvent.CREATED: l.processDefinitionCreated(event); break;
			case ProcessDefinitionEvent.DELETED: l.processDefinitionDeleted(event); break;
			case ProcessDefinitionEvent.DISABLED: l.processDefinitionDisabled(event); break;
			case ProcessDefinitionEvent.ENABLED: l.processDefinitionEnabled(event); break;
			// UPDATED and any type value not matched above arrive here.
			default: l.processDefinitionUpdated(event);
			}
		}
	}
}
