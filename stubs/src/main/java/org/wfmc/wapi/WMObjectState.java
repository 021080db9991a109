// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

import java.io.Serializable;

/** A WfMC state: its number (0 notStarted, 1 suspended, 2 running, 3 aborted, 4 terminated, 5 completed) and name. */
public abstract class WMObjectState implements Serializable {
	private final int value;
	private final String name;

	protected WMObjectState(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int value() {
		return value;
	}

	public String toString() {
		return name;
	}

	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((WMObjectState) obj).value == value;
	}

	public int hashCode() {
		return value;
	}

	protected static WMObjectState find(WMObjectState[] states, int value) {
		if (value < 0 || value >= states.length)
			throw new IllegalArgumentException("unknown state " + value);
		return states[value];
	}
}
