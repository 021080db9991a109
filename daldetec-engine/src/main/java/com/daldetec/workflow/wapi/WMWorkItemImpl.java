/*
 * WAPI work item value object that, unlike the other implementations in this package, is mutable
 * and has a no-argument constructor. Only id, name, the activity and process ids and the completed
 * date have setters. Priority, the started, target and due dates, tool index, state, participant
 * and performer can only be set through the full constructor and stay at 0 or null for an instance
 * built empty. Dates are held as the caller's objects, not copies.
 */
package com.daldetec.workflow.wapi;

import java.io.Serializable;
import java.util.Date;

import org.wfmc.wapi.WMParticipant;
import org.wfmc.wapi.WMWorkItem;
import org.wfmc.wapi.WMWorkItemState;

/**
 * The class implements WMWorkItem interfaces
 */
public class WMWorkItemImpl implements WMWorkItem, Serializable {
    static final long serialVersionUID = 3362513092817452606L;

    /**
     * The id is a String here, whereas WorkItem holds a long id, so moving values between them
     * needs a conversion such as Long.valueOf.
     */
    private String _id;
    private String _name;
    private String _activityInstanceId;
    private String _activityDefinitionId;
    private String _processInstanceId;
    private String _processDefinitionId;
    private int _priority;
    private Date _startedDate;
    private Date _targetDate;
    private Date _dueDate;
    private Date _completedDate;
    private int _toolIndex;
    private WMWorkItemState _state;
    private WMParticipant _participant;
    private String _performer;

    /**
     * Leaves every field at its default; only the fields that have setters can be filled
     * afterwards.
     */
    public WMWorkItemImpl() {
    }

    /**
     * Parameters follow the field order, with id before name and with state, participant and
     * performer last.
     */
    public WMWorkItemImpl(String id, String name, String activityInstanceId, String activityDefinitionId,
            String processInstanceId, String processDefinitionId, int priority, Date startedDate, Date targetDate,
            Date dueDate, Date completedDate, int toolIndex, WMWorkItemState state, WMParticipant participant,
            String performer) {
        this._id = id;
        this._name = name;
        this._activityInstanceId = activityInstanceId;
        this._activityDefinitionId = activityDefinitionId;
        this._processInstanceId = processInstanceId;
        this._processDefinitionId = processDefinitionId;
        this._priority = priority;
        this._startedDate = startedDate;
        this._targetDate = targetDate;
        this._dueDate = dueDate;
        this._completedDate = completedDate;
        this._toolIndex = toolIndex;
        this._state = state;
        this._participant = participant;
        this._performer = performer;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getActivityInstanceId() {
        return _activityInstanceId;
    }

    public void setActivityInstanceId(String activityInstanceId) {
        this._activityInstanceId = activityInstanceId;
    }

    public String getActivityDefinitionId() {
        return _activityDefinitionId;
    }

    public void setActivityDefinitionId(String activityDefinitionId) {
        this._activityDefinitionId = activityDefinitionId;
    }

    public String getProcessInstanceId() {
        return _processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this._processInstanceId = processInstanceId;
    }

    public String getProcessDefinitionId() {
        return _processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this._processDefinitionId = processDefinitionId;
    }

    public int getPriority() {
        return _priority;
    }

    public Date getStartedDate() {
        return _startedDate;
    }

    public Date getTargetDate() {
        return _targetDate;
    }

    public Date getDueDate() {
        return _dueDate;
    }

    public Date getCompletedDate() {
        return _completedDate;
    }

    /**
     * The only date that can be changed after construction.
     */
    public void setCompletedDate(Date completedDate) {
        this._completedDate = completedDate;
    }

    public int getToolIndex() {
        return _toolIndex;
    }

    public WMWorkItemState getState() {
        return _state;
    }

    public WMParticipant getParticipant() {
        return _participant;
    }

    public String getPerformer() {
        return _performer;
    }

    /**
     * Log form, e.g. WMWorkItem[7,Review,pi=p3,<state>]. The state prints through its own
     * toString, and participant and performer are left out.
     */
    public String toString() {
        return "WMWorkItem[" + _id + "," + _name + ",pi=" + _processInstanceId + "," + _state + "]";
    }
}
