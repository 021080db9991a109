package com.daldetec.workflow.ext.util;

import com.daldetec.workflow.ext.model.PendingFormVO;

import java.util.List;

/**
 * 待办列表的逻辑处理接口
 * 
 */
public interface PendingHandler {
    /**
     * 逻辑处理的入口方法
     * @param pendings 待办列表。
     * @param pendingDatas 待办javabean信息的对象数组
     * @param pendingVO 待办数据表单
     * @param pendingIndex 待办javabean信息的对象数组的索引
     */
    public void HandleState(List pendings, Object[] pendingDatas, PendingFormVO pendingVO, int pendingIndex);
}
