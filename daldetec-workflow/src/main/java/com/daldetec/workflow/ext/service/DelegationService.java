/*
 * Keeps an in-memory list of running delegations and answers lookups against it; each delegation
 * hands an owner's work on one process definition to an agent between a start and end time. The
 * list is loaded from ExtWorkflowDao whenever a DbHandleDao is supplied, through the constructor
 * or setDao. Entries already past their end time are marked finished in the database, and the
 * others go to DelegationScheduler. addDelegation and invalidateDelegation write to the database
 * first and then update both the list and the scheduler. Lookups scan the list in order and return
 * the first match.
 */
package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.dao.ExtWorkflowDao;
import com.daldetec.workflow.ext.model.DelegationForm;
import com.daldetec.workflow.ext.scheme.DelegationScheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DelegationService {
	
	/**
	 * Raw list of DelegationForm shared by every lookup; it starts empty when the DAO returns
	 * null.
	 */
	private List delegationList;
	
	private DbHandleDao dao;
	
	private ExtWorkflowDao workflowDao;
	
	private DelegationScheduler scheduler;
	
	private static Logger logger = Logger.getLogger(DelegationService.class);
	
	public DelegationService(){}
	
	public DelegationService(DbHandleDao dao){
		this.dao = dao;
		initial();
	}
	
	/**
	 * Runs on every DAO assignment, so calling setDao again reloads the list and replaces the
	 * scheduler with a new one.
	 */
	private void initial(){
		logger.info("Initialize delegation service.");
		workflowDao = new ExtWorkflowDao(getDao());
		scheduler = new DelegationScheduler();
		
		delegationList = workflowDao.getRunningDelegation();
		if(delegationList == null){
			delegationList = new ArrayList();
		}
		Date current = new Date();
		
		//检查当前系统时间，已经过期的代理删除
		for(int i=0; i<delegationList.size(); i++){
			DelegationForm delegation = (DelegationForm)delegationList.get(i);
			// Strict less-than: a delegation ending exactly at the current millisecond is kept and
			// scheduled.
			if(delegation.getEndTime().getTime()<current.getTime()){
				invalidateDelegation(delegation.getDelegationId().toString());
				delegationList.remove(delegation);
				// Steps the index back so the element that shifted into slot i is checked next
				// instead of skipped.
				i--;
			}else{
				scheduler.put(delegation);
			}
		}
	}
	
	public void addDelegation(DelegationForm delegation){
		dao.getHibernateTemplate().persist(delegation);
		// The flush forces the insert to the database before the list and the scheduler see the
		// delegation.
		dao.getHibernateTemplate().flush();
		delegationList.add(delegation);
		scheduler.put(delegation);
	}
	
	public void invalidateDelegation(String delegationId){
		DelegationForm delegation =(DelegationForm)dao.load(DelegationForm.class, delegationId);
		// The finished state is saved before the entry is dropped from the list and the scheduler.
		delegation.setState(DelegationForm.DELEGATION_STATE_FINISHED);
		dao.saveOrUpdate(delegation);
		delegationList.remove(delegation);
		scheduler.remove(delegationId);
	}
	
	public boolean isInDelegation(String processDefinitionId, String ownerLogName, Map agentMap){
		for(int i=0; i<delegationList.size(); i++){
			DelegationForm delegation = (DelegationForm)delegationList.get(i);
			if(delegation.getProcessDefinitionId().equals(processDefinitionId) && delegation.getOwnerLogName().equals(ownerLogName)){
				Date date = new Date();
				
				// Both bounds are inclusive and use the current time; on a match the agent's log
				// name and department are written into the caller's map.
				if((date.getTime() >= delegation.getStartTime().getTime()) &&
						date.getTime() <= delegation.getEndTime().getTime()){
					agentMap.put("agent_logname", delegation.getAgentLogName());
					agentMap.put("agent_department", delegation.getAgentDepartmentId());
					return true;
				}
			}
		}
		return false;
	}
	
	public String getOwnerLogName(String processDefinitionId, String agentLogName, Date createDate){
		for(int i=0; i<delegationList.size(); i++){
			DelegationForm delegation = (DelegationForm)delegationList.get(i);
			
			// Matches by agent rather than owner, and tests the work's creation date instead of
			// now, so a window that covered that date counts while its delegation is still in the
			// list.
			if(delegation.getProcessDefinitionId().equals(processDefinitionId) && 
					delegation.getAgentLogName().equals(agentLogName) &&
					(delegation.getStartTime().getTime() <= createDate.getTime()) &&
					(delegation.getEndTime().getTime() >= createDate.getTime())){
				return delegation.getOwnerLogName();
			}
		}
		return null;
	}
	
	public String getAgentLogName(String processDefinitionId, String ownerLogName, Date createDate){
		for(int i=0; i<delegationList.size(); i++){
			DelegationForm delegation = (DelegationForm)delegationList.get(i);
			// Same inclusive creation-date window as getOwnerLogName, but keyed by owner and
			// returning the agent.
			if(delegation.getProcessDefinitionId().equals(processDefinitionId) &&	delegation.getOwnerLogName().equals(ownerLogName) &&
				(delegation.getStartTime().getTime() <= createDate.getTime()) && (delegation.getEndTime().getTime() >= createDate.getTime())){
				return delegation.getAgentLogName();
			}
		}
		return null;
	}
	
	public DbHandleDao getDao() {
		return dao;
	}
	public void setDao(DbHandleDao dao) {
		this.dao = dao;
		initial();
	}
	
}
