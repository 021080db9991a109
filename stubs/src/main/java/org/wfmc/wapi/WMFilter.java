// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

import java.io.Serializable;

/** A filter; built from a query string it has type SQL_TYPE (2) and the stores run the string as HQL. */
public class WMFilter implements Serializable {
	public static final int SQL_TYPE = 2;

	private final int filterType;
	private final String filterString;

	public WMFilter(String filterString) {
		this.filterType = SQL_TYPE;
		this.filterString = filterString;
	}

	public int getFilterType() {
		return filterType;
	}

	public String getFilterString() {
		return filterString;
	}

	public String toString() {
		return filterString;
	}
}
