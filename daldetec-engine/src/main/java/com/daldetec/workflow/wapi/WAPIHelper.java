/*
 * Turns the engine's own model objects (workflow process definitions, process instances, activity
 * instances, work items and attribute instances) into this package's WAPI implementation classes
 * by feeding their getters into constructor arguments. Each kind has one single-object converter
 * plus a List variant and an array variant. Every collection variant stops at the first null
 * element, so later elements are dropped. The class keeps no state, all its methods are static,
 * and the private constructor blocks instantiation.
 */
package com.daldetec.workflow.wapi;

import com.daldetec.workflow.model.ActivityInstance;
import com.daldetec.workflow.model.AttributeInstance;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.workflow.util.ToolsUtilities;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.wfmc.wapi.WMActivityInstance;
import org.wfmc.wapi.WMActivityInstanceState;
import org.wfmc.wapi.WMAttribute;
import org.wfmc.wapi.WMParticipant;
import org.wfmc.wapi.WMProcessDefinition;
import org.wfmc.wapi.WMProcessDefinitionState;
import org.wfmc.wapi.WMProcessInstance;
import org.wfmc.wapi.WMProcessInstanceState;
import org.wfmc.wapi.WMWorkItem;
import org.wfmc.wapi.WMWorkItemState;

/**
 * Converter from internal workflow manager objects to WAPI objects.
 * <p/>
 * In most cases internal data models are independent of WAPI and optimized for
 * given environment and workflow engine implementation. Such objects are
 * mapped/converted into WAPI specific instances before being passed to client
 * (public) methods.
 *  
 */
public class WAPIHelper {
    /**
     * Builds the definition from the workflow's id, its package's id and its name, with the state
     * looked up through WMProcessDefinitionState.valueOf; the workflow and its package must both
     * be non-null.
     */
    static public WMProcessDefinition fromWorkflowProcess(WorkflowProcess workflow) {
        return new WMProcessDefinitionImpl(workflow.getId(), workflow.getPackage().getId(), workflow.getName(), WMProcessDefinitionState.valueOf(workflow.getState()));
    }

    /**
     * Raw-typed List variant: each element must be a WorkflowProcess or the cast fails. The
     * mapping is written out here rather than delegated to fromWorkflowProcess, so a change to it
     * must be repeated in all three converters. Example: [a, null, b] yields a list holding only
     * the converted a.
     */
    static public List fromWorkflowProcesses(List workflows) {
        List result = new ArrayList();
        for (int i = 0; i < workflows.size(); i++) {
            WorkflowProcess workflow = (WorkflowProcess) workflows.get(i);
            if (workflow == null) // break on first null instance
                break;
            WMProcessDefinition wmWorkflows = new WMProcessDefinitionImpl (workflow.getId(), workflow.getPackage().getId(), workflow.getName(), WMProcessDefinitionState.valueOf(workflow.getState()));
            result.add(wmWorkflows);
        }
        return result;
    }

    /**
     * The output array has the input's length, and slots from the first null onward stay null: [a,
     * null, b] gives [A, null, null], so callers must check for null slots.
     */
    static public WMProcessDefinition[] fromWorkflowProcesses(WorkflowProcess[] workflows) {
        WMProcessDefinition[] wmWorkflows = new WMProcessDefinition[workflows.length];
        for (int i = 0; i < workflows.length; i++) {
            WorkflowProcess workflow = workflows[i];
            if (workflow == null) // break on first null instance
                break;
            wmWorkflows[i] = new WMProcessDefinitionImpl (workflow.getId(), workflow.getPackage().getId(), workflow.getName(), WMProcessDefinitionState.valueOf(workflow.getState()));
        }
        return wmWorkflows;
    }

    /**
     * The parent activity fields are null when the process has no parent activity; otherwise they
     * take the parent's activity instance id and the parent's own process instance id. Each
     * present date is passed as a new Date built from its time value, so later changes to the
     * source's Date objects do not reach the arguments.
     */
    static public WMProcessInstance fromProcessInstance(ProcessInstance process) {
        ActivityInstance parentActivityInstance = process.getParentActivityInstance();
        return new WMProcessInstanceImpl(process.getName(),process.getProcessInstanceId(), process.getProcessDefinitionId(), parentActivityInstance==null ? null : parentActivityInstance.getActivityInstanceId(),parentActivityInstance==null ? null : parentActivityInstance.getProcessInstanceId(), WMProcessInstanceState.valueOf(process.getState()), process.getPriority(), process.getCreatedDate() == null ? null : new Date(process.getCreatedDate().getTime()), process.getStartedDate() == null ? null : new Date(process.getStartedDate().getTime()), process.getTargetDate() == null ? null : new Date(process.getTargetDate().getTime()), process.getDueDate() == null ? null : new Date(process.getDueDate().getTime()), process.getCompletedDate() == null ? null : new Date(process.getCompletedDate().getTime()), process.getActivityTargetDate() == null ? null : new Date(process.getActivityTargetDate().getTime()), process.getActivityDueDate() == null ? null : new Date(process.getActivityDueDate().getTime()));
    }

