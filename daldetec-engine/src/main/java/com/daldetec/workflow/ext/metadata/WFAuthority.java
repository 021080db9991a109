/*
 * Holds one authority entry, an id and a list of WFSearchCondition objects, which WFConfigReader
 * fills while parsing.
 */
package com.daldetec.workflow.ext.metadata;

import com.daldetec.engine.repository.metadata.ExtansionMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程中定义的权限项：一组人员查询条件（WFSearchCondition），按 id 存于 WFProcessConfig.authorityDefTable。
 */
public class WFAuthority extends ExtansionMetaData {
	private static final long serialVersionUID = 1L;

	String id;
	/**
	 * Created empty and never replaced, since there is no setter; the reader appends conditions to
	 * the list returned by the getter.
	 */
	List searchCondition = new ArrayList();

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public List getSearchCondition() {
		return searchCondition;
	}
}
