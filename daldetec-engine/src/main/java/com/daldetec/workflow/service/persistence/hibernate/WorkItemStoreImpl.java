/*
 * Hibernate-backed store for WorkItem rows: lookup by id, listing all rows or the rows matched by
 * a query filter, create and update through one save path, and delete. Each operation that touches
 * the session follows the same shape. If no Spring transaction synchronization is active on the
 * thread, it opens its own transaction, runs the Hibernate work in a callback and commits. On any
 * exception it rolls back and rethrows as StoreException. When synchronization is already active,
 * the local transaction variable stays null, the work runs in the caller's transaction, and null
 * is what commit and rollback receive.
 */
package com.daldetec.workflow.service.persistence.hibernate;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.workflow.model.WorkItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.wfmc.wapi.WMFilter;

/**
 * 工作项持久化实现类
 */
public class WorkItemStoreImpl extends StoreImpl {
	private static Logger logger = Logger.getLogger(WorkItemStoreImpl.class);

	/**
	 * Only String ids are accepted. Any other type, including a Long or null, fails with
	 * StoreException before any database access.
	 */
	public Object getEntity(Object id, boolean bNewVersion) throws StoreException {
		if (id instanceof String)
			return getEntity((String) id);
		else
			throw new StoreException("获取工作项参数错误.");
	}

	/**
	 * 按id获取工作项, 不存在时返回null
	 */
	public WorkItem getEntity(String id) throws StoreException {
		logger.debug("获取工作项开始[" + id + "]");
		WorkItem result = null;
		TransactionStatus transaction = null;
		// A local transaction is opened only when none is active, so calls made from already
		// transactional code do not start a second one.
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			// Long.valueOf is inside the try, so a null or non-numeric id such as "abc" throws
			// NumberFormatException, which goes through the rollback path and comes out as
			// StoreException.
			result = HibernateSpringTools.getHibernateTemplate().get(WorkItem.class, Long.valueOf(id));
			HibernateSpringTools.commitTransaction(transaction);
		} catch (Exception ex) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}
		return result;
	}

	public List findByFilter(final WMFilter filter) throws StoreException {
		// Final so the anonymous callback can append to it. The method returns this same list,
		// which stays empty for filters of any other type.
		final List result = new ArrayList();
		if (filter == null) {
			throw new StoreException("根据条件查找工作项:查询条件为空.");
		}
		// 仅处理类型为2的过滤条件, 其过滤串作为HQL执行
		if (filter.getFilterType() == WMFilter.SQL_TYPE) {
			// Filters of other types skip this whole block and get the empty list without touching
			// the database.
			TransactionStatus transaction = null;
			if (!TransactionSynchronizationManager.isSynchronizationActive()) {
				transaction = HibernateSpringTools.createTransaction();
			}
			try {
				HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
					public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
						// The filter string goes to createQuery unchanged, so it must be a
						// complete HQL statement such as from WorkItem w where w.state = 1.
						result.addAll(session.createQuery(filter.getFilterString()).list());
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
		logger.debug("查找所有工作项[]");
		final List result = new ArrayList();
		TransactionStatus transaction = null;
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
					// Loads every row with no ordering or paging, so the list size grows with the
					// table.
					result.addAll(session.createQuery("from WorkItem").list());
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

	/**
	 * Returns the same instance it was given, after saveOrUpdate. A non-WorkItem argument is
	 * rejected with StoreException.
	 */
	public Object createEntity(Object object, boolean bNewVersion) throws StoreException {
		if (object instanceof WorkItem) {
			saveEntity((WorkItem) object);
			return object;
		} else
			throw new StoreException("建立工作项参数错误.");
	}

	/**
	 * Shares saveEntity with createEntity, so create and update differ only in the error message
	 * for a wrong argument type.
	 */
	public void updateEntity(Object newObject) throws StoreException {
		if (newObject instanceof WorkItem)
			saveEntity((WorkItem) newObject);
		else
			throw new StoreException("更新工作项参数错误.");
	}

	/**
	 * 保存(新建或更新)工作项
	 */
	private void saveEntity(final WorkItem workItem) throws StoreException {
		logger.debug("保存工作项[" + workItem + "]");
		TransactionStatus transaction = null;
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
					// saveOrUpdate lets Hibernate choose insert or update for this instance, so
					// calling createEntity on an item that is already persistent updates it rather
					// than failing.
					session.saveOrUpdate(workItem);
					// Flushing inside the callback sends the SQL now. Constraint or mapping errors
					// therefore surface inside the try and take the rollback path here, rather
					// than appearing at a later commit.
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

	public void removeEntity(final String id) throws StoreException {
		logger.debug("删除工作项[" + id + "]");
		TransactionStatus transaction = null;
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
					// The row is loaded first so that an unknown id is a silent no-op instead of
					// an error. A non-numeric id still fails in Long.valueOf and becomes
					// StoreException.
					Object workItem = session.get(WorkItem.class, Long.valueOf(id));
					if (workItem != null) {
						session.delete(workItem);
						session.flush();
					}
					return null;
				}
			});
			HibernateSpringTools.commitTransaction(transaction);
		} catch (Exception ex) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}
	}
}
