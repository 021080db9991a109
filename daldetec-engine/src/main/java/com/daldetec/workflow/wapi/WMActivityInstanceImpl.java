/*
 * Read-only WAPI activity instance. The constructor takes every value once and the getters hand
 * them back; there are no setters, so nothing can be changed after construction. Date arguments
 * are stored by reference, so the getters return the caller's own Date objects and later changes
 * to those objects show through.
 */
package com.daldetec.workflow.wapi;

import java.io.Serializable;
import java.util.Date;

import org.wfmc.wapi.WMActivityInstance;
import org.wfmc.wapi.WMActivityInstanceState;

/**
 * The class implements WMActivityInstance interfaces
 */
public class WMActivityInstanceImpl implements WMActivityInstance, Serializable {
    static final long serialVersionUID = 5520981734420633154L;

    private final String _id;
    private final String _name;
    private final String _activityDefinitionId;
    private final String _processInstanceId;
    private final String _processDefinitionId;
    private final int _priority;
    /**
     * Any of the four dates may be null, and nothing is derived or checked between them.
     */
    private final Date _startedDate;
    private final Date _targetDate;
    private final Date _dueDate;
    private final Date _completedDate;
    private final WMActivityInstanceState _state;

    /**
     * Argument order is id first, then name. WMProcessInstanceImpl takes name before id, so check
     * the order when building both.
     */
    public WMActivityInstanceImpl(String id, String name, String activityDefinitionId, String processInstanceId,
            String processDefinitionId, int priority, Date startedDate, Date targetDate, Date dueDate,
            Date completedDate, WMActivityInstanceState state) {
        this._id = id;
        this._name = name;
        this._activityDefinitionId = activityDefinitionId;
        this._processInstanceId = processInstanceId;
        this._processDefinitionId = processDefinitionId;
        this._priority = priority;
        this._startedDate = startedDate;
        this._targetDate = targetDate;
        this._dueDate = dueDate;
        this._completedDate = completedDate;
        this._state = state;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getActivityDefinitionId() {
        return _activityDefinitionId;
    }

    public String getProcessInstanceId() {
        return _processInstanceId;
    }

    public String getProcessDefinitionId() {
        return _processDefinitionId;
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
     * Returns the library state object passed in, or null if none was given. Nothing ties it to
     * the dates; for example, a completed date may be set alongside any state.
     */
    public WMActivityInstanceState getState() {
        return _state;
    }
}
