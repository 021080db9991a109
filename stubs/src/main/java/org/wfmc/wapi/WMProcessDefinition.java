// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

public interface WMProcessDefinition {
	String getId();

	String getName();

	String getPackageId();

	WMProcessDefinitionState getState();
}
