// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

public class WMProcessInstanceState extends WMObjectState {
	private static final WMProcessInstanceState[] STATES = {
		new WMProcessInstanceState(0, "open.notRunning.notStarted"), new WMProcessInstanceState(1, "open.notRunning.suspended"),
		new WMProcessInstanceState(2, "open.running"), new WMProcessInstanceState(3, "closed.abnormalCompleted.aborted"),
		new WMProcessInstanceState(4, "closed.abnormalCompleted.terminated"), new WMProcessInstanceState(5, "closed.completed") };

	private WMProcessInstanceState(int value, String name) {
		super(value, name);
	}

	public static WMProcessInstanceState valueOf(int value) {
		return (WMProcessInstanceState) find(STATES, value);
	}
}
