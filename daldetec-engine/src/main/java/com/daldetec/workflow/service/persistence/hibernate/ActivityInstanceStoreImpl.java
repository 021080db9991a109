/*
 * Stores, loads, updates, deletes and queries workflow activity instances through Hibernate, using
 * the Spring HibernateTemplate supplied by HibernateSpringTools. Each method here that issues
 * Hibernate work itself follows the same sequence: open a transaction only when no Spring
 * transaction synchronization is active, run the work, commit, and on any exception roll back and
 * rethrow it as StoreException. When synchronization is already active, tus stays null, and that
 * null handle is what commit and rollback receive. The Object-typed overrides check the argument
 * type and pass it to typed overloads. Lookup by process instance and creation of child process
 * instances go through the process instance store from StoreFactory.
 */
package com.daldetec.workflow.service.persistence.hibernate;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.workflow.model.ActivityInstance;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.service.persistence.StoreFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.wfmc.wapi.WMFilter;

/**
 * Activity instance store. The public methods share no state beyond the static logger, and each
 * call runs its own transaction sequence.
 */
public class ActivityInstanceStoreImpl extends StoreImpl
{
    private static Logger logger = Logger.getLogger(ActivityInstanceStoreImpl.class);

    public ActivityInstanceStoreImpl()
    {
        super();
    }

