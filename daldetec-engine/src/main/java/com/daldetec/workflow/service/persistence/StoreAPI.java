/*
 * Common contract each persistence store implements: create, update, remove, fetch by key, list
 * all or by WMFilter, with failures reported as StoreException.
 */
package com.daldetec.workflow.service.persistence;

import com.daldetec.engine.exception.StoreException;

import java.util.List;

import org.wfmc.wapi.WMFilter;

public interface StoreAPI {

	Object createEntity(Object object, boolean bNewVersion) throws StoreException;

	void updateEntity(Object object) throws StoreException;

	void removeEntity(String key) throws StoreException;

	List findAll() throws StoreException;

	List findByFilter(WMFilter filter) throws StoreException;

	Object getEntity(Object key, boolean bNewVersion) throws StoreException;
}
