package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.EnginexHelper;
import com.daldetec.workflow.ext.dao.PendingDao;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.UseroperateForm;
import com.daldetec.workflow.ext.util.Pagination;
import com.daldetec.workflow.ext.util.PendingCriterion;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 任务事务服务Service类
 */
public class PendingService {

	protected static Logger logger = Logger.getLogger(PendingService.class);

	protected DbHandleDao dao;

	protected PendingDao pendingDao;

	public PendingService(DbHandleDao dao) {
		this.dao = dao;
		this.pendingDao = new PendingDao(dao);
	}

	/**
	 * 创建任务事务
	 * 
	 * @param url
	 *            点击任务后打开的url
	 * @param ownerID
	 *            事务所有者ID
	 * @param ownerCN
	 *            事务所有者中文名
	 * @param ownerDeptName
	 *            事务所有者所在部门中文名
	 * @param workItemId
	 *            工件ID
	 * @param title
	 *            事务title
	 * @param senderCN
	 *            发起人中文名
	 * @param businessObjectId
	 *            业务对象ID
	 * @param processDefinitionId
	 *            流程模板ID
	 * @return PendingForm 任务事务对象
	 */
	public PendingForm createPending(String url, String ownerID, String ownerCN, String ownerDeptName, String workItemId,
			String title, String senderCN, Integer businessObjectId, String processDefinitionId) {
		// The work item id must be a decimal integer string. Otherwise new Integer throws
		// NumberFormatException before anything is saved. New pendings start running and unopened.
		PendingForm pending = new PendingForm();
		pending.setWorkItemId(new Integer(workItemId));
		pending.setTitle(title);
		pending.setOwnerID(ownerID);
		pending.setOwnerCN(ownerCN);
		pending.setOwnerDeptName(ownerDeptName);
		pending.setPendingState(PendingForm.PENDING_STATE_RUNNING);
		pending.setOpenState(PendingForm.PENDING_OPENSTATE_UNOPENED);
		pending.setBusinessObjectId(businessObjectId);
		pending.setProcessDefinitionId(processDefinitionId);
		pending.setSenderCN(senderCN);
		// The work item id is appended to the url unless the url already carries "workitemid=",
		// matched case-sensitively. With id 12, "a.jsp" becomes "a.jsp?workitemid=12" and
		// "a.jsp?x=1" becomes "a.jsp?x=1&workitemid=12". A null url leaves the parameter unset.
		if (url != null) {
			int i = url.indexOf("?");
			if (i < 0) {
				// A bare "?" is added even when the url is later kept as it is, so the stored
				// parameter always contains "?".
				url = url + "?";
			}
			i = url.indexOf("workitemid=");
			if (i >= 0) {
				pending.setParameter(url);
			} else {
				String param = workItemId == null ? "" : ("workitemid=" + workItemId);
				if (workItemId != null && !url.endsWith("?") && !url.endsWith("&"))
					param = "&" + param;
				pending.setParameter(url == null ? param : (url + param));
			}
		}
		pending.setCreateDate(new Date());
		pending.setRemark("");
		// The pending is saved before returning, so the caller gets the persisted object.
		dao.saveOrUpdate(pending);
		return pending;
	}

	/**
	 * 创建用户操作信息
	 * 
	 * @param pendingId
	 *            任务ID
	 * @param workItemId
	 *            工件ID
	 * @param ownerID
	 *            所有者ID
	 * @param ownerCN
	 *            人员中文名
	 * @return 用户操作信息对象
	 */
	public UseroperateForm createUserOperation(Integer pendingId, Integer workItemId, String ownerID, String ownerCN) {
		UseroperateForm userOperation = new UseroperateForm();
		userOperation.setPendingId(pendingId);
		userOperation.setWorkItemId(workItemId);
		userOperation.setPersonID(ownerID);
		userOperation.setPersonCN(ownerCN);
		// Every operation record created here gets write permission.
		userOperation.setPopedom(UseroperateForm.POPEDOM_WRITE);
		userOperation.setCreateDate(new Date());
		dao.saveOrUpdate(userOperation);

		return userOperation;
	}

	/**
	 * 获取用户处理任务
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param ownerId
	 *            所有者ID
	 * @return PendingForm 任务事务对象
	 */
	public PendingForm getPending(String workItemId, String ownerId) {
		// No state string is passed here; the three-argument overload takes a filter such as
		// "0,5,7".
		return pendingDao.getPendingForm(workItemId, ownerId, null);
	}

