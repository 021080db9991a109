// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

import java.io.Serializable;

/** Conditions on a pending-work-item query (handed through IWFEngine; the product reads none of them). */
public class WFWorkItemCond implements Serializable {
}
