/*
 * Keeps the HibernateTemplate, the PlatformTransactionManager and an Oracle flag in static fields
 * that are set through instance setters, so one configured instance fills the state that every
 * store reads through the static methods. createTransaction, commitTransaction and
 * rollbackTransaction are used as a group around each store call. A null status, returned when no
 * manager is set or passed by a store that joined an outer transaction, makes commit and rollback
 * return without calling the manager.
 */
package com.daldetec.workflow.service.persistence.hibernate;

import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.transaction.InvalidIsolationLevelException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class HibernateSpringTools
{

    private static boolean oracleDB = false;

    protected HibernateSpringTools()
    {
    }

    public static boolean isOracle()
    {
        return oracleDB;
    }

    public static HibernateTemplate getHibernateTemplate()
    {
        return hibernateTemplate;
    }

    /**
     * Instance setters write static fields, so whichever instance is configured last sets the
     * values every caller sees.
     */
    public void setOracleDB(boolean oracle)
    {
        oracleDB = oracle;
    }

    public void setHibernateTemplate(HibernateTemplate hibernateTemplate)
    {
        HibernateSpringTools.hibernateTemplate = hibernateTemplate;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager)
    {
        HibernateSpringTools.transactionManager = transactionManager;
    }

    /**
     * 创建一个新事务.
     * 
     * @return TransactionStatus 事务的状态参数.
     */
    public static TransactionStatus createTransaction()
    {
        if (transactionManager != null)
        {
            try
            {
                // Requests a transaction that suspends any current one, with read-committed
                // isolation.
                DefaultTransactionDefinition def = new DefaultTransactionDefinition(
                        TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                def.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
                return transactionManager.getTransaction(def);
            }
            catch (InvalidIsolationLevelException e)
            {
                // When the isolation level is rejected, it retries with the same propagation and
                // the manager's default isolation.
                DefaultTransactionDefinition def = new DefaultTransactionDefinition(
                        TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                return transactionManager.getTransaction(def);
            }
        }
        // 返回null，便于在事务控制开关时判断.
        return null;
    }

    /**
     * 对当前的事务执行提交.
     * 
     * @param status
     *            当前事务的状态TransactionStatus
     * @return boolean
     */
    public static boolean commitTransaction(TransactionStatus status)
    {
        // A null status means this caller opened no transaction, so there is nothing to commit;
        // true is returned on every path.
        if (status == null)
        {
            return true;
        }
        if (transactionManager != null)
        {
            transactionManager.commit(status);
        }
        return true;
    }

    /**
     * 对当前的事务进行回滚.
     * 
     * @param status
     *            当前事务的状态TransactionStatus
     * @return boolean
     */
    public static boolean rollbackTransaction(TransactionStatus status)
    {
        // As with commit, a null status means nothing to roll back.
        if (status == null)
        {
            return true;
        }
        if (transactionManager != null)
        {
            transactionManager.rollback(status);
        }
        return true;
    }

    /**
     * Null until setHibernateTemplate runs, and getHibernateTemplate returns it unchanged.
     */
    private static HibernateTemplate hibernateTemplate;

    /**
     * While null, createTransaction returns null and commit and rollback do nothing.
     */
    private static PlatformTransactionManager transactionManager;

}
