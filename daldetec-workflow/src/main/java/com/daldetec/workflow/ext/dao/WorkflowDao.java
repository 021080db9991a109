/*
 * Reads and updates workflow extension records: activity instances, per-user operation rights,
 * pending items, delegations and process-instance extension data. Most reads build HQL with
 * numeric IDs inlined through toNumericLiteral, while user-supplied strings go through named
 * parameters, either via findByParams or directly in a HibernateCallback. Single-result lookups
 * take element 0 of a list whose order comes from the query, and return null when it is empty. The
 * update methods handle failure differently: updateActivityState rethrows,
 * setProcessCurrentActivity returns false, and the others print the stack trace and carry on.
 */
package com.daldetec.workflow.ext.dao;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.UseroperateForm;
import com.daldetec.workflow.ext.service.ConversionService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * 工作流扩展所用的Dao，提供操作工作流相关表的常用方法。
 */
public class WorkflowDao {

	/** Dao操作工具类 */
	protected DbHandleDao dao;

	/** 
	 * 构造方法
	 */
	public WorkflowDao(DbHandleDao dao) {
		this.dao = dao;
	}

	/**
	 * 将数字ID转换为HQL/SQL中的数字常量
	 */
	private static String toNumericLiteral(String value) {
		// Parsing through Long means only an optionally signed integer reaches the query text, so
		// " 42 " becomes "42" and "4a" throws NumberFormatException; a null ID gives null, which
		// string concatenation writes into the query as the word null.
		return value == null ? null : Long.valueOf(value.trim()).toString();
	}

	/**
	 * 将数字ID转换为绑定参数的映射类型(null仍为null)
	 */
	static Integer toInteger(String value) {
		// Trims and then parses, so surrounding spaces are accepted but any other non-digit text
		// throws NumberFormatException.
		return value == null ? null : new Integer(value.trim());
	}

	static Long toLong(String value) {
		return value == null ? null : new Long(value.trim());
	}

