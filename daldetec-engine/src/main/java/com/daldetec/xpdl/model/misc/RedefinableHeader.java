/*
 * Immutable header holding an author, a version string and a PublicationStatus, all fixed at
 * construction.
 */
package com.daldetec.xpdl.model.misc;

import java.io.Serializable;

/**
 * 包或流程的 RedefinableHeader：作者、版本、发布状态
 */
public class RedefinableHeader implements Serializable {
	private static final long serialVersionUID = 1L;

	private String author;
	/**
	 * The version is kept as text with no parsing, so 1.10 and 1.9 are just strings here.
	 */
	private String version;
	private PublicationStatus publicationStatus;

	public RedefinableHeader(String author, String version, PublicationStatus publicationStatus) {
		this.author = author;
		this.version = version;
		this.publicationStatus = publicationStatus;
	}

	public String getAuthor() {
		return author;
	}

	public String getVersion() {
		return version;
	}

	public PublicationStatus getPublicationStatus() {
		return publicationStatus;
	}
}
