// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

public class WMProcessDefinitionState extends WMObjectState {
	private static final WMProcessDefinitionState[] STATES = {
		new WMProcessDefinitionState(0, "disabled"), new WMProcessDefinitionState(1, "enabled") };

	private WMProcessDefinitionState(int value, String name) {
		super(value, name);
	}

	public static WMProcessDefinitionState valueOf(int value) {
		return (WMProcessDefinitionState) find(STATES, value);
	}
}