	/**
	 * 按命名参数执行HQL查询
	 */
	private List findByParams(final String hql, final String[] names, final Object[] values) {
		// Names and values are paired by index, so values must have at least as many entries as
		// names; each name must also appear in the HQL, or Hibernate rejects the query.
		return (List) dao.getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session s) throws HibernateException {
				Query query = s.createQuery(hql);
				for (int i = 0; i < names.length; i++) {
					query.setParameter(names[i], values[i]);
				}
				return query.list();
			}
		});
	}

 	/** 
 	 * 获取相关的操作权限
 	 */
 	public List getUserOperateForms(String workItemId) {
 		String hql = "select u from UseroperateForm u where u.workItemId = " + toNumericLiteral(workItemId);
 		return dao.viewList(hql);
 	}

 	/** 
 	 * 获取某人在某流程实例中具有读权限的操作记录ID
 	 */
 	public List getUserOperateForms(String logName, String processInstanceId) {
 		// The nested select limits the result to the process instance's activities, and only rows
 		// with read popedom are returned; the login name is bound, not concatenated.
 		String hql = "select u.id from UseroperateForm u where u.workItemId in "
 					+"(select a.id from ActivityInfoForm a where a.processInstanceId = "+toNumericLiteral(processInstanceId)+")"
 					+" and u.popedom="+UseroperateForm.POPEDOM_READ
 					+" and u.personID = :logName";
 		return findByParams(hql, new String[]{"logName"}, new Object[]{logName});
 	}
 	
 	/** 
 	 * 获取某流程实例的所有活动信息
 	 */
 	public List getProcessActivityList(String processInstanceId) {
 		String hql = "select a from ActivityInfoForm a where a.processInstanceId =" + toNumericLiteral(processInstanceId)+" order by a.id";
 		return dao.viewList(hql);
 	}
 	
	/** 
	 * 获取当前活动
	 */
 	public ActivityInfoForm getProcessCurrentActivity(String processInstanceId) {
 		// Descending id order makes element 0 the most recently created activity still in
 		// processing.
 		String hql = "select af from ActivityInfoForm af where af.processInstanceId = " +toNumericLiteral(processInstanceId) +
				" and af.activityState=" + ActivityInfoForm.STATE_INPROCESSING +"order by af.id desc";
 		List list = dao.viewList(hql);
 		if (list != null && list.size() > 0) {
 			return (ActivityInfoForm) list.get(0);
 		}
 		return null;
 	}

 	/**
 	 * 获取上一节点
 	 */
 	public ActivityInfoForm getPreviousActivity(ActivityInfoForm activity) {

 		// ParentActivity is replaced first, so the ActivityState placeholders it brings in are
 		// then swapped for hql3. hql3 refers to alias a2, so it is valid only once it sits inside
 		// hql2. The result picks the parent of any same-named activity in the instance whose own
 		// state is between 0 and 100 exclusive. With descending order, the latest parent wins.
 		String hql = "select a1 from ActivityInfoForm a1 where a1.id in (:ParentActivity) order by a1.id desc";

 		// 若有同级的返工，则取最后一个
 		String hql2 = "select a2.parentActivityId from ActivityInfoForm a2 " +
 							"where a2.processInstanceId = :processInstanceId and " +
 								   "a2.activityName = :CurrentActivityName " +
 							"and (:ActivityState) < 100 and (:ActivityState) > 0";
 		//上面避免找到可能有返工时的起始节点或作废的节点
 		String hql3 = "select a3.activityState from ActivityInfoForm a3 where a3.id = a2.parentActivityId";	
 		
 		hql = hql.replaceAll(":ParentActivity", hql2 ).replaceAll(":ActivityState", hql3);

 		// The activity definition ID is the value bound to the activityName comparison in the
 		// inlined subquery.
 		List list = findByParams(hql, new String[]{"processInstanceId", "CurrentActivityName"},
 				new Object[]{activity.getProcessInstanceId(), activity.getActivityDefId()});
 		if (list != null && list.size() > 0) {
 			return (ActivityInfoForm) list.get(0);
 		}
 		return null;
 	}


 	/** 
 	 * 获取下一节点
 	 */
 	public List getNextActivityList(String workItemId) {
 		String hql = "select a from ActivityInfoForm a where a.parentActivityId =" + toNumericLiteral(workItemId);
 		return dao.viewList(hql);
 	}

 	/** 
 	 * 获取工作项的活动实例ID和活动定义ID
 	 */
 	public String[] getActivityDefinitionIdAndName(String workItemId) {
 		ActivityInfoForm a = (ActivityInfoForm) dao.load(ActivityInfoForm.class, new Integer(workItemId));
 		// Element 0 is the activity instance ID and element 1 is the activity definition ID.
 		return new String[]{a.getActivityInstId(), a.getActivityDefId()};
 	}

 	/** 
 	 * 获取流程的第一个活动ID
 	 */
 	public String getFirstActivityId(String processInstanceId) {
 		// The starting activity is the one with no parent.
 		String hsql = "select af.id from ActivityInfoForm af where af.processInstanceId="+toNumericLiteral(processInstanceId) +" and af.parentActivityId is null";
 		
 		List list = dao.viewList(hsql);
 		if (list != null && list.size() > 0) {
 			return list.get(0).toString();
 		}
 		return null;
 	}
 	
 	/** 
 	 * 获取工作项对应的流程的第一个活动ID
 	 */
 	public String getFirstWorkItemId(String workItemId) {
 		// Ascending id order makes element 0 the lowest activity ID in the instance that owns the
 		// given work item.
 		String hsql = "select a.id from ActivityInfoForm a where a.processInstanceId="+
 							"(select a1.processInstanceId from ActivityInfoForm a1 where a1.id="+toNumericLiteral(workItemId)+")" +
 					" order by a.id" ;	
 		List list = dao.viewList(hsql);
 		if (list != null && list.size() > 0) {
 			return list.get(0).toString();
 		}
 		return null;
 	}
 	
 	
 	/**
 	 * 获取某一流程实例中对应的workitem id
 	 */
 	public String getWorkItemId(String processInstanceId, String activityName) {
 		 // If the same activity name occurs more than once, for example after rework, descending
 		 // order returns the newest work item.
 		 String hsql = "select af.id from ActivityInfoForm af where af.processInstanceId ="+toNumericLiteral(processInstanceId)+" and " +
 		 				" af.activityName = :activityName order by af.id desc";
 		 List list = findByParams(hsql, new String[]{"activityName"}, new Object[]{activityName});
 		 if (list != null && list.size() > 0) {
 			return list.get(0).toString();
 		 }
 		 return null;
 	}
 	
 	
 	/** 
 	 * 更新当前活动的状态
 	 */
 	public void updateActivityState(String workItemId, Integer state) {
 		String sql = "update ActivityInfoForm a set a.activityState="+state.toString()+" where a.id="+toNumericLiteral(workItemId);
 		try {
 			// Any failure is wrapped in an unchecked RuntimeException, so callers see it. The
 			// sibling updates below only print the failure.
 			dao.executeSQLUpdate(sql, true);
 		} catch (Exception e) {
 			throw new RuntimeException(e);
 		}
 	}

 	/** 
 	 * 更新当前活动的已办人数
 	 */
 	public void updateActivityCompletedPersonNumber(String workItemId, Integer count) {
 		String sql = "update ActivityInfoForm a set a.completedPersonNum="+count.toString()+" where a.id="+toNumericLiteral(workItemId);
 		try {
 			dao.executeSQLUpdate(sql, true);
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 	}
 	
 	/** 
 	 * 更新工作项的某参与者的权限状态
 	 */
 	public void updateUserOperation(Integer domState, String workItemId, final String personId) {
 		// domState is concatenated as is, while the person ID is bound as a string parameter.
 		final String hql = "update UseroperateForm u set u.popedom =" + domState
 					 +" where u.workItemId = "+toNumericLiteral(workItemId) +" and personID = :personId";
 		try {
 			dao.getHibernateTemplate().execute(new HibernateCallback() {
 				public Object doInHibernate(Session s) throws HibernateException {
 					s.createQuery(hql)
 					.setString("personId", personId)
 					.executeUpdate();
 					// Flushing inside the callback sends the bulk update to the database before
 					// the callback returns.
 					s.flush();
 					return null;
 				}
 			});
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 	}
 	
 	/**
 	 * 更新活动：当全部办理人都已完成时，将活动置为已完成并记录完成日期
 	 * @param currentWorkItemID		当前活动ID
 	 * @param ownerId		权限所有者的ID（未使用）
 	 * @param completeDate	更新完成日期
 	 */
	public void updateActivity(final String currentWorkItemID, String ownerId, final Date completeDate) {
		dao.getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session s) throws HibernateException {
				// The participantCount = completedPersonNum condition makes this a no-op until
				// every participant has finished. For example, with 3 participants and 2 done, no
				// row changes.
				String hqlUpdate = "update ActivityInfoForm a set a.completedDate = :CompletedDate, " +
									"a.activityState = :activityState where a.id = :workitemid and " +
									"a.participantCount = a.completedPersonNum ";
				
				s.createQuery(hqlUpdate)
				.setTimestamp("CompletedDate", completeDate)
				.setInteger("activityState", ActivityInfoForm.STATE_COMPLETED)
				.setInteger("workitemid", Integer.parseInt(currentWorkItemID))
				.executeUpdate();
				s.flush();
				return null;
			}
		});
		

	}


 	/** 
 	 * 获取某代理人在指定日期对应的权限所有者
 	 * @param processDefinitionId 流程定义ID
 	 * @param agentLogName 代理人登录名
 	 * @param createDate 日期
 	 */
 	public String getOwnerLogName(String processDefinitionId, String agentLogName, Date createDate) {
 		// Dates are compared as fixed-width yyyy-mm-dd strings, where text order equals calendar
 		// order, so the delegation covers the whole start day and the whole end day. The bound
 		// date string must use the same format.
 		String hql = "select d.ownerLogName from DelegationForm d where d.processDefinitionId = :processDefinitionId" +
 							" and d.agentLogName = :agentLogName" + 
 							" and to_char(d.startTime, 'yyyy-mm-dd') <= :createDate " +
 							" and to_char(d.endTime, 'yyyy-mm-dd') >= :createDate ";
 		List list = findByParams(hql, new String[]{"processDefinitionId", "agentLogName", "createDate"},
 				new Object[]{processDefinitionId, agentLogName, ConversionService.DateToString(createDate, "-", false)});
 		if (list != null && list.size() > 0) {
 			return list.get(0).toString();
 		} 
 		return null;
 	}
 	
 	/** 
 	 * 获取某流程的结束时间
 	 */
 	public Timestamp getProcessInstanceFinishedTime(String processInstanceId) {
 		String hql = "select p.completedDate from ProcessInstanceExtForm p where p.id=" + toNumericLiteral(processInstanceId);
 		List list = dao.viewList(hql);
 		if (list != null && list.size() > 0) {
 			return (Timestamp) list.get(0);
 		}
 		return null;
 	}	
 	
 	
 	/** 
 	 * 设置流程当前活动ID
 	* @param currentWorkitemId 如果是null，将设置成null
 	 */
 	public boolean setProcessCurrentActivity(String processInstanceId, String currentWorkitemId) {
 		// Native SQL: the work item ID is bound positionally, so null stores NULL, and the
 		// instance ID is inlined.
 		String sql = "update wf_processinstance_ext pi set pi.currentworkitemid=?"+
 								" where pi.processinstanceid="+toNumericLiteral(processInstanceId);

 		try {
 			// A null return from executeSQL counts as failure, as does any exception.
 			Object rs = dao.executeSQL(sql, new Object[]{currentWorkitemId}, true);
 			if (rs == null)
 				return false;
 		} catch (Exception e) {
 			e.printStackTrace();
 			return false;
 		}
 		return true;
 	}
	
 	
  	/** 
	 * 获取流程办理人的ID
 	 */
 	public List getProcessParticipantIds(String processInstanceId) {
 		// No distinct is used, so a person with several pending items appears several times.
 		String hql = "select p.ownerID from PendingForm p where p.workItemId in" +
 				"(select a from ActivityInfoForm a where a.processInstanceId="+toNumericLiteral(processInstanceId)+")";
 		return dao.viewList(hql);
 	}
 	
	/** 
	 * 获得ActivityInfoForm实例
 	 */
 	public ActivityInfoForm loadActivityForm(Integer id) {
		return (ActivityInfoForm) dao.load(ActivityInfoForm.class, id);
	}

	/** 
 	 * 获得PendingForm实例
	 */
	public PendingForm loadPendingForm(Integer id) {
		return (PendingForm) dao.load(PendingForm.class, id);
	}
	
	 /** 
	  * 加载指定类型和ID的POJO
	  */
	 public Object load(Class pojoClass, Integer id) {
	 	return dao.load(pojoClass, id);
	 }
}
