// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

public class WMActivityInstanceState extends WMObjectState {
	private static final WMActivityInstanceState[] STATES = {
		new WMActivityInstanceState(0, "open.notRunning.notStarted"), new WMActivityInstanceState(1, "open.notRunning.suspended"),
		new WMActivityInstanceState(2, "open.running"), new WMActivityInstanceState(3, "closed.abnormalCompleted.aborted"),
		new WMActivityInstanceState(4, "closed.abnormalCompleted.terminated"), new WMActivityInstanceState(5, "closed.completed") };

	private WMActivityInstanceState(int value, String name) {
		super(value, name);
	}

	public static WMActivityInstanceState valueOf(int value) {
		return (WMActivityInstanceState) find(STATES, value);
	}
}