    /**
     * Same mapping as fromProcessInstance, except that the seven dates are passed as the getters
     * return them, without the new Date copies the single-object version makes. Example: [p, null,
     * q] gives a one-element list.
     */
    static public List fromProcessInstances(List processes) {
        List result = new ArrayList();
        for (int i = 0; i < processes.size(); i++) {
            ProcessInstance process = (ProcessInstance) processes.get(i);
            if (process == null) // break on first null instance
                break;
            ActivityInstance parentActivityInstance = process.getParentActivityInstance();
            WMProcessInstance wmProcesses = new WMProcessInstanceImpl(process.getName(),process.getProcessInstanceId(), process.getProcessDefinitionId(), parentActivityInstance==null ? null : parentActivityInstance.getActivityInstanceId(),parentActivityInstance==null ? null : parentActivityInstance.getProcessInstanceId(), WMProcessInstanceState.valueOf(process.getState()), process.getPriority(), process.getCreatedDate(), process.getStartedDate(), process.getTargetDate(), process.getDueDate(), process.getCompletedDate(), process.getActivityTargetDate(), process.getActivityDueDate());
            result.add(wmProcesses);
        }
        return result;
    }

    /**
     * Uses the same date handling as the List variant. The result keeps the input's length with
     * null slots from the first null input onward, so [p, null, q] gives [P, null, null].
     */
    static public WMProcessInstance[] fromProcessInstances(ProcessInstance[] processes) {
        WMProcessInstance[] wmProcesses = new WMProcessInstance[processes.length];
        for (int i = 0; i < processes.length; i++) {
            ProcessInstance process = processes[i];
            if (process == null) // break on first null instance
                break;
            ActivityInstance parentActivityInstance = process.getParentActivityInstance();
            wmProcesses[i] = new WMProcessInstanceImpl(process.getName(),process.getProcessInstanceId(), process.getProcessDefinitionId(), parentActivityInstance==null ? null : parentActivityInstance.getActivityInstanceId(),parentActivityInstance==null ? null : parentActivityInstance.getProcessInstanceId(), WMProcessInstanceState.valueOf(process.getState()), process.getPriority(), process.getCreatedDate(), process.getStartedDate(), process.getTargetDate(), process.getDueDate(), process.getCompletedDate(), process.getActivityTargetDate(), process.getActivityDueDate());
        }
        return wmProcesses;
    }

    /**
     * Passes the activity's ids, name, priority and four dates straight through and looks up its
     * state via WMActivityInstanceState.valueOf; unlike the process conversion, no parent or
     * created date is involved.
     */
    static public WMActivityInstance fromActivityInstance(ActivityInstance activity) {
        return new WMActivityInstanceImpl(activity.getActivityInstanceId(), activity.getName(), activity.getActivityDefinitionId(), activity.getProcessInstanceId(), activity.getProcessDefinitionId(), activity.getPriority(), activity.getStartedDate(), activity.getTargetDate(), activity.getDueDate(), activity.getCompletedDate(), WMActivityInstanceState.valueOf(activity.getState()));
    }

    /**
     * Repeats the constructor call of fromActivityInstance and returns only the activities before
     * the first null element.
     */
    static public List fromActivityInstances(List activities) {
        List result = new ArrayList();
        for (int i = 0; i < activities.size(); i++) {
            ActivityInstance activity = (ActivityInstance) activities.get(i);
            if (activity == null) // break on first null instance
                break;
            WMActivityInstance wmActivities = new WMActivityInstanceImpl(activity.getActivityInstanceId(), activity.getName(), activity.getActivityDefinitionId(), activity.getProcessInstanceId(), activity.getProcessDefinitionId(), activity.getPriority(), activity.getStartedDate(), activity.getTargetDate(), activity.getDueDate(), activity.getCompletedDate(), WMActivityInstanceState.valueOf(activity.getState()));
            result.add(wmActivities);
        }
        return result;
    }

    /**
     * Keeps the input's length; entries from the first null onward are left null in the returned
     * array.
     */
    static public WMActivityInstance[] fromActivityInstances(ActivityInstance[] activities) {
        WMActivityInstance[] wmActivities = new WMActivityInstance[activities.length];
        for (int i = 0; i < activities.length; i++) {
            ActivityInstance activity = activities[i];
            if (activity == null) // break on first null instance
                break;
            wmActivities[i] = new WMActivityInstanceImpl(activity.getActivityInstanceId(), activity.getName(), activity.getActivityDefinitionId(), activity.getProcessInstanceId(), activity.getProcessDefinitionId(), activity.getPriority(), activity.getStartedDate(), activity.getTargetDate(), activity.getDueDate(), activity.getCompletedDate(), WMActivityInstanceState.valueOf(activity.getState()));
        }
        return wmActivities;
    }

