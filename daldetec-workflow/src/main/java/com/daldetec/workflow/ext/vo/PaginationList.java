/*
 * Holds a total record count, a page size and a 1-based current page number, and works out from
 * them the last page number, the first and last record numbers shown on the current page, and a
 * Chinese summary line. Each getter recomputes its value from the current fields, so the setters
 * can be called in any order. The page size must not be zero, because getLastPageIndex divides by
 * it.
 */
package com.daldetec.workflow.ext.vo;

import com.ec.framework.model.BaseVO;
import com.daldetec.workflow.ext.util.Pagination;

import java.io.Serializable;

/**
 * 分页列表基类，保存总记录数、页面大小和当前页码并计算分页信息
 * @see Pagination
 * 
 */
public class PaginationList extends BaseVO implements Serializable,Pagination {
	
	//总记录数
	private int count=0;
	//页面大小
	private int pageSize=10;
	//当前页码
	private int currentPageIndex=1;
	
	private String actionName;
	
	/**
	 * 返回尾页页号
	 * @return
	 */
	public int getLastPageIndex() {
		int lastPageIndex;
		
		// Rounds the page count up: count 25 with page size 10 leaves remainder 5, so 2+1 = 3
		// pages. A count of 0 gives 0 pages.
		if((count%pageSize)==0){
			lastPageIndex=count/pageSize;
		}
		else{
			lastPageIndex=count/pageSize+1;
		}
		return lastPageIndex;
	}
	
	/**
	 * 返回当前页开始的序号
	 * @return
	 */
	public int getStartIndex() {
            // For example, page 3 with page size 10 starts at record 21.
            return (currentPageIndex - 1) * pageSize + 1;
    }
    
	/**
	 * 返回当前页结束的序号
	 * @return
	 */
	public int getEndIndex() {
		int endIndex = currentPageIndex * pageSize;
		
		// Clamps to the total: page 3, size 10 and count 25 gives 25 instead of 30. With count 0
		// the end is 0 while the start is still 1.
		if (endIndex > count) {
			endIndex = count;
		}
		
		return endIndex;
    }
	
	/**
	 * 设置总记录数
	 * @param count
	 */
	public void setCount(int count) {
        this.count = count;
    }
	
	/**
	 * 返回总记录数
	 * @return
	 */
	public int getCount() {
        return count;
    }
	
	/**
	 * 返回分页描述
	 * @return
	 */
	public String getPaginationDescription() {
        StringBuffer sbuf;

        // With count 25, page 3 and size 10 this reads "共25条记录，本页显示第21~25条，第3页/共3页".
        sbuf = new StringBuffer("共");
        sbuf.append(count);
        sbuf.append("条记录，本页显示第");
        sbuf.append(getStartIndex());
        sbuf.append("~");
        sbuf.append(getEndIndex());
        sbuf.append("条，第");
        sbuf.append(this.currentPageIndex);
        sbuf.append("页/共");
        sbuf.append(getLastPageIndex());
        sbuf.append("页");

        return sbuf.toString();
    }
	
	/**
	 * 设置页面大小
	 * @param pageSize
	 */
	public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
	
	
	/**
	 * 返回页面大小
	 * @return
	 */
	public int getPageSize() {
        return pageSize;
    }
	
	public int getCurrentPageIndex() {
		return currentPageIndex;
	}

	public void setCurrentPageIndex(int currentPageIndex) {
		this.currentPageIndex = currentPageIndex;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	
	
}
