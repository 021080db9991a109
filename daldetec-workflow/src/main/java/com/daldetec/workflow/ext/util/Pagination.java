package com.daldetec.workflow.ext.util;

/**
 * 分页界面的分页接口
 * 标识当前界面的分页
 */
public interface Pagination {

    /** 设置分页RecordCount */
    public void setCount(int count);

    /** 获取要显示的首记录序号 */
    public int getStartIndex();

    /** 获取界面末记录序号 */
    public int getEndIndex();
}
