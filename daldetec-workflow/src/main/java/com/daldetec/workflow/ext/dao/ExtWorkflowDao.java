/*
 * Data-access layer over the workflow engine's tables, adding lookups and updates for process
 * definitions, process instances, work items, ActivityInfoForm records, user permissions, workflow
 * relations and delegations. Reads go through dao.viewList with HQL. The definition delete and the
 * current-work-item update use dao.executeSQL with native SQL on wf_ tables. Some bulk updates run
 * through the Hibernate template. Ids arrive as strings and are converted with toLong or toInteger
 * to match the mapped property type. Single-value lookups return the first row, or null when the
 * query yields nothing.
 */
package com.daldetec.workflow.ext.dao;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.DelegationForm;
import com.daldetec.workflow.ext.model.UseroperateForm;
import com.daldetec.workflow.ext.model.WorkflowRelation;
import com.daldetec.workflow.ext.service.ConversionService;
import com.daldetec.workflow.ext.util.DefaultValueObject;
import com.daldetec.workflow.model.ActivityInstance;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkItem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * All queries use the dao handle handed to the WorkflowDao constructor, so this class keeps no
 * state of its own.
 */
public class ExtWorkflowDao extends WorkflowDao {

    
    public ExtWorkflowDao(DbHandleDao dao) {
        super(dao);
    }

    /**
     * Each row of the id/name projection becomes one DefaultValueObject, with the id in its first
     * argument and the name in its second. With no definitions, the list is empty.
     */
    public List getProcessList()
    {
        String hql = "select p.id, p.name from ProcessDefinition p";
        List list = dao.viewList(hql);
        List items = new ArrayList();
        for (int i=0; i<list.size(); i++) 
        {
            Object[] arrs = (Object[])list.get(i);
            DefaultValueObject item = new DefaultValueObject(arrs[0], arrs[1]);
            items.add(item);
        }
        return items;
    }

    /**
     * Removes the definition row first and then the package row, matching both on the same id
     * value. No check is made that either row existed.
     */
    public void removeProcess(String processDefinitionId)
    {
        String hql = "delete from wf_processdefinition p where p.processdefinitionid=?";
        dao.executeSQL(hql, new Object[]{processDefinitionId}, true);
        
        hql = "delete from wf_package p where p.packageid=?";
        dao.executeSQL(hql, new Object[]{processDefinitionId}, true);
    }
    
    /**
     * The id is converted with toLong because WorkItem.id is compared as a Long here; a missing
     * row gives null rather than an exception.
     */
    public WorkItem getWorkItem(String workItemId) {
        String hql = "select w from WorkItem w where w.id = ?";
        
        List list = dao.viewList(hql, new Object[]{toLong(workItemId)});
        if (list == null || list.size() <= 0) {
            return null;
        }
        
        return  (WorkItem)list.get(0);
    }
    
    public ProcessInstance getProcessInstance(String processInstanceId) {
        String hql = "select p from ProcessInstance p where p.id = ?";
    
        List list = dao.viewList(hql, new Object[]{toLong(processInstanceId)});
        if (list == null || list.size() <= 0) {
            return null;
        }
        
        return  (ProcessInstance)list.get(0);        
    }
    
    public Integer getParentProcessInstanceId(String processInstanceId) {
        String hql = "select p.parentProcessInstanceId from ProcessInstance p where p.id = ?";
        
        List list = dao.viewList(hql, new Object[]{toLong(processInstanceId)});
        if (list == null || list.size() <= 0) {
            return null;
        }
        
        return  (Integer)list.get(0);  
    }
    
    /**
     * new Integer(Id) throws NumberFormatException for a non-numeric or null string, before the
     * database is reached.
     */
    public ActivityInstance getActivityInstance(String Id) {
        return (ActivityInstance)dao.load(ActivityInstance.class, new Integer(Id));
    }
    
    public List getProcessActivityInstances (String processInstanceId) {
        String hql = "select a from ActivityInstance a where a.processInstance.id = ?";
        return dao.viewList(hql, new Object[]{toLong(processInstanceId)});
    }

