/*
 * Abstract base for the Hibernate stores: every operation it defines throws a StoreException, so
 * subclasses override only the operations their entity supports and any other call fails at run
 * time.
 */
package com.daldetec.workflow.service.persistence.hibernate;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.workflow.service.persistence.StoreAPI;

import java.util.List;

import org.wfmc.wapi.WMFilter;

public abstract class StoreImpl implements StoreAPI {
  public Object createEntity(Object newObject, boolean bNewVersion) throws StoreException {
    throw new StoreException("Method createEntity(Object newObject) not yet implemented.");
  }
  
  public List findAll() throws StoreException {
    throw new StoreException("Method findAll() not yet implemented.");
  }
  
  public List findByFilter(WMFilter filter) throws StoreException {
    throw new StoreException("Method findByFilter(WMFilter filter) not yet implemented.");
  }
  
  public Object getEntity(Object id, boolean bNewVersion) throws StoreException {
    throw new StoreException("Method getEntity(Object id) not yet implemented.");
  }
  
  public void updateEntity(Object newObject) throws StoreException {
    throw new StoreException("Method updateEntity(Object newObject) not yet implemented.");
  }
  
  /**
   * Neither ProcessInstanceStoreImpl nor TimerStoreImpl overrides findById, so on those stores
   * this always throws.
   */
  public List findById(String id) throws StoreException {
    throw new StoreException("Method findById(String id) not yet implemented.");
  }

	/**
	 * Takes the id as a String, matching the removeEntity overrides that convert it to a Long key.
	 */
	public void removeEntity(String object) throws StoreException {
		throw new StoreException("Method removeEntity(Object object) not yet implemented.");
	}
}
