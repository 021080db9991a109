/*
 * Persists and queries workflow process instances through Hibernate, together with the attribute
 * and activity instances that belong to one process instance. Every public operation follows the
 * same shape. If no Spring transaction synchronization is active, it opens its own transaction. It
 * then does the work, mostly inside a HibernateCallback that fills a local collection, and
 * commits. On any exception it rolls back and rethrows the failure wrapped in a StoreException.
 * The Object-typed overloads check the argument type and delegate to the typed versions.
 */
package com.daldetec.workflow.service.persistence.hibernate;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.workflow.model.AttributeInstance;
import com.daldetec.workflow.model.ProcessInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.wfmc.wapi.WMFilter;

public class ProcessInstanceStoreImpl extends StoreImpl {
	private static Logger logger = Logger.getLogger(ProcessInstanceStoreImpl.class);

	/**
	 * Only String ids reach the typed lookup; any other id type, null included, fails with a
	 * StoreException before a transaction is opened.
	 */
	public Object getEntity(Object id, boolean bNewVersion) throws StoreException {
		if (id instanceof String)
			return getEntity((String) id, bNewVersion);
		else
			throw new StoreException("获取流程定义参数错误.");
	}

	/**
	 * Loads by numeric primary key, converting the id with Long.valueOf inside the try, so a
	 * non-numeric id such as "abc" ends in a rollback and a StoreException rather than an
	 * unchecked exception.
	 */
	public ProcessInstance getEntity(final String id, boolean bNewVersion)
			throws StoreException {
		logger.debug("获取流程实例开始[" + id + "]");
		ProcessInstance result = null;
		TransactionStatus transaction = null;
		// A private transaction is opened only when none is being synchronized; otherwise
		// transaction stays null and that null is what the commit and rollback calls below
		// receive.
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			result = HibernateSpringTools.getHibernateTemplate()
					.load(ProcessInstance.class, Long.valueOf(id));
			HibernateSpringTools.commitTransaction(transaction);
		} catch (Exception ex) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}

		return result;
	}

	/**
	 * A null filter is rejected before any transaction is opened.
	 */
	public List findByFilter(final WMFilter filter) throws StoreException {
		List result = new ArrayList();
		if (filter == null) {
			throw new StoreException("根据条件查找流程实例:查询条件为空.");
		}
		// only filter type 2 is run, its filter string as an HQL query; other types give an empty list
		if (filter.getFilterType() == WMFilter.SQL_TYPE) {
			TransactionStatus transaction = null;
			if (!TransactionSynchronizationManager.isSynchronizationActive()) {
				transaction = HibernateSpringTools.createTransaction();
			}
			try {
				HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
					public Object doInHibernate(org.hibernate.Session session)
							throws HibernateException {
						// The filter string is passed to createQuery unchanged, so it must be HQL
						// naming mapped entities such as ProcessInstance; a query that fails to
						// parse rolls back and surfaces as a StoreException.
						List list = session.createQuery(filter.getFilterString()).list();
						result.addAll(list);
						return null;
					}
				});
				HibernateSpringTools.commitTransaction(transaction);
			} catch (Exception ex) {
				HibernateSpringTools.rollbackTransaction(transaction);
				throw new StoreException(ex);
			}
		}
		return result;
	}

	public List findAll() throws StoreException {
		logger.debug("查找所有流程实例[]");
		final List result = new ArrayList();
		TransactionStatus transaction = null;
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(org.hibernate.Session session)
						throws HibernateException {
					// Queries by entity name with no paging, so every stored process instance
					// comes back in one list; an empty table gives an empty list.
					List list = session.createQuery("from ProcessInstance").list();
					result.addAll(list);
					return null;
				}
			});

			HibernateSpringTools.commitTransaction(transaction);
		} catch (Exception ex) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}

		return result;
	}

	public Object createEntity(Object object, boolean bNewVersion) throws StoreException {
		if (object instanceof ProcessInstance)
			return createEntity((ProcessInstance) object);
		else
			throw new StoreException("建立流程实例参数错误.");
	}

	/**
	 * Stores a new or existing instance with saveOrUpdate and returns the same object it was
	 * given.
	 */
	private Object createEntity(final ProcessInstance pi) throws StoreException {
		logger.debug("开始建立流程实例[" + pi + "]");
		TransactionStatus transaction = null;
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			Object obj = HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
						public Object doInHibernate(org.hibernate.Session session)
								throws HibernateException {
							try {
								session.saveOrUpdate(pi);
								// Flushing inside the callback makes the insert or update run now,
								// so database errors are raised inside the try and lead to the
								// rollback below.
								session.flush();
								logger.debug("save ProcessInstance OK.");
								return pi;
							} catch (Exception e) {
								// doInHibernate only declares HibernateException, so other
								// exceptions are wrapped in it to leave the callback; the outer
								// catch then turns them into a StoreException.
								throw new HibernateException(e);
							}
						}
					});
			HibernateSpringTools.commitTransaction(transaction);

			return obj;
		} catch (Exception ex) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}
	}

	/**
	 * Returns the process instance's attributes keyed by attribute name.
	 */
	public Map getAttributeInstances(final String processInstanceId) throws StoreException {
		final Map result = new HashMap();
		TransactionStatus transaction = null;
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			logger.debug("get ProcessInstance AttributeInstances start.......");

			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(org.hibernate.Session session)
						throws HibernateException {
					// The owner id is parsed with Long.parseLong, so a non-numeric process
					// instance id fails inside the callback and is reported as a StoreException
					// after rollback.
					String hql = "from AttributeInstance as p where p.ownerId = :id and p.ownerType=:ownerType";
					// owner type 0: attributes owned by a process instance
					List list = session.createQuery(hql).setLong("id", Long.parseLong(processInstanceId))
							.setInteger("ownerType", 0).list();
					// Rows with a repeated name overwrite earlier ones, so if two attributes are
					// both named "amount", only the one the query returned last stays in the map.
					for (int i = 0; i < list.size(); i++) {
						AttributeInstance p = (AttributeInstance) list.get(i);
						result.put(p.getName(), p);
					}
					return null;
				}
			});
			HibernateSpringTools.commitTransaction(transaction);
			logger.debug("get ProcessInstance AttributeInstances OK.[" + result.size() + "]");
		} catch (Exception ex) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}

		return result;
	}

	public Collection getActivityInstances(final String processInstanceId) throws StoreException {
		final Collection activityInstances = new ArrayList();
		TransactionStatus transaction = null;
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			logger.debug("get ProcessInstance ActivityInstances start.......");
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(org.hibernate.Session session)
						throws HibernateException {
						// Here the process instance id is bound as a string, unlike the numeric
						// binding used for attributes, and the query has no ordering, so rows come
						// in whatever order the database returns them.
						List list = session.createQuery("from ActivityInstance as p where p.processInstanceId = :id").setString("id",processInstanceId).list();
					// With no matches nothing is added, and the caller gets the empty ArrayList
					// created above.
					if (list.size() > 0)
						activityInstances.addAll(list);
					return null;
				}
			});
			HibernateSpringTools.commitTransaction(transaction);
			logger.debug("get ProcessInstance ActivityInstances OK.["
					+ activityInstances.size() + "]");
		} catch (Exception ex) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}

		return activityInstances;
	}

	public void updateEntity(Object newObject) throws StoreException {
		if (newObject instanceof ProcessInstance)
			updateEntity((ProcessInstance) newObject);
		else
			throw new StoreException("更新流程实例参数错误.");
	}

	/**
	 * Writes changes with saveOrUpdate, so an instance with no id yet is inserted rather than
	 * rejected; the flush runs the SQL before the commit.
	 */
	public void updateEntity(final ProcessInstance proc) throws StoreException {
		logger.debug("更新流程实例[" + proc + "]");
		TransactionStatus transaction = null;
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
				logger.debug("update ProcessInstance start.......");
				HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
					public Object doInHibernate(org.hibernate.Session session)
							throws HibernateException {
							session.saveOrUpdate(proc);
							session.flush();
						return null;
					}
				});
				logger.debug("update ProcessInstance OK.");
				HibernateSpringTools.commitTransaction(transaction);
		} catch (Exception e) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(e);
		}
	}

	/**
	 * Loads the instance by numeric id and deletes it in the same session, flushing so the delete
	 * runs before the commit; a non-numeric id or a failed delete rolls back and becomes a
	 * StoreException.
	 */
	public void removeEntity(final String id) throws StoreException {
		logger.debug("删除流程实例["+id+"]");
		TransactionStatus transaction = null;
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
							public Object doInHibernate(org.hibernate.Session session)
									throws HibernateException {
								ProcessInstance pE = (ProcessInstance) session.load(ProcessInstance.class,
										Long.valueOf(id));
								session.delete(pE);
								session.flush();
								return null;
							}
						});
			HibernateSpringTools.commitTransaction(transaction);
		} catch (Exception ex) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}
	}

	/**
	 * 根据processDefinitionId查询流程实例
	 */
	public List findByProcessDefinitionId(final String processDefinitionId)
			throws StoreException {
		logger.debug("根据processDefinitionId查询流程实例开始[" + processDefinitionId + "]");
		final List result = new ArrayList();
		TransactionStatus transaction = null;
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
					public Object doInHibernate(org.hibernate.Session session)
							throws HibernateException {
						// The definition id is bound as an int through Integer.parseInt, so "12"
						// matches definition 12, while "3000000000" overflows int, throws inside
						// the callback and ends as a StoreException.
						String hql = "from ProcessInstance as p where p.processDefinitionId = :id";
						List list = session.createQuery(hql)
								.setInteger("id", Integer.parseInt(processDefinitionId)).list();
						result.addAll(list);
						return null;
					}
				});
			HibernateSpringTools.commitTransaction(transaction);
		} catch (Exception ex) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}
		return result;
	}
}
