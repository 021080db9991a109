package com.daldetec.workflow.ext.event;

/**
 * Loads a business object of pojoClass by uuid; the base interceptor returns null.
 */
public interface IActivityDataListener {
	/**
	 * 装载业务对象
	 * @param pojoClass
	 * @param uuid
	 * @param userInfo
	 * @return
	 * @throws Exception
	 */
	public  Object loadDBPojo(Class pojoClass, Object uuid, Object userInfo) throws Exception;
	
}
