/*
 * Stores and reads workflow attribute instances through Hibernate, identified by owner id, owner
 * type and attribute name. Each public operation follows the same pattern. If no Spring
 * transaction synchronization is active on the thread, it opens a new transaction through
 * HibernateSpringTools. It then runs its work in a HibernateCallback on the shared
 * HibernateTemplate, and either commits, or on any exception rolls back and rethrows as
 * StoreException. When synchronization is already active the transaction handle stays null, so
 * commit and rollback do nothing and the surrounding transaction decides the outcome. Updates and
 * deletes also adjust the attribute collection of the ProcessInstance loaded by the owner id, when
 * that load succeeds.
 */
package com.daldetec.workflow.service.persistence.hibernate;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.engine.repository.metadata.RepositoryException;
import com.daldetec.workflow.model.AttributeInstance;
import com.daldetec.workflow.model.AttributeinstancePK;
import com.daldetec.workflow.model.ProcessInstance;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.wfmc.wapi.WMFilter;

/**
 * 属性实例数据对象实现.
 *
 */
public class AttributeInstanceStoreImpl extends StoreImpl
{

    /**
     * 默认的log4j logger.
     */
    private static Logger logger = Logger.getLogger(AttributeInstanceStoreImpl.class);

    /**
     * 查找属性实例.
     * 
     * @param id
     *            id as a AttributeinstancePK.
     * @param bNewVersion
     *            not used.
     * @return AttributeInstance.
     * @exception StoreException
     */
    public Object getEntity(final Object id, boolean bNewVersion) throws StoreException
    {
        // Only an AttributeinstancePK is accepted; any other type, and null as well, fails the
        // instanceof test and raises StoreException instead of a ClassCastException.
        if (id instanceof AttributeinstancePK)
        {
            return getEntity((AttributeinstancePK) id);
        }
        else
        {
            throw new StoreException("查找属性实例参数错误.");
        }
    }

    /**
     * 查找属性实例.
     * 
     * @param id
     *            id as a AttributeinstancePK.
     * @return AttributeInstance.
     * @exception StoreException
     */
    public Object getEntity(final AttributeinstancePK id) throws StoreException
    {
        logger.debug("查询属性开始[" + id + "]");
        TransactionStatus transaction = null;
        // A new transaction is opened only when the caller has no synchronized transaction in
        // progress; otherwise transaction stays null and the later commit and rollback calls
        // return without acting, leaving the outer transaction in charge.
        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            transaction = HibernateSpringTools.createTransaction();
        }
        try
        {
            Object obj = HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
            {
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException
                {
                    AttributeInstance result = null;
                    // Matches all three parts of the composite key; only the first row is
                    // returned, and when nothing matches the callback yields null, so callers get
                    // a null result rather than an exception for a missing attribute.
                    org.hibernate.Query query = session
                            .createQuery("from AttributeInstance as p where p.ownerId = :id and p.name=:name and p.ownerType=:ownerType");
                    // The key's fields are read directly; ownerid is bound as a long and ownertype
                    // as an int, so the key must be fully filled before this call.
                    query.setLong("id", id.ownerid);
                    query.setInteger("ownerType", id.ownertype);
                    query.setString("name", id.name);
                    List list = query.list();
                    if (list.size() > 0)
                    {
                        result = (AttributeInstance) list.get(0);
                    }
                    return result;
                }
            });

