// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.control.internal.impl;

/** The persons who take an activity: comma-separated log names, names and department names. */
public interface IParticipant {
	String getUserId();

	void setUserId(String userId);

	String getUserName();

	void setUserName(String userName);

	String getUserDepartment();

	void setUserDepartment(String userDepartment);
}
