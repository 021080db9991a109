/*
 * Immutable process header with a description, a creation date and a validity window, all fixed at
 * construction.
 */
package com.daldetec.xpdl.model.workflow;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程头：描述、创建时间（未给出时为解析时间）、有效期
 */
public class ProcessHeader implements Serializable {
	private static final long serialVersionUID = 1L;

	private String description;
	private Date created;
	/**
	 * validFrom and validTo are stored as given; nothing checks that validFrom precedes validTo or
	 * that either is non-null.
	 */
	private Date validFrom;
	private Date validTo;

	public ProcessHeader(String description, Date created, Date validFrom, Date validTo) {
		this.description = description;
		this.created = created;
		this.validFrom = validFrom;
		this.validTo = validTo;
	}

	public String getDescription() {
		return description;
	}

	public Date getCreated() {
		return created;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}
}
