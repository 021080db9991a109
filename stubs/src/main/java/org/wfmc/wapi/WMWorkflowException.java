// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

public class WMWorkflowException extends Exception {
	public WMWorkflowException(String message) {
		super(message);
	}

	public WMWorkflowException(Throwable cause) {
		super(cause);
	}

	public WMWorkflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
