/*
 * Serves ProcessDefinition rows through Hibernate. The rows are used as an index: lookups find
 * matching ids in the table, then ask ServiceManager's process repository for the WorkflowProcess
 * itself. With multi-version mode and bNewVersion on, getEntity turns a plain id into the latest
 * stored "_vv_" version among definitions whose state is 1. State updates and deletes act on the
 * row alone. Failures are logged and rethrown as StoreException.
 */
package com.daldetec.workflow.service.persistence.hibernate;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.engine.service.ServerConfig;
import com.daldetec.engine.service.ServiceManager;
import com.daldetec.workflow.model.ProcessDefinition;
import com.daldetec.workflow.util.StringComparator;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.wfmc.wapi.WMFilter;

/**
 * 流程定义信息保存接口实现类
 */
public class ProcessDefinitionStoreImpl extends StoreImpl {

	private static Logger logger = Logger.getLogger(ProcessDefinitionStoreImpl.class);

	/**
	 * 查询所有的流程定义
	 */
	@Override
	public List findAll() throws StoreException {
		return new ArrayList();
	}

	/**
	 * 查询流程定义
	 */
	@Override
	public List findByFilter(final WMFilter filter) throws StoreException {
		final List result = new ArrayList();
		if (filter == null)
			throw new StoreException("statement is null.");
		try {
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {

				public Object doInHibernate(Session session) throws HibernateException {
					try {
						// filter type 2: the filter string is a query
						if (filter.getFilterType() == WMFilter.SQL_TYPE) {
							// Only SQL_TYPE filters are run, as a Hibernate query whose rows must
							// be ProcessDefinition entities; other filter types yield an empty
							// list.
							List list = session.createQuery(filter.getFilterString()).list();
							for (int i = 0; i < list.size(); i++) {
								com.daldetec.workflow.model.ProcessDefinition p = (com.daldetec.workflow.model.ProcessDefinition) list.get(i);
								// Each matched id is fetched from the process repository with
								// bNewVersion false, so the exact stored id is used rather than a
								// newer version.
								result.add(ServiceManager.getInstance().getProcessRepository().findWorkflowProcess(p.getId(),
										false));
							}
						}
						return null;
					} catch (Exception ex) {
						throw new HibernateException(ex);
					}
				}
			});
			return result;
		} catch (Exception ex) {
			logger.debug("createPackage(): " + ex.getMessage(), ex);
			throw new StoreException(ex.getMessage());
		}
	}

	/**
	 * 获取流程定义的xpdl内容
	 */
	@Override
	public Object getEntity(Object id, boolean bNewVersion) throws StoreException {
		// Only String ids are accepted; anything else fails with a StoreException.
		if (id instanceof String)
			return getEntity((String) id, bNewVersion);
		else {
			throw new StoreException("获取流程定义参数错误.");
		}
	}

	/**
	 * 获取流程定义内容
	 */
	public Object getEntity(final String id, final boolean bNewVersion) throws StoreException {
		logger.debug("fetch process id[" + id + "]");
		try {
			return HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(Session session) throws HibernateException {
					try {
						WorkflowProcess result = null;
						String idStr = id;
						// Version lookup applies only when multi-version mode and bNewVersion are
						// both on and the id carries no "_vv_" suffix.
						if (ServerConfig.getMultiVersionType() && bNewVersion) {
							int vIndex = id.indexOf("_vv_");
							if (vIndex == -1) {
								// Only definitions with state 1 are candidates, so a newer version
								// in another state is passed over in favour of an older one with
								// state 1.
								Query query = session
										.createQuery("select definition.id from ProcessDefinition definition where definition.state=1 and definition.id like :prefix ORDER BY definition.id desc ");
								query.setParameter("prefix", id + "_vv_%");
								List list = query.list();
								if (list.size() > 0) {
									// The greatest id under the StringComparator wins; with no
									// match the plain id is used as is.
									idStr = Collections.max(list, new StringComparator()).toString();
								}
							}
						}
						com.daldetec.workflow.model.ProcessDefinition p

						= (com.daldetec.workflow.model.ProcessDefinition) session.get(
								com.daldetec.workflow.model.ProcessDefinition.class, idStr);
						// The table row only confirms that the id exists; the returned
						// WorkflowProcess comes from the repository, and null is returned when no
						// row is found.
						if (p != null) {
							result = ServiceManager.getInstance().getProcessRepository().findWorkflowProcess(idStr, false);
						}
						return result;
					} catch (Exception ex) {
						logger.debug("get processdefinition:" + ex.getMessage(), ex);
						throw new HibernateException(ex.getMessage());
					}
				}
			});

		} catch (Exception ex) {
			logger.debug(ex.getMessage(), ex);
			throw new StoreException(ex.getMessage());
		}
	}

	/**
	 * 更新流程定义状态
	 */
	public void updateState(final String id, final int newState) throws StoreException {
		try {
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(Session session) throws HibernateException {
					try {
						com.daldetec.workflow.model.ProcessDefinition p

						= (com.daldetec.workflow.model.ProcessDefinition) session.get(
								com.daldetec.workflow.model.ProcessDefinition.class, id);
						// A missing id is silently ignored.
						if (p != null) {
							p.setState(newState);
							session.update(p);
							session.flush();
						}
						return null;
					} catch (Exception ex) {
						logger.error("更新流程定义状态:" + ex.getMessage(), ex);
						throw new HibernateException(ex);
					}
				}
			});
		} catch (Exception ex) {
			logger.debug("更新流程定义状态:" + ex.getMessage(), ex);
			throw new StoreException(ex.getMessage());
		}
	}

	/**
	 * 更新流程定义(其状态)
	 */
	@Override
	public void updateEntity(Object object) throws StoreException {
		// Only the process's id and state are written back; other fields of the WorkflowProcess
		// are not stored here.
		updateState(((WorkflowProcess) object).getId(), ((WorkflowProcess) object).getState());
	}

	/**
	 * 删除流程定义
	 */
	@Override
	public void removeEntity(final String id) throws StoreException {
		try {
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(Session session) throws HibernateException {
					com.daldetec.workflow.model.ProcessDefinition pdE

					= (ProcessDefinition) session.get(com.daldetec.workflow.model.ProcessDefinition.class, id);
					// The row is loaded by id and deleted; any exception becomes a StoreException.
					session.delete(pdE);
					session.flush();
					return null;
				}
			});
		} catch (Exception ex) {
			throw new StoreException(ex);
		}
	}

	@Override
	public Object createEntity(Object object, boolean bNewVersion) throws StoreException {
		return null;
	}

}
