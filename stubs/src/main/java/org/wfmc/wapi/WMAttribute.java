// Stand-in for the WfMC WAPI binding (org.wfmc.wapi) that the engine implements; only the members this product calls.
package org.wfmc.wapi;

/** A process attribute: name, WfMC type code and value. */
public interface WMAttribute {
	int STRING_TYPE = 0;
	int FLOAT_TYPE = 1;
	int INTEGER_TYPE = 2;
	int DATETIME_TYPE = 4;
	int BOOLEAN_TYPE = 5;

	String getName();

	int getType();

	Object getValue();
}
