package com.daldetec.workflow.ext.util;

/**
 * 选人监听器
 * 开发人员应实现该接口
 */
public interface PersonConditionInterface {
    /**
     * 根据上下文加载人员条件
     * @param context
     */
    public void loadPersons(PersonConditionContext context);
}
