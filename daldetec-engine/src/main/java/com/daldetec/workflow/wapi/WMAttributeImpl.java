/*
 * Immutable WAPI attribute: a name, an int type code and a value, plus the owner id and owner type
 * and the process definition and instance it belongs to, all fixed by the constructor.
 */
package com.daldetec.workflow.wapi;

import java.io.Serializable;

import org.wfmc.wapi.WMAttribute;

/**
 * The class implements WMAttribute interfaces
 */
public class WMAttributeImpl implements WMAttribute, Serializable {
    static final long serialVersionUID = -1436723308215947192L;

    private final String _name;
    private final int _type;
    /**
     * The value is held as any Object, with no check that it matches the type code.
     */
    private final Object _value;
    private final long _ownerId;
    private final int _ownerType;
    private final String _processDefinitionId;
    private final String _processInstanceId;

    public WMAttributeImpl(String name, int type, Object value, long ownerId, int ownerType,
            String processDefinitionId, String processInstanceId) {
        this._name = name;
        this._type = type;
        this._value = value;
        this._ownerId = ownerId;
        this._ownerType = ownerType;
        this._processDefinitionId = processDefinitionId;
        this._processInstanceId = processInstanceId;
    }

    public String getName() {
        return _name;
    }

    public int getType() {
        return _type;
    }

    public Object getValue() {
        return _value;
    }

    public long getOwnerId() {
        return _ownerId;
    }

    public int getOwnerType() {
        return _ownerType;
    }

    public String getProcessDefinitionId() {
        return _processDefinitionId;
    }

    public String getProcessInstanceId() {
        return _processInstanceId;
    }

    /**
     * Short form for logs, e.g. amount=100; a null value prints as amount=null.
     */
    public String toString() {
        return _name + "=" + _value;
    }
}