    public String getProcessDefinitionName(String processDefinitionId) {
        String hql = "select pd.name from ProcessDefinition pd where pd.id=?";
        
        List list = dao.viewList(hql, new Object[]{processDefinitionId});
        if (list == null || list.size() <= 0) {
            return null;
        }
        
        return (String)list.get(0);
    }
    
    /**
     * UseroperateForm.workItemId is bound as an Integer, unlike the Long ids used for WorkItem and
     * ProcessInstance.
     */
    public List getUserOperateForms(String workItemId){
        String hql = "select u from UseroperateForm u where u.workItemId = ?";
        return dao.viewList(hql, new Object[]{toInteger(workItemId)});
    }

    /**
     * Returns ids of read-permission records (POPEDOM_READ) for one person. It covers work items
     * of this instance and also work items of any process that a WorkflowRelation lists as paused
     * by this instance. So a person sees reads from both the active process and the processes it
     * suspended.
     */
    public List getUserOperateForms(String logName, String processInstanceId){
        String hql = new StringBuilder(
            "select u.id from UseroperateForm u where (u.workItemId in (select a.id from ActivityInfoForm a where a.processInstanceId = ?")
                .append(")")
                .append("  or u.workItemId in (select a.id from ActivityInfoForm a where a.processInstanceId in (select wr.pauseProcessId from WorkflowRelation wr where wr.activeProcessId =?")
                .append(")))")
                .append(" and u.popedom=").append(UseroperateForm.POPEDOM_READ)
                .append(" and u.personID = ?")
                .toString();
        // The same instance id is bound twice, once for each subquery, followed by the person, in
        // placeholder order.
        return dao.viewList(hql, new Object[]{toInteger(processInstanceId), toInteger(processInstanceId), logName});
    }
    
    /**
     * Returns this instance's activity records in ascending id order, that is, creation order if
     * ids grow. The instance id is bound as the raw string.
     */
    public List getProcessActivityList(String processInstanceId){
        String hql = new StringBuilder("select a from ActivityInfoForm a where a.id in (select w.id from WorkItem w where w.processInstanceId=?")
                .append(" ) order by a.id")
                .toString();
        return dao.viewList(hql, new Object[]{processInstanceId});
    }
    
