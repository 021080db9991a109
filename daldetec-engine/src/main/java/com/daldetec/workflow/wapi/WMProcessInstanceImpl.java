/*
 * Immutable WAPI process instance holding identity, parent links, state, priority and seven dates,
 * each set once through the constructor and read back through getters. Besides the process's own
 * target and due dates, it carries a separate activity target date and activity due date. Dates
 * are stored and returned as the same objects the caller passed.
 */
package com.daldetec.workflow.wapi;

import java.io.Serializable;
import java.util.Date;

import org.wfmc.wapi.WMProcessInstance;
import org.wfmc.wapi.WMProcessInstanceState;

/**
 * The class implements WMProcessInstance interfaces
 */
public class WMProcessInstanceImpl implements WMProcessInstance, Serializable {
    static final long serialVersionUID = -7723458129063415570L;

    private final String _name;
    private final String _id;
    private final String _processDefinitionId;
    /**
     * Parent activity and parent process instance ids are plain stored strings; nothing here
     * checks that both are set or both are null.
     */
    private final String _parentActivityInstanceId;
    private final String _parentProcessInstanceId;
    private final WMProcessInstanceState _state;
    private final int _priority;
    private final Date _createdDate;
    private final Date _startedDate;
    private final Date _targetDate;
    private final Date _dueDate;
    private final Date _completedDate;
    /**
     * Activity-level target and due dates are kept apart from _targetDate and _dueDate and are
     * returned unchanged by their own getters.
     */
    private final Date _activityTargetDate;
    private final Date _activityDueDate;

    /**
     * Unlike the activity and work item classes, name comes before id here. new
     * WMProcessInstanceImpl("Leave", "42", ...) gives getId() == "42", and swapping the two
     * compiles silently because both are Strings.
     */
    public WMProcessInstanceImpl(String name, String id, String processDefinitionId, String parentActivityInstanceId,
            String parentProcessInstanceId, WMProcessInstanceState state, int priority, Date createdDate,
            Date startedDate, Date targetDate, Date dueDate, Date completedDate, Date activityTargetDate,
            Date activityDueDate) {
        this._name = name;
        this._id = id;
        this._processDefinitionId = processDefinitionId;
        this._parentActivityInstanceId = parentActivityInstanceId;
        this._parentProcessInstanceId = parentProcessInstanceId;
        this._state = state;
        this._priority = priority;
        this._createdDate = createdDate;
        this._startedDate = startedDate;
        this._targetDate = targetDate;
        this._dueDate = dueDate;
        this._completedDate = completedDate;
        this._activityTargetDate = activityTargetDate;
        this._activityDueDate = activityDueDate;
    }

    public String getName() {
        return _name;
    }

    public String getId() {
        return _id;
    }

    public String getProcessDefinitionId() {
        return _processDefinitionId;
    }

    public String getParentActivityInstanceId() {
        return _parentActivityInstanceId;
    }

    public String getParentProcessInstanceId() {
        return _parentProcessInstanceId;
    }

    public WMProcessInstanceState getState() {
        return _state;
    }

    public int getPriority() {
        return _priority;
    }

    public Date getCreatedDate() {
        return _createdDate;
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

    public Date getActivityTargetDate() {
        return _activityTargetDate;
    }

    public Date getActivityDueDate() {
        return _activityDueDate;
    }
}
