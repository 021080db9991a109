// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

public class WMWorkItemState extends WMObjectState {
	private static final WMWorkItemState[] STATES = {
		new WMWorkItemState(0, "open.notRunning.notStarted"), new WMWorkItemState(1, "open.notRunning.suspended"),
		new WMWorkItemState(2, "open.running"), new WMWorkItemState(3, "closed.abnormalCompleted.aborted"),
		new WMWorkItemState(4, "closed.abnormalCompleted.terminated"), new WMWorkItemState(5, "closed.completed") };

	private WMWorkItemState(int value, String name) {
		super(value, name);
	}

	public static WMWorkItemState valueOf(int value) {
		return (WMWorkItemState) find(STATES, value);
	}
}
