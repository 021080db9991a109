/*
 * Persists and queries WorkFlowTimer entities through Hibernate. Each operation opens its own
 * transaction only when no Spring transaction synchronization is active, does its work in a
 * HibernateCallback and commits. On any exception it rolls back and rethrows a StoreException. The
 * Object-typed createEntity and updateEntity check the argument type and delegate to the
 * WorkFlowTimer overloads. getEntity and removeEntity take the id as text and convert it to a Long
 * key.
 */
package com.daldetec.workflow.service.persistence.hibernate;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.workflow.model.WorkFlowTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.wfmc.wapi.WMFilter;

public class TimerStoreImpl extends StoreImpl {
  private static Logger logger = Logger.getLogger(TimerStoreImpl.class);

  /**
   * Non-timer arguments, null included, are rejected before any transaction starts.
   */
  public Object createEntity(Object object, boolean bNewVersion) throws StoreException {
    if(object instanceof WorkFlowTimer)
      return createEntity((WorkFlowTimer) object);
      else throw new StoreException("建立定时器参数错误.");
  }
  
  /**
   * Returns the timer that was passed in once it has been saved and flushed, or throws a
   * StoreException after rollback.
   */
  public WorkFlowTimer createEntity(final WorkFlowTimer timer) throws StoreException {
    WorkFlowTimer result = null;
    TransactionStatus transaction = null;
		if(!TransactionSynchronizationManager.isSynchronizationActive())
		  transaction = HibernateSpringTools.createTransaction();
		try{
          logger.debug("save workItem start.......");
          result =(WorkFlowTimer) HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback (){

            public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
              try {
                
                // Uses session.save rather than saveOrUpdate, so the timer is inserted as a new
                // row; the flush forces the insert inside the try so a failure is rolled back
                // here.
                session.save(timer);
                session.flush();
                logger.debug("save ProcessInstance OK.");
                return timer;
              } catch (Exception e) {
                // Exceptions other than HibernateException cannot be declared by doInHibernate, so
                // they are wrapped and end up as a StoreException in the outer catch.
                throw new HibernateException(e);
              }
            }});
          logger.debug("save workItem OK.");
          HibernateSpringTools.commitTransaction(transaction);
		} catch (Exception e) {
		  HibernateSpringTools.rollbackTransaction(transaction);
      throw new StoreException(e);
    }
		return result;
  }

  public List findAll() throws StoreException {
    logger.debug("查找所有的定时器[]");
    final List result = new ArrayList();
		TransactionStatus transaction = null;
		if(!TransactionSynchronizationManager.isSynchronizationActive()){
       transaction =HibernateSpringTools.createTransaction();
		}
		try{
          HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback (){
            public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
              // Returns every stored timer in one list with no paging; an empty table gives an
              // empty list.
              List list = session.createQuery("from WorkFlowTimer").list();
              result.addAll(list);
              return null;
            }}); 
          HibernateSpringTools.commitTransaction(transaction);
          return result;
       }catch(Exception ex){
       HibernateSpringTools.rollbackTransaction(transaction);
       throw new StoreException(ex);
       }
  }

  /**
   * A null filter is rejected before any transaction is opened.
   */
  public List findByFilter(final WMFilter filter) throws StoreException {
    List result = new ArrayList();
    if (filter == null)
      throw new StoreException("条件不能为空");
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
                // The filter string is run unchanged as HQL, so it must name mapped entities such
                // as WorkFlowTimer; a bad query rolls back and becomes a StoreException.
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

  public void updateEntity(Object newObject) throws StoreException {
    if(newObject instanceof WorkFlowTimer)
      updateEntity((WorkFlowTimer) newObject);
    else
      throw new StoreException("更新定时器参数错误.");
  }
  
  public void updateEntity(final WorkFlowTimer newObject) throws StoreException {
    TransactionStatus transaction = null;
		if(!TransactionSynchronizationManager.isSynchronizationActive())
		  transaction = HibernateSpringTools.createTransaction();
		try{
		   HibernateSpringTools.getHibernateTemplate().execute(
        new HibernateCallback() {
          public Object doInHibernate(org.hibernate.Session session)
              throws HibernateException {
            logger.debug("update timer start.......");
            // merge copies the given timer's state onto the session's persistent instance, loading
            // that instance if needed, and leaves the argument itself unattached to the session;
            // the returned managed copy is discarded.
            session.merge(newObject);
               session.flush();
            return null;
          }
        });
       HibernateSpringTools.commitTransaction(transaction);
		   logger.debug("update timer OK.");
		}catch(Exception e){
		  HibernateSpringTools.rollbackTransaction(transaction);
		  throw new StoreException(e);
		}
  }

  public Object getEntity(Object id, boolean bNewVersion) throws StoreException {
    logger.debug("获取定时器开始["+id+"]");
    TransactionStatus transaction = null;
		if(!TransactionSynchronizationManager.isSynchronizationActive())
		  transaction = HibernateSpringTools.createTransaction();
		try{
          Object obj =HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback (){
              public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
                // Uses a query rather than load, so an id with no row gives null instead of an
                // exception.
                Query query = session.createQuery("from WorkFlowTimer as p where p.id = :id");
                // The id must be a String holding a number, such as "42"; any other type fails the
                // cast and non-numeric text fails Long.parseLong, both ending in a StoreException
                // after rollback.
                query.setLong("id", Long.parseLong((String)id));
                List list=query.list();
                WorkFlowTimer timer = null;
                // If the query returns rows, only the first one is taken.
                if(list.size()>0){
                  timer = (WorkFlowTimer)list.get(0);
                }
                return timer;
              }});
          HibernateSpringTools.commitTransaction(transaction);
          return obj;
       }catch(Exception ex){
       HibernateSpringTools.rollbackTransaction(transaction);
       throw new StoreException(ex);
       }
  }
  
  public void removeEntity(final String id) throws StoreException {
    logger.debug("删除定时器["+id+"]");
    TransactionStatus transaction = null;
		if(!TransactionSynchronizationManager.isSynchronizationActive())
		  transaction = HibernateSpringTools.createTransaction();
		try{
      HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback(){
                public Object doInHibernate(org.hibernate.Session session) throws HibernateException {
                  // Looks up the timer by numeric key and deletes it, flushing so the SQL runs
                  // before the commit; a non-numeric id fails in Long.valueOf and ends in a
                  // StoreException.
                  WorkFlowTimer timer =(WorkFlowTimer) session.load(WorkFlowTimer.class,Long.valueOf(id));
                  if(timer!=null){
                    session.delete(timer);
                    session.flush();
                  }
                  return null;
                }
       });
			HibernateSpringTools.commitTransaction(transaction);
		}catch(Exception ex){
		  HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}
  }
}
