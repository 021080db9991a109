/*
 * Reads and updates pending to-do records. Listing builds native SQL joining wf_pending with
 * wf_activityinfo: a fixed column list, optional extra columns and tables, optional extra
 * conditions, and the criterion's own bound WHERE clause. The paged variant first runs a count
 * with the same filters, stores it in the Pagination, then wraps the listing in a rownum window.
 * Every fetched row becomes a PendingFormVO enriched with its process's current activity and may
 * be routed to a handler registered for its pending state. Updates use HQL bulk statements in
 * which ids and owners are bound through the param helper, while state values and state lists are
 * concatenated.
 */
package com.daldetec.workflow.ext.dao;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.EnginexHelper;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.PendingFormVO;
import com.daldetec.workflow.ext.service.ConversionService;
import com.daldetec.workflow.ext.service.MessagerContainer;
import com.daldetec.workflow.ext.util.Pagination;
import com.daldetec.workflow.ext.util.PendingCriterion;
import com.daldetec.workflow.ext.util.PendingHandler;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PendingDao {

	private Logger logger = Logger.getLogger(PendingDao.class);
	
	/**
	 * Placeholders are replaced as text, not bound. The window keeps rows numbered startIndex
	 * through endIndex inclusive, so start 11 and end 20 yield ten rows. The added rn column comes
	 * last and does not shift earlier indexes.
	 */
	private String paginationSQL = "select t2.* from(select t1.*, rownum rn from (:realSQL) t1 where rownum <=:endIndex) t2 where rn >= :startIndex";	
	
	/**
	 * Fixed leading columns. Criterion attributes are appended after processinstanceid, so they
	 * never move the column positions read by loadPendingForm.
	 */
	private String realSQL = "select p.*, a.PROCESSDEFINITIONID name,a.processinstanceid ";
	
	private String fromSQL = " from wf_pending p,wf_activityinfo a ";
	
	private String countSQL = "select count(*) ";
	
	private DbHandleDao dao;
	
	public PendingDao(DbHandleDao dao) {
		super();
		this.dao = dao;
	}

	/**
	 * 根据PendingCriterion及Handler检索出符合条件的Pending
	 * @param  criterion PendingCriterion
	 * @param  handlers Map key:PendingState,Value:PendingHandler 
	 * @return List
	 */
	
	public List getPendings(PendingCriterion criterion, Map handlers) {
		List params = new ArrayList();
		String sql = new StringBuilder(realSQL)
								.append(getPendingWhere(criterion, params))
								.toString();

		// The third argument true is passed to executeSQL, and the rows are converted to Object[]
		// arrays by ConversionService.
		ResultSet resultSet = dao.executeSQL(sql, params.toArray(), true);
		List list = ConversionService.resultSetToList(resultSet);
		return  pickupPending(handlers, list,criterion);		
	}

	/**
	 * 根据PendingCriterion检索出符合条件的Pending并分页处理
	 * @param  pagination Pagination 
	 * @param  criterion PendingCriterion
	 * @param  handlers Map key:PendingState,Value:PendingHandler 
	 * @return List
	 */
	public List getPendings(Pagination pagination, PendingCriterion criterion, Map handlers) {
		
		int startIndex = pagination.getStartIndex();
		int endIndex = pagination.getEndIndex();

		//得到记录总数
		List params = new ArrayList();
		// The count clause has the same filters as the listing but no extra columns and no
		// ordering, so the total matches the listed rows.
		String where = getCountWhere(criterion, params);
		String csql = new StringBuilder(countSQL).append(where).toString();	
		logger.info(new StringBuilder("getCountSQL:").append(csql).toString());
		
		ResultSet cresultSet = dao.executeSQL(csql, params.toArray(), true);
		List clist = ConversionService.resultSetToList(cresultSet);
		
		// count(*) without grouping always returns exactly one row, so reading index 0 is sound.
		Object[] objects = (Object[])clist.get(0);
		pagination.setCount(((Number)objects[0]).intValue());
		
		//得到Pending
		params.clear();
		where = getPendingWhere(criterion, params);
		String sql = new StringBuilder(realSQL).append(where).toString();	
		
		sql = paginationSQL.replaceAll(":realSQL", sql);
		sql = sql.replaceAll(":startIndex", Integer.toString(startIndex));
		sql = sql.replaceAll(":endIndex", Integer.toString(endIndex));
		logger.info(sql);

		ResultSet resultSet = dao.executeSQL(sql, params.toArray(), true);
		List list = ConversionService.resultSetToList(resultSet);
		return pickupPending(handlers, list,criterion);
	}
	/**
	 * Each row is converted first. For post-type criteria, unopened pendings have their owner name
	 * blanked. If a handler exists for the row's state and returns normally, that handler alone
	 * decides what goes into the result list. If there is no handler, or it throws, the pending is
	 * added unchanged, and a throw is also logged with its id.
	 */
	private List pickupPending(Map handlers, List list,PendingCriterion criterion){
		List rusultList = new ArrayList();
		for(int i=0;i<list.size();i++){
			Object[] objects = (Object[])list.get(i);
			PendingFormVO pending = loadPendingForm(objects);
			if(criterion.isPost() && pending.getOpenState().equals(PendingForm.PENDING_OPENSTATE_UNOPENED))
				pending.setOwnerCN("");				
			boolean isHandled = false;			
			if(handlers!=null && !handlers.isEmpty() && handlers.containsKey(pending.getPendingState())){
				PendingHandler handler=(PendingHandler)handlers.get(pending.getPendingState());
				if (handler!=null){
					try{
						handler.HandleState(rusultList, objects, pending, pending.getPendingState());
						isHandled  = true;
					}catch (Exception e){
						logger.error(MessagerContainer.getMessage("@1001",new String[]{pending.getId().toString()}));
					}
				}
			}
			if(!isHandled){
				rusultList.add(pending);
			}			
		}
		return rusultList;
	}
	/**
	 * 
	 * @description:	加载PendingForm
	 * @param:			Object[] objects
	 * @return:			PendingForm
	 */
	private PendingFormVO loadPendingForm(Object[] objects) {
		PendingFormVO pendingVO = new PendingFormVO(objects);
		// The value at index 16 of the row is passed to the assistant service to find the current
		// activity. A null result leaves the VO's activity fields as its constructor set them.
		ActivityInfoForm currentActivity = 
			EnginexHelper.enginex.getWorkflowAssistantService().getProcessCurrentActivity(objects[16].toString());
		if (currentActivity != null){
			pendingVO.setActivityName(currentActivity.getActivityName());
			pendingVO.setWorkItemId(currentActivity.getId());			
			pendingVO.setCurParticipants(currentActivity.getParticipantCN());
		}
		String title=pendingVO.getTitle();
		// replaceAll swaps every occurrence of the marker, not only the leading one. Both checks
		// test the original title, so at most one replacement applies.
		if (title!=null && title.startsWith("__deliver:"))   //转送
			pendingVO.setTitle(title.replaceAll("__deliver:", "转送:"));
		if (title!=null && title.startsWith("__delegation:")) //代理
			pendingVO.setTitle(title.replaceAll("__delegation:", "代理:"));
		return pendingVO;
	}

	
	/**
	 * toWhere's text loses its first five characters and is joined with " and". Its result
	 * therefore needs at least five characters, and it appends its bound values to params in
	 * placeholder order.
	 */
	private String getCountWhere(PendingCriterion criterion, List params) {
		String where = fromSQL;
		if(criterion.getTables()!=null)
			where = new StringBuilder(where).append(",").append(criterion.getTables()).toString();
		
		Integer type =criterion.isPost()?ActivityInfoForm.TYPE_POST:ActivityInfoForm.TYPE_PERSON;
		where = new StringBuilder(where).append(" where a.activityType = ").append(type).append(" and a.workitemid = p.workitemid ").toString();
		if(criterion.getAndOps()!=null)
			where = new StringBuilder(where).append(criterion.getAndOps()).toString();
		where = new StringBuilder(where).append(" and").append(criterion.toWhere(params).substring(5)).toString();
		return where;
	}
	
	/**
	 * Extra columns go before the FROM clause so they extend the select list. Ordering by creation
	 * date descending puts the newest pendings first on each page.
	 */
	private String getPendingWhere(PendingCriterion criterion, List params) {
		String where = "";		
		if(criterion.getAtts()!=null)
			where = new StringBuilder(where).append(",").append(criterion.getAtts()).append(" ").toString();
			
		where = new StringBuilder(where).append(fromSQL).toString();
			
		if(criterion.getTables()!=null)
			where = new StringBuilder(where).append(",").append(criterion.getTables()).toString();
		
		Integer type =criterion.isPost()?ActivityInfoForm.TYPE_POST:ActivityInfoForm.TYPE_PERSON;
		where = new StringBuilder(where).append(" where a.activityType = ").append(type).append(" and a.workitemid = p.workitemid ").toString();
		if(criterion.getAndOps()!=null)
			where = new StringBuilder(where).append(criterion.getAndOps()).toString();
		
		where = new StringBuilder(where).append(" and").append(criterion.toWhere(params).substring(5)).append(" order by p.createDate desc").toString();
		return where;
	}
	
	/**
	 * pendingState is a literal IN list such as "1,2", inserted as text. Only the work item and
	 * owner are bound, and param keeps their order matching the placeholders.
	 */
	public PendingForm getPendingForm(String workItemId, String logName, String pendingState){
		List params = new ArrayList();
		String sql = new StringBuilder("select p from PendingForm p where p.workItemId=").append(param(params, WorkflowDao.toInteger(workItemId))).toString();
		if(logName!=null && logName.length()>0)
			sql = new StringBuilder(sql).append(" and p.ownerID=").append(param(params, logName)).toString();
		if(pendingState!=null && !pendingState.equals(""))
			sql = new StringBuilder(sql).append(" and p.pendingState in(").append(pendingState).append(")").toString();
		List list = dao.viewList(sql, params.toArray());
		if(list!=null && list.size()>0)
			return (PendingForm)list.get(0);
		else
			return null;
	}
	
	/**
	 * Returns an empty string, not null, when the work item has no pending. With several pendings,
	 * the first row's title is used.
	 */
	public String getPendingTitle(String workItemId){
		String sql = "select p.title from PendingForm p where p.workItemId=?";
		List list = dao.viewList(sql, new Object[]{WorkflowDao.toInteger(workItemId)});
		if(list!=null && list.size()>0)
			return (String)list.get(0);
		else
			return "";
	}
	
	/**
	 * Retitles every pending record of every activity in the given process instance.
	 */
	public void updatePendingTitle(String processInstanceId, String title) throws Exception {
		String hql = new StringBuilder("update PendingForm p set p.title = ?")
											    .append(" where p.workItemId in (select a.id from ActivityInfoForm a where a.processInstanceId=?")
											    .append(")")
											    .toString();
		dao.getHibernateTemplate().bulkUpdate(hql, new Object[]{title, WorkflowDao.toInteger(processInstanceId)});
	}
	
	/**
	 * Never returns null: a null from viewList is replaced with an empty list. The list is ordered
	 * newest id first.
	 */
	public List getActivityPendingList(String workItemId){
		String hql = new StringBuilder("select p from PendingForm p where p.workItemId=?")
				.append(" order by p.id desc")
				.toString();
		List list = dao.viewList(hql, new Object[]{WorkflowDao.toInteger(workItemId)});
		if (list == null)
			list = new ArrayList();
		return list;
	}
	
	public List getProcessPendingList(String processInstanceId, String ownerId){
		String hql = new StringBuilder("select p from PendingForm p where p.ownerID = ?")
				.append(" and p.workItemId in (select a.id from ActivityInfoForm a where a.processInstanceId=?")
				.append(") order by p.id desc")
				.toString();
		List list = dao.viewList(hql, new Object[]{ownerId, WorkflowDao.toInteger(processInstanceId)});
		if (list == null)
			list = new ArrayList();
		return list;
	}
	/**使指定流程的指定待办无效*/
	public void invalidatePending(String currentWorkItemId, String logname, String sourcePendingState) throws Exception{
		String hql = new StringBuilder("update PendingForm p set p.pendingState = ").append(PendingForm.PENDING_STATE_INVALIDATE_DONE)
				.append(" where p.pendingState in (")
				.append(sourcePendingState)
				.append(") and p.ownerID = ?")
				.append(" and p.workItemId in(:workItemIds)")
				.toString();
		String hql_w = new StringBuilder("select a.id from ActivityInfoForm a where a.processInstanceId = (select a1.processInstanceId from ActivityInfoForm a1 where a1.id= ?")
												.append(")").toString();
		hql = hql.replaceAll(":workItemIds", hql_w);
		dao.getHibernateTemplate().bulkUpdate(hql, new Object[]{logname, WorkflowDao.toInteger(currentWorkItemId)});
	}
	/**
	 * 更新指定的PendingForm的PendingState
	 * @param workItemId workItemId
	 * @param logname 如果logname为null则为所有人
	 * @param sourcePendingState pendingState IN
	 * @param targetPendingState targetState
	 * @throws Exception
	 */
	public void updatePendingState(String workItemId, String logname, String sourcePendingState, Integer targetPendingState) throws Exception {
		// A null or empty logname updates every owner's pending, and an empty sourcePendingState
		// matches any current state.
		List params = new ArrayList();
		String hql = new StringBuilder("update PendingForm p set p.pendingState = ")
				.append(targetPendingState).append(" where p.workItemId = ")
				.append(param(params, WorkflowDao.toInteger(workItemId)))
				.toString();
		if(logname!=null && logname.length()>0)
			hql = new StringBuilder(hql).append(" and p.ownerID=").append(param(params, logname))
				.toString();
		if(sourcePendingState!=null && sourcePendingState.length()>0)
			hql = new StringBuilder(hql).append(" and p.pendingState in (")
												.append(sourcePendingState).append(")")
												.toString();
		
		dao.getHibernateTemplate().bulkUpdate(hql, params.toArray());
	}
	/**
	 * 更新指定的PendingForm的PendingState
	 * @param workItemId workItemId
	 * @param sourcePendingState pendingState IN
	 * @param targetPendingState targetState
	 * @throws Exception
	 */
	public void updatePendingState(String workItemId, Integer sourcePendingState
										, Integer targetPendingState) throws Exception {
		// Single-state variant: only pendings currently in sourcePendingState change, for all
		// owners of the work item.
		String hql = new StringBuilder("update PendingForm p set p.pendingState=")
												.append(targetPendingState)
												.append(" where p.workItemId=?")
												.append(" and p.pendingState=")
												.append(sourcePendingState)
												.toString();
		
			dao.getHibernateTemplate().bulkUpdate(hql, WorkflowDao.toInteger(workItemId));
	}
	
	/**更新指定待办的打开状态*/
	public void updatePendingOpenState(String currentWorkItemId, String logname, 
																	String pendingState, Integer openState) throws Exception{
		// Affects only the given owner's pendings on this work item whose state is in the literal
		// list, changing their open state.
		String hql = new StringBuilder("update PendingForm p set p.openState = ")
				.append(openState)
				.append(" where p.ownerID=? and p.pendingState in (")
				.append(pendingState)
				.append(") and p.workItemId = ?")
				.toString();
		
			dao.getHibernateTemplate().bulkUpdate(hql, new Object[]{logname, WorkflowDao.toInteger(currentWorkItemId)});
	}	
	/**
	 * 
	 * @description:	更新指定的PendingForm的完成时间及PendingState，pendingState为空时更新为已完成
	 * @param:			String workItemId, String logname, Integer pendingState
	 */
	public void completePending(String workItemId, String logname, Integer pendingState) throws Exception {
		// A null state defaults to completed. The current time is formatted with ConversionService
		// and parsed back by to_date with the mask 'yyyy-MM-dd hh24:mi:ss', so the two formats
		// must agree.
		if (pendingState == null)
			pendingState = PendingForm.PENDING_STATE_COMPLETED;		
		List params = new ArrayList();
		String hql = new StringBuilder("update PendingForm p set p.completedDate = to_date('")
				.append(ConversionService.DateToString(new Date(), "-", true))
				.append("','yyyy-MM-dd hh24:mi:ss'), p.pendingState=")
				.append(pendingState)
				.append(" where p.workItemId=")
				.append(param(params, WorkflowDao.toInteger(workItemId)))
				.toString();
		if(logname!=null && logname.length()>0)
			hql = new StringBuilder(hql).append(" and p.ownerID=").append(param(params, logname)).toString();
		
		dao.getHibernateTemplate().bulkUpdate(hql, params.toArray());
    }
	
	/** 将值加入参数表，返回其占位符 */
	private static String param(List params, Object value) {
		params.add(value);
		return "?";
	}
	
	
}
