/*
 * Empty base type that adds no state and only makes its subclasses Serializable.
 */
package com.daldetec.engine.repository.metadata;

import java.io.Serializable;

/**
 * 扩展元数据的基类：工作流配置（WF*）与定时器定义都从它派生，
 * 随XPDL包一起以Java序列化的方式保存。
 */
public class ExtansionMetaData implements Serializable {
	private static final long serialVersionUID = 1L;
}
