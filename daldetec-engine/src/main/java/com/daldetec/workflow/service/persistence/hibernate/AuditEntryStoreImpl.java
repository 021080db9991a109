package com.daldetec.workflow.service.persistence.hibernate;

import com.daldetec.engine.exception.StoreException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.wfmc.wapi.WMFilter;

/**
 * 审计数据对象的实现.
 */
public class AuditEntryStoreImpl extends StoreImpl
{

    /**
     * 系统log4j logger.
     */
    private static Logger logger = Logger.getLogger(AuditEntryStoreImpl.class);

    /**
     * 按照条件查询审计信息.
     * 
     * @param filter
     *            查询条件 the filter to be used.
     * @return List of all find AuditEntryEntity .
     * @exception StoreException
     */
    public List findByFilter(WMFilter filter) throws StoreException
    {
        // The caller always gets a new, mutable list that is never null.
        List result = new ArrayList();
        // A null filter means no restriction, so every audit entry is returned.
        if (filter == null)
        {
            result = findAll();
        }
        return result;
    }

    /**
     * 查询所有审计信息.
     * 
     * @return List of all find AuditEntryEntity .
     * @exception StoreException
     */
    public List findAll() throws StoreException
    {
        final List result = new ArrayList();
        try
        {
            // This is an HQL query on the mapped entity name, not on a table name.
            List list = HibernateSpringTools.getHibernateTemplate().find("from AuditEntryEntity");
            result.addAll(list);
        }
        catch (Exception ex)
        {
            // Any failure in the query or the copy reaches callers only as StoreException.
            throw new StoreException(ex);
        }
        return result;
    }
}
