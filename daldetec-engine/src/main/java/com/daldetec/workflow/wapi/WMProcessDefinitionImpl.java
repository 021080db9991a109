/*
 * Serializable value object carrying a process definition's id, package id, name and WAPI state in
 * final fields set by the constructor and read back only through getters.
 */
package com.daldetec.workflow.wapi;

import java.io.Serializable;

import org.wfmc.wapi.WMProcessDefinition;
import org.wfmc.wapi.WMProcessDefinitionState;

/**
 * The class implements WMProcessDefinition interfaces
 *
 */

public class WMProcessDefinitionImpl implements WMProcessDefinition, Serializable {
    static final long serialVersionUID = -2256687482835336666L;
    
    private final String _id;
    private final String _name;
    private final String _packageId;
    private final WMProcessDefinitionState _state;

    /**
     * Argument order is id, package id, name, state, which differs from the field order;
     * WAPIHelper passes the package id second to match.
     */
    public WMProcessDefinitionImpl(String id, String packageId, String name, WMProcessDefinitionState processDefinitionState) {
        this._id = id;
        this._packageId = packageId;
        this._name = name;
        this._state = processDefinitionState;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getPackageId() {
        return _packageId;
    }

    public WMProcessDefinitionState getState() {
        return _state;
    }
}