            HibernateSpringTools.commitTransaction(transaction);
            return obj;
        }
        catch (Exception ex)
        {
            // Any exception from the query or the commit leads to a rollback of the transaction
            // opened here (none if one was joined) and is rethrown wrapped in StoreException.
            HibernateSpringTools.rollbackTransaction(transaction);
            throw new StoreException(ex);
        }
    }

    /**
     * 创建属性实例.
     * 
     * @param object
     *            the attribute instance to be created.
     * @param bNewVersion
     *            not used.
     * @exception StoreException
     */
    public Object createEntity(Object object, boolean bNewVersion) throws StoreException
    {
        // Same type check as the lookup overload; a non-AttributeInstance argument, or null, is
        // rejected before any transaction is opened.
        if (object instanceof AttributeInstance)
        {
            return createEntity((AttributeInstance) object);
        }
        else
        {
            throw new StoreException("建立属性实例参数错误.");
        }
    }

    /**
     * 创建属性实例.
     * 
     * @param attributeInstance
     *            属性实例.
     * @return AttributeInstance属性实例..
     * @exception StoreException
     */
    public AttributeInstance createEntity(final AttributeInstance attributeInstance)
            throws StoreException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("createEntity(" + attributeInstance + ")");
        }

        TransactionStatus transaction = null;
        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            // Opened only when no synchronized transaction exists, so a create inside a caller's
            // transaction is committed or rolled back together with that transaction.
            transaction = HibernateSpringTools.createTransaction();
        }
        try
        {
            logger.debug("AttributeInstance data convert.......");
            AttributeInstance instance = (AttributeInstance) HibernateSpringTools
                    .getHibernateTemplate().execute(new HibernateCallback()
                    {
                        public Object doInHibernate(org.hibernate.Session session)
                                throws HibernateException
                        {
                            try
                            {
                                logger.debug("save AttributeInstance start.......");
                                // saveOrUpdate inserts when the entity has no identifier yet and
                                // updates when it has one, so passing an already stored instance
                                // updates it; flush sends the SQL now so database errors arise
                                // inside this try and trigger the rollback below.
                                session.saveOrUpdate(attributeInstance);
                                session.flush();
                                logger.debug("save AttributeInstance OK.");
                                // The same object that was passed in is returned, now associated
                                // with the session and carrying any generated identifier.
                                return attributeInstance;
                            }
                            catch (Exception ex)
                            {
                                // Wrapping in HibernateException fits the callback's declared
                                // throws clause; the outer catch turns it into StoreException
                                // after rolling back.
                                throw new HibernateException(ex);
                            }
                        }
                    });
            HibernateSpringTools.commitTransaction(transaction);
            return instance;
        }
        catch (Exception ex)
        {
            HibernateSpringTools.rollbackTransaction(transaction);
            throw new StoreException(ex);
        }
    }

    /**
     * 查询所有属性实例.
     * 
     * @return List of all AttributeInstance.
     * @exception StoreException
     */
    public List findAll() throws StoreException
    {
        logger.debug("查询开始[]");

        // Declared final so the anonymous callback can fill it; the callback itself returns null,
        // so the rows reach the caller only through this list.
        final List result = new ArrayList();
        TransactionStatus transaction = null;
        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            transaction = HibernateSpringTools.createTransaction();
        }
        try
        {
            HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
            {
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException
                {
                    // Loads every stored attribute instance with no paging or filter, so the
                    // returned list grows with the whole table.
                    List list = session.createQuery("from AttributeInstance").list();
                    result.addAll(list);
                    return null;
                }
            });
            HibernateSpringTools.commitTransaction(transaction);
            return result;
        }
        catch (Exception ex)
        {
            HibernateSpringTools.rollbackTransaction(transaction);
            throw new StoreException(ex);
        }
    }

    /**
     * 按照条件(filter)，查询属性实例.
     * 
     * @param filter
     *            the filter to be used..
     * @return List of all AttributeInstance..
     * @exception StoreException
     */
    public List findByFilter(WMFilter filter) throws StoreException
    {
        final List result = new ArrayList();
        // A null filter is rejected before any transaction is opened, so nothing needs rolling
        // back.
        if (filter == null)
        {
            throw new StoreException("条件不能为空");
        }
        TransactionStatus transaction = null;
        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            transaction = HibernateSpringTools.createTransaction();
        }
        try
        {
            // 仅处理类型为2的过滤条件, 其过滤串作为HQL执行
            if (filter.getFilterType() == WMFilter.SQL_TYPE)
            {
                HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
                {
                    public Object doInHibernate(org.hibernate.Session session)
                            throws HibernateException
                    {
                        List list = session.createQuery(filter.getFilterString()).list();
                        result.addAll(list);
                        return null;
                    }
                });
            }
            // For any filter type other than SQL_TYPE no query runs, but the commit still happens,
            // so the caller receives an empty list rather than an error.
            HibernateSpringTools.commitTransaction(transaction);
        }
        catch (Exception ex)
        {
            HibernateSpringTools.rollbackTransaction(transaction);
            throw new StoreException(ex);
        }
        return result;
    }

    /**
     * 按照所属id(Owner id)，查询属性实例.
     * 
     * @param ownerId
     *            one or more AttributeInstance's Owner id.
     * @param ownerType
     *            the type of owner,as Activity,Assignment,Process.
     * @return List of all AttributeInstance.
     * @exception StoreException
     */
    public List findByOwnerId(final String ownerId, final int ownerType) throws StoreException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("findByOwnerId[" + ownerId + "," + ownerType + "]");
        }
        final List result = new ArrayList();
        TransactionStatus transaction = null;
        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            transaction = HibernateSpringTools.createTransaction();
        }
        try
        {
            HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
            {
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException
                {
                    org.hibernate.Query query = session
                            .createQuery("from AttributeInstance as p where p.ownerId = :id and p.ownerType=:ownerType");
                    // Long.parseLong throws NumberFormatException for a null or non-numeric
                    // ownerId; that runtime exception propagates out of the callback, is caught
                    // below, and becomes a StoreException after rollback.
                    query.setLong("id", Long.parseLong(ownerId));
                    query.setInteger("ownerType", ownerType);

                    List list = query.list();
                    // Each loaded entity is evicted from the session, so changes the caller later
                    // makes to the returned objects are not flushed back to the database by this
                    // session.
                    for (int i = 0; i < list.size(); i++)
                    {
                        session.evict(list.get(i));
                    }
                    result.addAll(list);

                    return null;
                }
            });

            HibernateSpringTools.commitTransaction(transaction);
        }
        catch (Exception ex)
        {
            HibernateSpringTools.rollbackTransaction(transaction);
            throw new StoreException(ex);
        }
        return result;
    }

    /**
     * 按照流程定义id、所属类型和属性名，查询属性实例.
     * 
     * @param processDefinitionId
     *            the process definition id.
     * @param ownerType
     *            the type of owner,as Activity,Assignment,Process.
     * @param attrName
     *            the attribute name.
     * @return List of all AttributeInstance.
     * @exception StoreException
     */
    public List findByProcessDefinitionId(final String processDefinitionId, final int ownerType,
            final String attrName) throws StoreException
    {
        final List result = new ArrayList();
        TransactionStatus transaction = null;
        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            transaction = HibernateSpringTools.createTransaction();
        }
        try
        {
            HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
            {
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException
                {
                    // Unlike the owner-based lookups, this query does not filter on owner id, so
                    // all matching rows across every owner with the given definition id, owner
                    // type and name are returned.
                    org.hibernate.Query query = session
                            .createQuery("from AttributeInstance as p where p.processDefinitionId = :id and p.ownerType=:ownerType and p.name=:name");
                    query.setString("id", processDefinitionId);
                    query.setInteger("ownerType", ownerType);
                    query.setString("name", attrName);
                    List list = query.list();
                    result.addAll(list);
                    return null;
                }
            });

            // Read-only work, but the commit is still needed to end a transaction opened here.
            HibernateSpringTools.commitTransaction(transaction);
        }
        catch (Exception ex)
        {
            HibernateSpringTools.rollbackTransaction(transaction);
            throw new StoreException(ex);
        }
        return result;
    }

    /**
     * 更新属性实例.
     * 
     * @param newObject
     *            AttributeInstance to be updated.
     * @exception StoreException
     */
    public void updateEntity(Object newObject) throws StoreException
    {
        if (newObject instanceof AttributeInstance)
        {
            // Delegates to the typed overload; a null or other type raises StoreException without
            // touching the database.
            updateEntity((AttributeInstance) newObject);
        }
        else
        {
            throw new StoreException("更新属性实例参数错误.");
        }
    }

    /**
     * 更新属性.
     * 
     * @param attributeInstance
     *            属性把实例更新情况.
     * @exception StoreException
     */
    public void updateEntity(final AttributeInstance attributeInstance) throws StoreException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("更新属性[" + attributeInstance + "]");
        }
        TransactionStatus transaction = null;
        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            // Opened only when no synchronized transaction exists; when one is joined, the
            // ProcessInstance collection change below becomes part of that outer transaction.
            transaction = HibernateSpringTools.createTransaction();
        }
        try
        {
            logger.debug("update AttributeInstance start.......");
            HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
            {
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException
                {
                    // Looks up the stored row by the same composite key used in getEntity; if one
                    // exists it is changed in place, otherwise a fresh AttributeInstance is filled
                    // and saved, so this method also inserts missing attributes.
                    org.hibernate.Query query = session
                            .createQuery("from AttributeInstance as p where p.ownerId = :id and p.name=:name and p.ownerType=:ownerType");
                    query.setLong("id", attributeInstance.getOwnerId());
                    query.setInteger("ownerType", attributeInstance.getOwnerType());
                    query.setString("name", attributeInstance.getName());

                    List list = query.list();
                    try
                    {
                        // With no match, the new instance stays transient, and saveOrUpdate below
                        // inserts it.
                        AttributeInstance p = new AttributeInstance();
                        if (list.size() > 0)
                        {
                            p = (AttributeInstance) list.get(0);
                        }
                        else
                        {
                            logger.debug("属性未查到");
                        }
                        // Key fields, process definition id and typed value are copied from the
                        // argument onto the entity, and only that entity is saved, so the argument
                        // object is not attached to the session.
                        p.setName(attributeInstance.getName());
                        p.setOwnerId(attributeInstance.getOwnerId());
                        p.setOwnerType(attributeInstance.getOwnerType());
                        p.setProcessDefinitionId(attributeInstance.getProcessDefinitionId());
                        p.setValue(attributeInstance.getType(), attributeInstance.getValue());
                        // flush runs the insert or update immediately, so database errors are
                        // raised inside this inner try and wrapped as HibernateException.
                        session.saveOrUpdate(p);
                        session.flush();
                        try
                        {
                            // The owner id is used as a ProcessInstance identifier whatever
                            // ownerType holds; any exception in this block is dropped, so a
                            // missing process does not roll back the attribute save already
                            // flushed.
                            ProcessInstance pi = (ProcessInstance) session.load(
                                    ProcessInstance.class, attributeInstance.getOwnerId());
                            pi.getAttributeInstances().add(p);
                        }
                        catch (Exception e1)
                        {
                        }
                        return null;
                    }
                    catch (Exception e1)
                    {
                        // Failures from the query result handling, the save or the flush are
                        // wrapped so the outer catch rolls back and reports StoreException.
                        throw new HibernateException(e1);
                    }
                }

            });

            logger.debug("update AttributeInstance OK.");
            // Commits only when this method opened the transaction; with a joined transaction the
            // status is null and the call returns at once.
            HibernateSpringTools.commitTransaction(transaction);
        }
        catch (Exception e)
        {
            HibernateSpringTools.rollbackTransaction(transaction);
            throw new StoreException(e);
        }
    }

    /**
     * 删除属性.
     * 
     * @param id
     *            属性标识.
     * @exception StoreException
     */
    public void removeEntity(final AttributeinstancePK id) throws StoreException
    {
        logger.debug("删除属性[" + id + "]");
        TransactionStatus transaction = null;

        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            transaction = HibernateSpringTools.createTransaction();
        }
        try
        {
            HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback()
            {
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException
                {
                    // All rows matching the composite key are deleted, not just the first, so
                    // duplicates under one key are cleared together; when none match, nothing is
                    // deleted and no error is raised.
                    String hql = "from AttributeInstance as p where p.ownerId = :id and p.name=:name and p.ownerType=:ownerType";
                    List list = session.createQuery(hql).setLong("id", id.ownerid)
                            .setInteger("ownerType", id.ownertype).setString("name", id.name)
                            .list();
                    ProcessInstance pi = null;
                    try
                    {
                        // The owner is loaded by owner id for every owner type; if the load
                        // throws, pi stays null and the rows are still deleted without touching
                        // any process collection.
                        pi = (ProcessInstance) session.load(ProcessInstance.class, id.ownerid);
                    }
                    catch (Exception e)
                    {
                    }
                    for (int i = 0; i < list.size(); i++)
                    {
                        // Each row is deleted and, when a process was loaded, also removed from
                        // its attribute collection; a RepositoryException from that removal is
                        // ignored.
                        session.delete(list.get(i));
                        if (pi != null)
                        {
                            try
                            {
                                pi.getAttributeInstances().remove(list.get(i));
                            }
                            catch (RepositoryException e)
                            {
                            }
                        }
                    }
                    // flush executes the deletes before the commit, so a database failure here
                    // rolls the whole removal back.
                    session.flush();
                    return null;
                }
            });

            HibernateSpringTools.commitTransaction(transaction);
        }
        catch (Exception ex)
        {
            HibernateSpringTools.rollbackTransaction(transaction);
            throw new StoreException(ex);
        }
    }

}
