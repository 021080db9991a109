/*
 * Changes how the pending entries of one work item are activated, so that a delegated item also
 * switches the agent's entry. The agent is found through the DelegationService held by
 * WorkflowExtEngine.
 */
package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.WorkflowExtEngine;
import com.daldetec.workflow.ext.model.PendingForm;

import java.util.List;

import org.apache.log4j.Logger;

public class ExtPendingService extends PendingService {

	private static Logger logger = Logger.getLogger(PendingService.class);
	
	public ExtPendingService(DbHandleDao dao) {
		super(dao);
	}

	//重写此方法，涉及到delegation的话，需要激活delegation
	@Override
	public void activePending(String workItemID, String logName) {
		List pendingList = getActivityPendingList(workItemID);
		for(int i=0; i<pendingList.size(); i++){
			PendingForm pending = (PendingForm)pendingList.get(i);
			// Only entries owned by logName are switched; an owner entry waiting for delegation
			// becomes delegated-out before the agent is looked up.
			if(pending.getOwnerID().equals(logName)){
				if(pending.getPendingState().equals(PendingForm.PENDING_STATE_WAITTING)){
					pending.setPendingState(PendingForm.PENDING_STATE_RUNNING);
				}else if(pending.getPendingState().equals(PendingForm.PENDING_DELEGATION_OUT_WAITTING)){
					pending.setPendingState(PendingForm.PENDING_DELEGATION_OUT);
					String agentLogName ; 
					// With no workflow engine the loop moves on, so the owner's state is already
					// changed but the agent entries stay waiting.
					if(WorkflowExtEngine.getExtEngine().getWfEngine() == null){
						continue;
					}
					
					// The pending's creation date, not the current time, decides which delegation
					// window applies.
					agentLogName = WorkflowExtEngine.getExtEngine().getDelegationService().
					getAgentLogName(pending.getProcessDefinitionId(), pending.getOwnerID(), pending.getCreateDate());
					
					for(int j=0; j<pendingList.size(); j++){
						PendingForm agentPending = (PendingForm)pendingList.get(j);
						if(agentPending.getPendingState().equals(PendingForm.PENDING_DELEGATION_IN_WAITTING) 
								&& agentPending.getOwnerID().equals(agentLogName)){
							agentPending.setPendingState(PendingForm.PENDING_DELEGATION_IN);
						}
					}
				}
			}
		}
	}
}
