/*
 * Holds one participant name for the WAPI participant interface; the name is set only by the
 * constructor and is serializable.
 */
package com.daldetec.workflow.wapi;

import java.io.Serializable;

import org.wfmc.wapi.WMParticipant;

public class WMParticipantImpl implements WMParticipant, Serializable {
    static final long serialVersionUID = -6771345519371167086L;
    
    private String name;

    public WMParticipantImpl (String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