	/**
	 * 获取当前用户指定状态的工作项
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param ownerId
	 *            所有者ID
	 * @param stateString
	 *            任务事务状态字符串，用逗号或空格进行分隔，如："0,5,7,51"
	 * @return PendingForm 任务事务对象
	 */
	public PendingForm getPending(String workItemId, String ownerId, String stateString) {
		return pendingDao.getPendingForm(workItemId, ownerId, stateString);
	}

	/**
	 * 获取当前用户未处理工作项
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param ownerId
	 *            所有者ID
	 * @return PendingForm 任务事务对象
	 */
	public PendingForm getUndoPending(String workItemId, String ownerId) {
		return pendingDao.getPendingForm(workItemId, ownerId, PendingForm.PENDING_STATE_RUNNING.toString());
	}

	/**
	 * 获取当前用户已处理工作项
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param ownerId
	 *            所有者ID
	 * @return PendingForm 任务事务对象
	 */
	public PendingForm getDonePending(String workItemId, String ownerId) {
		return pendingDao.getPendingForm(workItemId, ownerId, PendingForm.PENDING_STATE_COMPLETED.toString());
	}

	/**
	 * 根据条件获取任务事务对象
	 * 
	 * @param criterion
	 *            待办任务查询条件，如任务标题、发起者姓名、发送起着部门、是否委托任务等
	 * @param handlers
	 *            查询字段以及是否查询，比如是否查询processdefinitionid;业务对象字段，比如业务编号、客户名称
	 * @return PendingForm列表
	 */
	public List getPendings(PendingCriterion criterion, Map handlers) {
		return pendingDao.getPendings(criterion, handlers);
	}

	/**
	 * 获取任务办理列表（具备分页功能）
	 * 
	 * @param pagination
	 *            分页类
	 * @param criterion
	 *            查询条件
	 * @param handlers
	 *            处理字符（包含关联的业务表对象数据查询条件）
	 * @return List 查询结果队列
	 */
	public List getPendings(Pagination pagination, PendingCriterion criterion, Map handlers) {
		return pendingDao.getPendings(pagination, criterion, handlers);
	}

	/**
	 * 获取指定工件号处于活动状态的任务列表
	 * 
	 * @param workItemId
	 *            工件ID
	 * @return List PendingForm对象列表
	 */
	public List getActivityPendingList(String workItemId) {
		return pendingDao.getActivityPendingList(workItemId);
	}

	/**
	 * 根据流实例ID获取其下工件号一致的处于活动状态的任务列表
	 * 
	 * @param processInstanceId
	 *            流实例ID
	 * @param ownerId
	 *            所有者ID
	 * @return List PendingForm对象列表
	 */
	public List getProcessPendingList(String processInstanceId, String ownerId) {
		return pendingDao.getProcessPendingList(processInstanceId, ownerId);
	}