    /**
     * The superclass update runs first and its result is ignored. The outcome depends only on the
     * native update of wf_processinstance. An exception is printed and reported as false instead
     * of propagating.
     */
    public boolean setProcessCurrentActivity(String processInstanceId, String currentWorkitemId){
        super.setProcessCurrentActivity(processInstanceId, currentWorkitemId);
        String sql = new StringBuilder("update wf_processinstance pi set pi.currentworkitemid=?")
                                    .append(" where pi.processinstanceid=?")
                                    .toString();
        try{
            Object rs=dao.executeSQL(sql, new Object[]{currentWorkitemId, toLong(processInstanceId)}, true);
            if(rs==null){
                return false;
            }else{
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }    
    
    /**
     * If several records match, the highest id is returned first.
     */
    public ActivityInfoForm getProcessCurrentActivity(String processInstanceId){
        String hql = new StringBuilder("select af from ActivityInfoForm af where af.id in (select pi.currentWorkitemId from ProcessInstance pi where pi.id=?")
                                                            .append(") order by af.id desc")
                                                            .toString();
        List list = dao.viewList(hql, new Object[]{toLong(processInstanceId)});
        if(list!=null && list.size()>0)
            return (ActivityInfoForm)list.get(0);
        else
            return null;
    }

    /**
     * Finds an open relation (state 0) in which this instance and work item appear on either the
     * paused side or the active side. Only the first match is returned, so callers cannot tell
     * which side matched.
     */
    public WorkflowRelation getRelationProcessCurrentActivity(String processInstanceId, String workItemId){
        String hql = new StringBuilder("select r from WorkflowRelation r where (r.pauseProcessId = ?")
                .append(" and r.pauseWorkItemId = ?").append(" and r.state = 0 ) or ")
                .append("(r.activeProcessId = ?").append(" and r.activeWorkItemId = ?").append(" and r.state = 0 ) ")
                .toString();
        List list = dao.viewList(hql, new Object[]{toInteger(processInstanceId), toInteger(workItemId), toInteger(processInstanceId), toInteger(workItemId)});
        if(list!=null && list.size()>0)
            return (WorkflowRelation)list.get(0);
        else
            return null;
    }
    	
    /**
     * Children are activities whose parentActivityId equals the given id, so the id must be an
     * ActivityInfoForm id.
     */
    public List getNextActivityList(String workItemId)
    {
        String hql = "select a from ActivityInfoForm a where a.parentActivityId =?";
        return dao.viewList(hql, new Object[]{toInteger(workItemId)});
    }

    public Timestamp getProcessInstanceFinishedTime(String processInstanceId)
    {
        String hql = "select p.completedDate from ProcessInstance p where p.id=?";
        List list = dao.viewList(hql, new Object[]{toLong(processInstanceId)});
        if(list!=null && list.size()>0)
            return (Timestamp)list.get(0);
        else
            return null;
    }

    /**
     * Always returns a two-element array. Index 0 holds the activity definition id and index 1 the
     * name. Both stay null when no work item matches.
     */
    public String[] getActivityDefinitionIdAndName(String workItemId)
    {
        String hsql = "select w.activityDefinitionId, w.name from WorkItem w where w.id=?";
        List list = dao.viewList(hsql, new Object[]{toLong(workItemId)});
        String[] strs = new String[2];
        if(list!=null && list.size()>0){
            Object[] objects = (Object[])list.get(0);
            strs[0]= objects[0].toString();
            strs[1]= objects[1].toString();
        }
        return strs;
    }
    
    /**
     * The first activity is the one with no parent. If several exist, the database's row order
     * decides which is returned.
     */
    public String getFirstActivityId(String processInstanceId)
    {
        String hsql = new StringBuilder("select af.id from ActivityInfoForm af where af.processInstanceId=?")
                .append(" and af.parentActivityId is null")
                .toString();
        List list = dao.viewList(hsql, new Object[]{toInteger(processInstanceId)});
        
        if(list!=null && list.size()>0)
            return list.get(0).toString();
        else
            return null;
    }

    /**
     * Looks up the instance of the given work item, then returns the lowest activity id in that
     * instance. For example, items 10, 11 and 12 in one instance queried with "12" give "10".
     */
    public String getFirstWorkItemId(String workItemId) {
        String hsql = new StringBuilder("select a.id from ActivityInfoForm a where a.processInstanceId=(select a1.processInstanceId from ActivityInfoForm a1 where a1.id=?")
                                                        .append(") order by a.id")
                                                        .toString();
        List list = dao.viewList(hsql, new Object[]{toInteger(workItemId)});
        
        if(list!=null && list.size()>0)
            return list.get(0).toString();
        else
            return null;
    }

    /**
     * When an activity name occurs more than once in an instance, the descending order makes the
     * most recent (highest id) occurrence win.
     */
    public String getWorkItemId(String processInstanceId, String activityName) {
        String hsql = new StringBuilder("select af.id from ActivityInfoForm af where af.processInstanceId =?")
                                                        .append(" and  af.activityName=?")
                                                        .append(" order by af.id desc")
                                                        .toString();
        List list = dao.viewList(hsql, new Object[]{toInteger(processInstanceId), activityName});
        if(list!=null && list.size()>0)
            return list.get(0).toString();
        else
            return null;
    }

    /**
     * State is spliced into the HQL text, and failures are rethrown as RuntimeException. The
     * completed-count update below prints them and continues instead.
     */
    public void updateActivityState(String workItemId, Integer state)
    {
        String sql = new StringBuilder("update ActivityInfoForm a set a.activityState=")
                                                        .append(state.toString())
                                                        .append(" where a.id=?")
                                                        .toString();
        try
        {
            dao.getHibernateTemplate().bulkUpdate(sql, toInteger(workItemId));
        }catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void updateActivityCompletedPersonNumber(String workItemId,Integer count) {
        String sql = new StringBuilder("update ActivityInfoForm a set a.completedPersonNum=")
                .append(count.toString())
                .append(" where a.id=?")
                .toString();
        try
        {
            dao.getHibernateTemplate().bulkUpdate(sql, toInteger(workItemId));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Changes the permission level of one person on one work item. The new level is concatenated
     * into the statement, while the work item and person are bound.
     */
    public void updateUserOperation(Integer domState, String workItemId, String personId) {
        String hql = new StringBuilder("update UseroperateForm u set u.popedom =")
                .append(domState).append(" where u.workItemId = ?")
                .append(" and personID = ?")
                .toString();
        try{
            dao.getHibernateTemplate().bulkUpdate(hql, new Object[]{toInteger(workItemId), personId});
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Marks the activity completed only when participantCount equals completedPersonNum. Calling
     * it before the last participant finishes therefore updates nothing, and later calls complete
     * it. A non-numeric id throws NumberFormatException inside the callback.
     */
    public void updateActivity(final String currentWorkItemID, final String ownerId, final Date completeDate)
    {
        //更新ActivityInfoForm结束时间、状态
        dao.getHibernateTemplate().execute(new HibernateCallback(){
            public Object doInHibernate(Session session) throws HibernateException {
                String hqlUpdate = "update ActivityInfoForm a set a.completedDate = :CompletedDate, a.activityState = :activityState where a.id = :workitemid and a.participantCount = a.completedPersonNum ";
                session.createQuery( hqlUpdate )
                .setTimestamp("CompletedDate", completeDate)
                .setInteger("activityState", ActivityInfoForm.STATE_COMPLETED)
                .setInteger("workitemid", Integer.parseInt(currentWorkItemID) )
                    .executeUpdate();
                // Flushes the session so the bulk update is pushed to the database before the
                // callback returns.
                session.flush();
                return null;
            }
        });
    }

	/**
	 * The field argument is concatenated as a property name, for example "activeProcessId" gives
	 * "wfr.activeProcessId=?". Relations with state 0 or null count as open, and results come
	 * newest first.
	 */
	public List getWorkflowRelationList(String field, String id) {
        String hql = new StringBuilder("select wfr from WorkflowRelation wfr where (wfr.state=0 or wfr.state is null ) and wfr.").append(field).append("=?").append(" order by wfr.Id desc").toString();
        return dao.viewList(hql, new Object[]{toInteger(id)});
	}

	public List getRunningDelegation()
    {
        String hql = new StringBuilder("select d from DelegationForm d where d.state=")
                                .append(DelegationForm.DELEGATION_STATE_RUNNING)
                                .toString();
        return dao.viewList(hql);
    }

    /**
     * The delegation must cover the creation day inclusively at both ends. Dates are compared as
     * yyyy-mm-dd strings, which sort in calendar order, so ConversionService must produce that
     * same format for the bound day.
     */
    public String getOwnerLogName(String processDefinitionId, String agentLogName, Date createDate) 
    {
        String hql = new StringBuilder("select d.ownerLogName from DelegationForm d where d.processDefinitionId=?")
                                .append(" and d.agentLogName=?")
                                .append(" and to_char(d.startTime, 'yyyy-mm-dd') <= ?")
                                .append(" and to_char(d.endTime, 'yyyy-mm-dd') >= ?")
                                .toString();
        String day = ConversionService.DateToString(createDate, "-", false);
        List list = dao.viewList(hql, new Object[]{processDefinitionId, agentLogName, day, day});
        if(list!=null && list.size()>0)
            return list.get(0).toString();
        else
            return null;
    }

    /**获取流程参与者ID（人员编号）列表*/
    public List getProcessParticipantIds(String processInstanceId){
        // Distinct owner ids of pending records across every activity of the instance, so each
        // participant appears once however many items they held.
        String hql = new StringBuilder("select distinct p.ownerID from PendingForm p where p.workItemId in(select a from ActivityInfoForm a where a.processInstanceId=?")
                .append(")")
                .toString();
        return dao.viewList(hql, new Object[]{toInteger(processInstanceId)});
    }
    /**
     * Generic pass-through load by Integer id for any mapped class.
     */
    public Object load(Class pojoClass, Integer id)
    {
    	return dao.load(pojoClass, id);
    }
}