    @Override
    public Object getEntity(final Object id, boolean bNewVersion) throws StoreException
    {
        logger.debug("查询开始[" + id + "]");
        TransactionStatus tus = null;

        // The transaction is created only when the caller has no active synchronization, so a call
        // made inside an outer transaction adds no nested one of its own.
        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            //开始transaction
            tus = HibernateSpringTools.createTransaction();
        }
        try
        {
            Object obj=HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
            {
            	public Object doInHibernate(Session session)
        			throws HibernateException {
        		 // The id must be a String of decimal digits, such as "42", which becomes Long 42.
        		 // A non-String id fails the cast, a non-numeric one fails the parse, and both end
        		 // up as StoreException. Hibernate's load may return an uninitialized proxy, so a
        		 // missing row may surface only when the object is first used.
        		 return session.load(ActivityInstance.class,new Long((String)id));
        	}});
            // Commit comes after execute returns, so any failure inside the callback skips the
            // commit and goes to rollback instead.
            HibernateSpringTools.commitTransaction(tus);
            return obj;
        }
        catch (Exception ex)
        {
        	HibernateSpringTools.rollbackTransaction(tus);
            throw new StoreException(ex);
        }
    }

    @Override
    public Object createEntity(Object object, boolean bNewVersion)
            throws StoreException
    {
        // Any argument other than an ActivityInstance, including null, is rejected before any
        // transaction is opened.
        if (object instanceof ActivityInstance)
        {
            return createEntity((ActivityInstance) object);
        }
        else
            throw new StoreException("建立活动实例参数错误.");
    }

    public Object createEntity(final ActivityInstance ai) throws StoreException
    {
        TransactionStatus tus = null;

        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            tus = HibernateSpringTools.createTransaction();
        }
        try
        {
            logger.debug("save ActivityInstance start.......");
            Object obj=HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
                {
                   public Object doInHibernate(Session session) throws HibernateException
                   {
                       try
                       {
                           // saveOrUpdate inserts a transient instance and updates a persistent or
                           // detached one, so the same method serves first saves and re-saves.
                           session.saveOrUpdate(ai);
                           // Flushing inside the callback makes the SQL run here, so constraint
                           // errors are raised within this try and cause a rollback instead of
                           // surfacing later.
                           session.flush();
                           logger.debug("save ActivityInstance OK.");
                           // The caller's own instance is returned. After a save it carries
                           // whatever id Hibernate assigned.
                           return ai;
                       } catch (Exception e)
                       {

                           // Only the message is kept. The original exception is not chained into
                           // the HibernateException.
                           throw new HibernateException(e.getMessage());
                       }
                   }
            });
            HibernateSpringTools.commitTransaction(tus);
            return obj;
        }
        catch (Exception e)
        {
        	HibernateSpringTools.rollbackTransaction(tus);
            throw new StoreException(e);
        }
    }

    @Override
    public List findAll() throws StoreException
    {
        logger.debug("查询活动实例开始[]");

        TransactionStatus tus = null;

        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            //开始transaction
            tus = HibernateSpringTools.createTransaction();
        }
        try
        {
            logger.debug("save ActivityInstance start.......");

            // The callback returns null, so rows are copied into this final list, which the
            // anonymous class can capture.
            final List result = new ArrayList();

            HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
                {
                    public Object doInHibernate(Session session) throws HibernateException
                    {
                    	try
                        {
                            // The Criteria has no restrictions, so every ActivityInstance row is
                            // returned. With no rows the method returns an empty list.
                            Criteria criteria = session.createCriteria(ActivityInstance.class);
                            List list = criteria.list();
                            result.addAll(list);
                        	return null;
                        } catch (Exception e)
                        {
                       	 throw new HibernateException(e);
                        }
                    }
                });
            HibernateSpringTools.commitTransaction(tus);
            return result;
        }
        catch (Exception e)
        {
        	HibernateSpringTools.rollbackTransaction(tus);
            throw new StoreException(e);
        }
    }

    @Override
    public List findByFilter(final WMFilter filter) throws StoreException
    {
        // A null filter is rejected before any transaction is opened, so no rollback is needed on
        // this path.
        if (filter == null)
            throw new StoreException("条件不能为空");
        TransactionStatus tus = null;

        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            //开始transaction
           	tus = HibernateSpringTools.createTransaction();
        }
        try
        {
            logger.debug("save ActivityInstance start.......");

            final List result = new ArrayList();
            // filter type 2: the filter string is a complete HQL query
            if (filter.getFilterType() == WMFilter.SQL_TYPE)
            {
                // The filter string is passed unchanged to createQuery, so it must be valid HQL,
                // and its result rows are returned whatever their type.
                HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
                    {
                         public Object doInHibernate(Session session) throws HibernateException
                         {
                        	 try
                             {
	                        	 List list = session.createQuery(filter.getFilterString()).list();
	                             result.addAll(list);
                             	return null;
                             } catch (Exception e)
                             {
                            	 throw new HibernateException(e);
                             }
                        }
                    });
            }
            // When the filter type is not SQL_TYPE, nothing is queried, the transaction is
            // committed and an empty list is returned.
            HibernateSpringTools.commitTransaction(tus);
            return result;
        }
        catch (Exception e)
        {
        	HibernateSpringTools.rollbackTransaction(tus);
            throw new StoreException(e);
        }
    }

    public List findChildProcessInstances(final String activityinstanceid) throws StoreException
    {
        if (logger.isDebugEnabled())
            logger.debug("findChildProcessInstances[" + activityinstanceid + "]");
        final List result = new ArrayList();
        TransactionStatus tus = null;

        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            //开始transaction
            tus = HibernateSpringTools.createTransaction();
        }

        try
        {
            logger.debug("save ActivityInstance start.......");
            HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
                {
                    public Object doInHibernate(Session session) throws HibernateException
                    {
                        // The query selects ProcessInstance rows whose parentActivityInstance id
                        // matches. parseLong runs here, outside the inner try, so a non-numeric id
                        // such as "abc" throws NumberFormatException straight out of the callback,
                        // and the outer catch still rolls back and wraps it.
                        List list = session.createQuery("from ProcessInstance as p where p.parentActivityInstance.id = :id"
                        ).setLong("id", Long.parseLong(activityinstanceid)).list();
                        try
                        {
                            // The null check only decides whether the child count or the not-found
                            // message is logged. Either way the method returns a list, empty when
                            // nothing matched.
                            if (list != null)
                            {
                                logger.debug(activityinstanceid + "子流程大小:" + list.size());
                                result.addAll(list);
                            } else
                                logger.debug("没找到活动实例.");
                            return null;
                        }
                        catch (Exception ex)
                        {
                            throw new HibernateException(ex);
                        }
                    }
                });
            HibernateSpringTools.commitTransaction(tus);
            return result;
        }
        catch (Exception ex)
        {
        	HibernateSpringTools.rollbackTransaction(tus);
            throw new StoreException(ex);
        }
    }

    public List findWorkItems(final String activityinstanceid)
            throws StoreException
    {
        TransactionStatus tus = null;

        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            //开始transaction
            tus = HibernateSpringTools.createTransaction();
        }

        try
        {
            logger.debug("save ActivityInstance start.......");
            // The id is bound as a String to the positional parameter, so the activityInstanceId
            // property of WorkItem must be mapped to a String-compatible type. The returned list
            // is the template's own result, not a copy.
            List result = HibernateSpringTools.getHibernateTemplate().find("from WorkItem t where t.activityInstanceId=?", activityinstanceid);
            HibernateSpringTools.commitTransaction(tus);
            return result;
        }
        catch (Exception ex)
        {
        	HibernateSpringTools.rollbackTransaction(tus);
            throw new StoreException(ex);
        }
    }

    public List findByProcessInstanceId(String id) throws StoreException
    {
        logger.debug("查询开始[" + id + "]");
        // This method opens no transaction itself. Any transaction handling is left to
        // ProcessInstanceStoreImpl.getActivityInstances.
        final List result = new ArrayList();
        // The cast assumes StoreFactory returns ProcessInstanceStoreImpl. Any other store type
        // throws ClassCastException, which is not wrapped in StoreException.
        ProcessInstanceStoreImpl pp = (ProcessInstanceStoreImpl) StoreFactory.getProcessInstance();
        Collection c = pp.getActivityInstances(id);
        // The collection is copied into a new ArrayList, so the caller gets a List that is
        // separate from the returned collection. ArrayList.addAll throws NullPointerException if
        // that collection is null.
        result.addAll(c);
        return result;
    }

    public List findByProcessDefinitionId(final String processDefinitionId) throws StoreException
    {
        logger.debug("查询开始[" + processDefinitionId + "]");
        final List result = new ArrayList();
        TransactionStatus tus = null;

        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            //开始transaction
            tus = HibernateSpringTools.createTransaction();
        }
        try
        {
        	logger.debug("save ActivityInstance start.......");
        	HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
                    {
                        public Object doInHibernate(Session session) throws HibernateException
                        {
                        	try
                            {
	                            // processDefinitionId is bound as a String, not converted to a
	                            // number as the activity instance ids are.
	                            List list = session.createQuery("from ActivityInstance as p where p.processDefinitionId = :id"
	                                    ).setString("id", processDefinitionId).list();
	                            result.addAll(list);
                            	return null;
                            } catch (Exception ex)
                            {
                            	 throw new HibernateException(ex);
                            }
                        }
                    });
            HibernateSpringTools.commitTransaction(tus);
            return result;
        }
        catch (Exception ex)
        {
        	HibernateSpringTools.rollbackTransaction(tus);
            throw new StoreException(ex);
        }
    }

    public List findByProcessActivityDefinitionId(final String processDefinitionId,final String activityDefinitionId) throws StoreException
    {
        logger.debug("查询开始[" + processDefinitionId + "]");
        final List result = new ArrayList();
        TransactionStatus tus = null;

        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            //开始transaction
            tus = HibernateSpringTools.createTransaction();
        }
        try
        {
        	HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
            {
                public Object doInHibernate(Session session) throws HibernateException
                {
                	// This query names ActivityInstanceEntity, not ActivityInstance, so it
                	// resolves only if an entity by that name is mapped.
                	String hql =
                        "from ActivityInstanceEntity as p where p.processDefinitionId = :pid and p.activityDefinitionId=:aid";
                    // With no inner try, a HibernateException from this query goes straight to the
                    // outer catch, which rolls back and wraps it.
                    List list = session.createQuery(hql).setString("pid", processDefinitionId).setString("aid", activityDefinitionId).list();
                    result.addAll(list);
                	return null;
                }
            });
            HibernateSpringTools.commitTransaction(tus);
            return result;
        }
        catch (Exception ex)
        {
        	HibernateSpringTools.rollbackTransaction(tus);
            throw new StoreException(ex);
        }
    }

    @Override
    public void updateEntity(Object newObject) throws StoreException
    {
        // Null or any non-ActivityInstance argument is rejected before a transaction is opened.
        if (newObject instanceof ActivityInstance)
        {
            updateEntity((ActivityInstance) newObject);
        }
        else
            throw new StoreException("建立流程实例参数错误.");
    }

    public void updateEntity(final ActivityInstance newObject) throws StoreException
    {
    	TransactionStatus tus = null;

        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            //开始transaction
            tus = HibernateSpringTools.createTransaction();
        }
        try
        {
            HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
                    {
                        public Object doInHibernate(Session session) throws HibernateException
                        {
                       	 		// saveOrUpdate also inserts an instance that was never saved, and
                       	 		// the flush makes the SQL run within this transaction so that
                       	 		// failures trigger the rollback.
                       	 		session.saveOrUpdate(newObject);
                       	 		session.flush();
                                logger.debug("update ActivityInstance OK.");
                        	 return null;
                        }
                    });
            HibernateSpringTools.commitTransaction(tus);
        }
        catch (Exception e)
        {
        	HibernateSpringTools.rollbackTransaction(tus);
            throw new StoreException(e);
        }
    }

    public void removeEntity(Object object) throws StoreException
    {
        // Only String ids are accepted. A Long id or an entity object is rejected, not converted.
        if (object instanceof String)
            removeEntity((String) object);
        else
            throw new StoreException("删除流程实例参数错误.");
    }

    @Override
    public void removeEntity(final String id) throws StoreException
    {
        logger.debug("删除流程实例[" + id + "]");

        TransactionStatus tus = null;

        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            //开始transaction
            tus = HibernateSpringTools.createTransaction();
        }
        try
        {
            HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
                    {
                        public Object doInHibernate(Session session) throws HibernateException
                        {
                       	 // Long.valueOf requires a numeric id string. A value such as "7" loads
                       	 // entity 7, while a non-numeric value throws NumberFormatException, which
                       	 // becomes StoreException after rollback.
                       	 ActivityInstance activityInstance=(ActivityInstance)session.load(ActivityInstance.class,Long.valueOf(id));
                            // The row is loaded first because Session.delete takes an entity
                            // object, not an id. If no row has that id, the failure occurs during
                            // load or delete and is wrapped the same way.
                            session.delete(activityInstance);
                            // Flushing issues the DELETE before the commit, so errors such as
                            // foreign-key violations from dependent rows surface inside the try.
                            session.flush();
                       	 return null;
                        }
                    });
            HibernateSpringTools.commitTransaction(tus);
        }
        catch (Exception ex)
        {
        	HibernateSpringTools.rollbackTransaction(tus);
            throw new StoreException(ex);
        }
    }

    public Object addChildProcessInstance(Object object) throws StoreException
    {
        // Null or anything that is not a ProcessInstance is rejected with StoreException.
        if (object instanceof ProcessInstance)
            return addChildProcessInstance((ProcessInstance) object);
        else
            throw new StoreException("增加子流程参数错误.");
    }

    public Object addChildProcessInstance(ProcessInstance object) throws StoreException
    {
        // This delegates to the process instance store with bNewVersion false. This store opens no
        // transaction here and sets nothing on the child, so any link to the parent activity
        // instance must already be on the object.
        return StoreFactory.getProcessInstance().createEntity(object, false);

    }

}
