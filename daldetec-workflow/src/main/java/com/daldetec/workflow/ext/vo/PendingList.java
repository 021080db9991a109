/*
 * Holds a paged query of pending items: the paging state inherited from PaginationList, the
 * resulting list, an optional JDBC ResultSet, and filter values for a creation-date range, module
 * name and title. Its members only store and return values; it contains no logic of its own.
 */
package com.daldetec.workflow.ext.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PendingList extends PaginationList implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	//待处理列表
	private List pendings=new ArrayList();
	/**
	 * Held exactly as given; this class never opens, reads or closes it, so whoever sets it keeps
	 * responsibility for its lifecycle.
	 */
	private java.sql.ResultSet rs;
	//查询条件
	//创建日期开始
	private java.util.Date createdate_Start;
	//创建日期结束
	private java.util.Date createdate_End;
	/*
	 * 办件类型
	 * */
	private String moduleName;
	//来文标题
	private String title;

    public List getPendings() {
        return pendings;
    }

    /**
     * Replaces the list reference itself, so the default empty ArrayList is discarded.
     */
    public void setPendings(List pendings) {
        this.pendings = pendings;
    }

	public Date getCreatedate_End() {
		return createdate_End;
	}

	public void setCreatedate_End(Date createdate_End) {
		this.createdate_End = createdate_End;
	}

	public Date getCreatedate_Start() {
		return createdate_Start;
	}

	public void setCreatedate_Start(Date createdate_Start) {
		this.createdate_Start = createdate_Start;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public ResultSet getRs() {
		return rs;
	}

	public void setRs(ResultSet rs) {
		this.rs = rs;
	}

}
