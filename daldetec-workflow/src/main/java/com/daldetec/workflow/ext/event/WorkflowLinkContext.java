/*
 * Carries state between the steps that finish one activity and move to the next. It holds the
 * current person, the DAO, the work item ID, and the objects from before and after the activity.
 * Flags and options live in the result map under the public key constants. That map is also
 * returned to the client after the next-node submit.
 */
package com.daldetec.workflow.ext.event;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.easycare.org.model.BasicPersonInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作流链接对象 此对象保存一些工作流的流程信息，以便能正确进行活动进行与结束。
 */
public class WorkflowLinkContext {
	
	/** 缺省节点 */
	public static final String DEFAULT_ACTIVITY = "default activity";
	
	/** 缺省处理人 */
	public static final String DEFAULT_ACTOR = "default actor";
	
	/** 判断是否需要执行 */
	public static final String TOBECONTINUE = "to be continue";
	
	/** 完成策略 */
	public static final String COMPLETION_STRATEGY = "completion strategy";
	
	/** Actor的角色列表 */
	public static final String ACTOR_ROLES = "actor roles";
	
 			
	/**	当前数据库访问对象 */
	private DbHandleDao dao;

	/**	当前处理人的对象 */
	private BasicPersonInfo currentPerson;
	
	/**	活动结束前的对像 */
	private Object fromPOJO;
	
	/**	活动结束后的对像 */
	private Object toPOJO;
	
	/**	保存点击“下一节点”相关的一些信息 */
	private Map result = new HashMap();
	
	/**	当前活动ID号 */
	private String currentWorkItemId;
	
	/**
	 * Chains to the full constructor, so the continue flag is always set at creation.
	 */
	public WorkflowLinkContext() {
		this(null);
	}
	
	public WorkflowLinkContext(BasicPersonInfo curPerson) {
		this(curPerson, null);
	}
		
	public WorkflowLinkContext(BasicPersonInfo curPerson, Object fromPOJO) {
		this.currentPerson = curPerson;
		this.fromPOJO = fromPOJO;
		result.put(TOBECONTINUE, TOBECONTINUE);
	}
		
	public void setDefaultActivity(String activityId) {
		result.put(DEFAULT_ACTIVITY, activityId);
	}

	public String getDefaultActivity() {
		return (String) result.get(DEFAULT_ACTIVITY);
	}
	
	public void setDefaultActor(String actorLogName) {
		result.put(DEFAULT_ACTOR, actorLogName);
	}

	public String getDefaultActor() {
		return (String) result.get(DEFAULT_ACTOR);
	}
	
	/**
	 * The flag is the presence of the key, not its value, so removing the key is what makes
	 * toBeContinue return false.
	 */
	public void setToBeContinue(boolean toBeContinue) {
		if (toBeContinue) 
			result.put(TOBECONTINUE, TOBECONTINUE);
		else 
			result.remove(TOBECONTINUE);
	}
	
	public boolean toBeContinue() {
		return result.containsKey(TOBECONTINUE); 
	}

	public void setCompletionStrategy(boolean flag) {
		result.put(WorkflowLinkContext.COMPLETION_STRATEGY, flag);
	}
	
	/**
	 * Returns null, not false, until setCompletionStrategy has been called.
	 */
	public Boolean getCompletionStrategy() {
		return (Boolean) result.get(WorkflowLinkContext.COMPLETION_STRATEGY);
	}
	
	public List getActorRoles() {
		return (List) result.get(WorkflowLinkContext.ACTOR_ROLES);
	}
	
	public void setActorRoles(List actorRoles) {
		result.put(WorkflowLinkContext.ACTOR_ROLES, actorRoles);
	}

	/** 
	 * 取当前处理人
	 */
	public BasicPersonInfo getCurrentPerson() {
		return currentPerson;
	}
	
	public void setCurrentPerson(BasicPersonInfo currentPerson) {
		this.currentPerson = currentPerson;
	}
	
	/** 
	 * 取数据库访问对象
	 */
	public DbHandleDao getDao() {
		return dao;
	}

	public void setDao(DbHandleDao dao) {
		this.dao = dao;
	}
	
	/** 
	 * 取活动结束前的POJO
	 */
	public Object getFromPOJO() {
		return fromPOJO;
	}
	
	public void setFromPOJO(Object fromPOJO) {
		this.fromPOJO = fromPOJO;
	}
	
	/** 
	 * 取活动结束后的POJO
	 */
	public Object getToPOJO() {
		return toPOJO;
	}
	
	public void setToPOJO(Object toPOJO) {
		this.toPOJO = toPOJO;
	}
	
	/** 
	 * 取事件结果 用于点击“下一节点”提交事件时，返回一些结果信息给客户端
	 */
	public Map getResult() {
		return result;
	}
	
	/**
	 * Replaces the whole map, so flags and defaults stored earlier are gone. A null map makes the
	 * accessors backed by it throw NullPointerException.
	 */
	public void setResult(Map result) {
		this.result = result;
	}
	
	/** 
	 * 取工作项ID
	 */
	public String getCurrentWorkItemId() {
		return currentWorkItemId;
	}
	
	public void setCurrentWorkItemId(String currentWorkItemId) {
		this.currentWorkItemId = currentWorkItemId;
	}
	
	
}
