/*
 * Wraps a single publication status string; its only behaviour is returning that string from
 * toString.
 */
package com.daldetec.xpdl.model.misc;

import java.io.Serializable;

/**
 * 发布状态（RedefinableHeader 的 PublicationStatus 属性：UNDER_REVISION、RELEASED、UNDER_TEST）
 */
public class PublicationStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private String status;

	public PublicationStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the stored string as is, or null if the object was constructed with null.
	 */
	public String toString() {
		return status;
	}
}