    /**
     * Converts the work item id with String.valueOf and wraps the participant in a new
     * WMParticipantImpl; the performer, tool index, priority and dates pass through unchanged.
     */
    static public final WMWorkItem fromWorkItem(WorkItem workItem) {
        return new WMWorkItemImpl (String.valueOf(workItem.getWorkItemId()), workItem.getName(), workItem.getActivityInstanceId(), workItem.getActivityDefinitionId(), workItem.getProcessInstanceId(), workItem.getProcessDefinitionId(), workItem.getPriority(), workItem.getStartedDate(), workItem.getTargetDate(), workItem.getDueDate(), workItem.getCompletedDate(), workItem.getToolIndex(), WMWorkItemState.valueOf(workItem.getState()), new WMParticipantImpl(workItem.getParticipant()), workItem.getPerformer());
    }

    /**
     * Unlike the process and activity lists, this delegates each element to fromWorkItem, so
     * mapping changes made there apply here too; conversion ends at the first null element.
     */
    static public List fromWorkItems(List workitems) {
        List result = new ArrayList();
        for (int i = 0; i < workitems.size(); i++) {
            WorkItem workItem = (WorkItem) workitems.get(i);
            if (workItem == null) // break on first null instance
                break;
            WMWorkItem wmWorkItems = fromWorkItem(workItem);
            result.add(wmWorkItems);
        }
        return result;
    }

    /**
     * Also delegates to fromWorkItem; the array keeps the input's length, and slots from the first
     * null onward remain null.
     */
    static public WMWorkItem[] fromWorkItems(WorkItem[] workitems) {
        WMWorkItem[] wmWorkItems = new WMWorkItem[workitems.length];
        for (int i = 0; i < workitems.length; i++) {
            WorkItem workItem = workitems[i];
            if (workItem == null) // break on first null instance
                break;
            wmWorkItems[i] = fromWorkItem(workItem);
        }
        return wmWorkItems;
    }

    /**
     * A null attribute gives a null result instead of an exception. The owner id is unboxed with
     * longValue(), so it must be non-null, and getType() is passed as both the second and the
     * fifth constructor argument.
     */
    static public final WMAttribute fromAttributeInstance(AttributeInstance attr) {
    	if (attr != null) {
            return new WMAttributeImpl(attr.getName(), attr.getType(), attr.getValue(), attr.getOwnerId().longValue(), attr.getType(), attr.getProcessDefinitionId(), attr.getProcessInstanceId());
        }
    	return null;
    }

    /**
     * A null list gives an empty list. The early return on a null element works like the break in
     * the other List converters: only the attributes before it are converted.
     */
    static public final List fromAttributeInstances(List attrs) {
        List result = new ArrayList();
        if (attrs != null) {
            for (int i = 0; i < attrs.size(); i++) {
                AttributeInstance attr = (AttributeInstance) attrs.get(i);
                if (attr == null) return result;
                WMAttribute wmAttrs = fromAttributeInstance (attr);
                result.add(wmAttrs);
            }
            return result;
        }
        return result;
    }

    /**
     * A null array gives a zero-length array rather than null; otherwise the result has the
     * input's length, and slots from the first null element onward stay null.
     */
    static public final WMAttribute[] fromAttributeInstances (AttributeInstance[] attrs) {
        WMAttribute[] wmAttrs = new WMAttribute[attrs == null ? 0 : attrs.length];
        if (attrs != null) {
            for (int i = 0; i < attrs.length; i++) {
                AttributeInstance attr = attrs[i];
                if (attr == null) return wmAttrs;
                wmAttrs[i] = fromAttributeInstance(attr);
            }
            return wmAttrs;
        }
        return wmAttrs;
    }

    /**
     * Deserializes the bytes with ToolsUtilities.readByte2Object and expects a String array; any
     * exception from the read or from the cast returns null instead of propagating. Each name then
     * becomes a WMParticipantImpl at the same index.
     */
    static private WMParticipant[] fromParticipantNames(byte[] participantBytes) {
        String[] participantNames;
        try {
            participantNames = (String[]) ToolsUtilities.readByte2Object(participantBytes);
        } catch (Exception e) {
            return null;
        }
        WMParticipant[] participants = new WMParticipant[participantNames.length];
        for (int i = 0; i < participantNames.length; i++)
            participants[i] = new WMParticipantImpl(participantNames[i]);
        return participants;
    }

    private WAPIHelper() {
    }
}