	/**
	 * 打开任务
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param logname
	 *            所有者登录名
	 */
	public void openPending(String workItemId, String logname) {
		try {
			// Only the open flag changes, with the UNDO state passed as the source state. Failures
			// are logged, not rethrown, so the caller cannot tell whether the update took place.
			pendingDao.updatePendingOpenState(workItemId, logname, PendingForm.PENDING_STATE_UNDO, PendingForm.PENDING_OPENSTATE_OPENED);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 关闭任务
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param logname
	 *            所有者登录名
	 */
	public void closePending(String workItemId, String logname) {
		try {
			pendingDao.updatePendingOpenState(workItemId, logname, PendingForm.PENDING_STATE_UNDO,
					PendingForm.PENDING_OPENSTATE_UNOPENED);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 激活活动工作项，更改事务状态
	 * 
	 * @param workItemID
	 *            工件ID
	 * @param logName
	 *            所有者登录名
	 */
	public void activePending(String workItemID, String logName) {
		// Only pendings owned by logName change: waiting becomes running, and
		// delegation-out-waiting becomes delegation-out. Other states are left alone. The change
		// is made on the listed objects, and no dao call is made here.
		List pendingList = getActivityPendingList(workItemID);
		for (int i = 0; i < pendingList.size(); i++) {
			PendingForm pending = (PendingForm) pendingList.get(i);
			if (pending.getOwnerID().equals(logName)) {
				if (pending.getPendingState().equals(PendingForm.PENDING_STATE_WAITTING)) {
					pending.setPendingState(PendingForm.PENDING_STATE_RUNNING);
				} else if (pending.getPendingState().equals(PendingForm.PENDING_DELEGATION_OUT_WAITTING)) {
					pending.setPendingState(PendingForm.PENDING_DELEGATION_OUT);
				}
			}
		}
	}

	/**
	 * 挂起任务
	 * 
	 * @param workItemId
	 *            工件ID
	 */
	public void suspendPending(String workItemId) {
		try {
			// Suspension passes running as the source state; resumePending is the reverse. Errors
			// are only logged.
			pendingDao.updatePendingState(workItemId, PendingForm.PENDING_STATE_RUNNING,
					PendingForm.PENDING_STATE_SUSPENDED);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 恢复任务
	 * 
	 * @param workItemId
	 *            工件ID
	 */
	public void resumePending(String workItemId) {
		try {
			pendingDao.updatePendingState(workItemId, PendingForm.PENDING_STATE_SUSPENDED,
					PendingForm.PENDING_STATE_RUNNING);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 更新事务状态
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param logname
	 *            所有者登录名
	 * @param pendingState
	 *            事务状态
	 */
	public void updatePendingState(String workItemId, String logname, Integer pendingState) {
		// A null source state is passed on to the dao.
		updatePendingState(workItemId, logname, null, pendingState);
	}

	/**
	 * 更新事务状态
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param logname
	 *            所有者登录名
	 * @param sourcePendingState
	 *            事务状态变化前的事务状态
	 * @param targetPendingState
	 *            目标事务状态
	 */
	public void updatePendingState(String workItemId, String logname, String sourcePendingState,
			Integer targetPendingState) {
		try {
			pendingDao.updatePendingState(workItemId, logname, sourcePendingState, targetPendingState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取指定工件号的事务title
	 * 
	 * @param workItemId
	 *            工件ID
	 * @return 事务title
	 */
	public String getPendingTitle(String workItemId) {
		return pendingDao.getPendingTitle(workItemId);
	}

	/**
	 * 更新指定流实例的事务标题
	 * 
	 * @param processInstanceId
	 *            流实例ID
	 * @param title
	 *            标题
	 */
	public void updatePendingTitle(String processInstanceId, String title) {
		try {
			pendingDao.updatePendingTitle(processInstanceId, title);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 失效指定工件号的任务
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param logname
	 *            所有者登录名
	 */
	public void invalidatePending(String workItemId, String logname) {
		// The two codes are separated by a comma and a space, the format the state-string
		// parameter accepts.
		String pendingState = PendingForm.PENDING_STATE_COMPLETED + ", " + PendingForm.PENDING_STATE_CC;
		invalidatePending(workItemId, logname, pendingState);
	}

	/**
	 * 失效指定工件号的任务
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param logname
	 *            所有者登录名
	 * @param sourcePendingState
	 *            事务状态变化前的事务状态
	 */
	public void invalidatePending(String workItemId, String logname, String sourcePendingState) {
		try {
			pendingDao.invalidatePending(workItemId, logname, sourcePendingState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 完成指定工件号的任务
	 * 
	 * @param workItemId
	 *            工件ID
	 */
	public void completePending(String workItemId) {
		completePending(workItemId, PendingForm.PENDING_STATE_COMPLETED);
	}

	/**
	 * 完成指定工件号的任务
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param pendingState
	 *            事务状态
	 */
	public void completePending(String workItemId, Integer pendingState) {
		// A null logname goes to the three-argument overload. A call like completePending(id,
		// null) would be ambiguous between the String and Integer overloads and does not compile.
		completePending(workItemId, null, pendingState);
	}

	/**
	 * 指定登录名，完成指定工件号的任务
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param logname
	 *            所有者登录名
	 */
	public void completePending(String workItemId, String logname) {
		completePending(workItemId, logname, PendingForm.PENDING_STATE_COMPLETED);
	}

	/**
	 * 指定登录名、事务状态，完成指定工件号的任务
	 * 
	 * @param workItemId
	 *            工件ID
	 * @param logname
	 *            所有者登录名
	 * @param pendingState
	 *            事务状态
	 */
	public void completePending(String workItemId, String logname, Integer pendingState) {
		// The order matters: completed and CC pendings are invalidated first, then the relation
		// hook runs, then this pending is completed. Invalidation errors are only printed, so
		// completion still goes ahead.
		invalidatePending(workItemId, logname);
		// This hook does nothing here, so an override runs after invalidation and before
		// completion.
		completeRelationPending();
		try {
			// Unlike the other updates, a failure here is rethrown, and the user operation is then
			// not marked read.
			pendingDao.completePending(workItemId, logname, pendingState);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// 设置用户操作信息为已读状态
		EnginexHelper.enginex.getWorkflowAssistantService().setUserOperationRead(workItemId, logname);
	}

	/**
	 * 完成关联任务
	 */
	public void completeRelationPending() {
	}
}
