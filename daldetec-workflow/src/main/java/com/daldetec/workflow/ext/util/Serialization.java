package com.daldetec.workflow.ext.util;

import java.io.Serializable;

/**
 * 表单序列化接口
 *
 */
public interface Serialization extends Serializable{
    /**
     * 将当前对象序列化为字符串
     * @return
     */
    public String serialize();
    /**
     * 将字符串反序化为对象
     * @param str
     * @return
     */
    public Object deSerialize(String str);
}
