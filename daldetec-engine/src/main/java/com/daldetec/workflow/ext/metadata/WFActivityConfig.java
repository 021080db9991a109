/*
 * Holds the definition of one workflow activity: its id and the node it maps to, its form and data
 * fields, whether it takes one or many participants and how it completes, return, pause, notify
 * and drive-other options, automatic next steps, fork and sub-process settings, and the class
 * names of its listeners. Most members are plain accessors. The logic lies in isMulti, which turns
 * the stored flag string into a boolean, and in the listener getters. Each listener getter loads a
 * class by name through reflection. When that name is unset or the class cannot be used, it falls
 * back to one shared interceptor, built from wfaActivityInstanceExtListener and cached in a
 * transient field.
 */
package com.daldetec.workflow.ext.metadata;

import com.daldetec.engine.repository.metadata.ExtansionMetaData;
import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;
import com.daldetec.workflow.ext.event.IActivityAuthListener;
import com.daldetec.workflow.ext.event.IActivityCompleteListener;
import com.daldetec.workflow.ext.event.IActivityDataListener;
import com.daldetec.workflow.ext.event.IActivityEventExtListener;
import com.daldetec.workflow.ext.event.IActivityEventListener;
import com.daldetec.workflow.ext.event.IActivityPersonListener;
import com.daldetec.workflow.ext.event.IProcessEventListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class WFActivityConfig extends ExtansionMetaData implements Serializable {
	
	/**
	 * Values for wfaIsMulti; isMulti compares only against completion_multi, so any other string
	 * counts as single.
	 */
	public static final String completion_single = "0";
	public static final String completion_multi = "1";
	public static final String completionStrategy_all = "All";//全部到达
	public static final String completionStrategy_any = "Any";//任意一个到达则结束
	public static final String completionStrategy_turn = "Turn";//轮询到指定人;  
	public static final String completionStrategy_scale = "Scale";//达成比例数
	public static final String completionStrategy_random = "Random";//随机选取，按照随机轮询的方式
	
	public static final String startStrategy_waiting = "waiting";//等待直到调用

	String wfaId;//活动的id
	String wfaLinkId; //活动对应的节点id
	String wfaName;
	String wfaFormName = null;
	/**
	 * Starts as an empty set rather than null, so callers can add conditions without calling the
	 * setter first; the setter replaces the instance as given.
	 */
	Set wfaPersonConditions =new HashSet();
	List wfaFormControlCollection = new ArrayList();
	/**
	 * The setter takes a raw List and assigns it unchecked, so the element type here is only what
	 * callers actually put in.
	 */
	List<WFActivityDataField> wfaDataFieldCollection = new ArrayList<WFActivityDataField>();
	String wfaIsMulti;// completion_single or completion_multi
	String wfaCompletionStrategy; //为all、any
	String wfaAutomationMode; //自动化模式；
	String wfaAllowReturn; 
	boolean wfaAllowReturnAuthor = false; 
	boolean wfaIfPause = false;
	boolean wfaIfNotifyOther = false;
	boolean wfaIfDriveOther = false;	
	String wfaAOtherProcess;
	String wfaANotifyProcess;
	String wfaAWaitProcess;
	String wfaAOtherActivity;
	/**
	 * Stays null until getWfaAOtherParticipants first runs and creates it.
	 */
	List wfaAOtherParticipants;
	/**
	 * Fully qualified class name of the fallback interceptor that getListenerInstance builds for
	 * every listener getter whose own class name is unset or cannot be loaded.
	 */
	String wfaActivityInstanceExtListener;
	/**
	 * Each of these listener fields holds a class name that the matching getter loads and
	 * instantiates anew on every call. That class needs a public no-argument constructor and must
	 * implement the getter's interface.
	 */
	String wfaProcessEventListener;
	String wfaActivityEventListener;
	String wfaActivityExtListener;
	String wfaActivityCompleteListener;
	String wfaActivityAuthListener;
	String wfaActivityPersonListener;
	String wfaActivityDataListener;

	//这里实际上需要一个path选取活动的条件，暂时无法确定这里是否需要多个
	String[] nextActivities; //后续的活动
	
	/**
	 * Cached fallback interceptor; being transient it is left out of Java serialization, so a
	 * deserialized config rebuilds it on first use from wfaActivityInstanceExtListener.
	 */
	transient AbstractWorkflowIntercepter singletonInstance;
	String wfaAutoNextActivity; //编辑流程时选择的下一节点名称
	List wfaAutoNextParticipants; //下一节点的参与者
	boolean forkActivity;//是否是分支
	String forkActivityName;
	
	String subProcess;	//子流程名称
	String subProcessStartActivity; //子流程开始的活动名称
	List subProcessStartParticipants;//启动子流程的参与者	
	
	public String getWfaAutoNextActivity() {
		return wfaAutoNextActivity;
	}

	public void setWfaAutoNextActivity(String wfaAutoNextActivity) {
		this.wfaAutoNextActivity = wfaAutoNextActivity;
	}

	public List getWfaAutoNextParticipants() {
		return wfaAutoNextParticipants;
	}

	public void setWfaAutoNextParticipants(List wfaAutoNextParticipants) {
		this.wfaAutoNextParticipants = wfaAutoNextParticipants;
	}	
	
	public boolean getWfaAllowReturnAuthor() {
		return wfaAllowReturnAuthor;
	}

	public void setWfaAllowReturnAuthor(boolean wfaAllowReturnAuthor) {
		this.wfaAllowReturnAuthor = wfaAllowReturnAuthor;
	}
	
	public String getWfaAutomationMode() {
		return wfaAutomationMode;
	}

	public void setWfaAutomationMode(String wfaAutomationMode) {
		this.wfaAutomationMode = wfaAutomationMode;
	}

	public List getWfaFormControlCollection() {
		return wfaFormControlCollection;
	}

	public void setWfaFormControlCollection(List wfaFormControlCollection) {
		this.wfaFormControlCollection = wfaFormControlCollection;
	}

	public String getWfaFormName() {
		return wfaFormName;
	}

	public void setWfaFormName(String wfaFormName) {
		this.wfaFormName = wfaFormName;
	}

	public String getWfaId() {
		return wfaId;
	}

	public void setWfaId(String wfaId) {
		this.wfaId = wfaId;
	}

	/**
	 * Returns the raw flag string despite the is-prefix, exactly like getWfaIsMulti; isMulti gives
	 * the boolean form.
	 */
	public String isWfaIsMulti() {
		return wfaIsMulti;
	}

	public void setWfaIsMulti(String wfaIsMulti) {
		this.wfaIsMulti = wfaIsMulti;
	}

	public String getWfaLinkId() {
		return wfaLinkId;
	}

	public void setWfaLinkId(String wfaLinkId) {
		this.wfaLinkId = wfaLinkId;
	}

	public String getWfaName() {
		return wfaName;
	}

	public void setWfaName(String wfaName) {
		this.wfaName = wfaName;
	}

	public Set getWfaPersonConditions() {
		return wfaPersonConditions;
	}

	public void setWfaPersonConditions(Set wfaPersonConditions) {
		this.wfaPersonConditions = wfaPersonConditions;
	}

	public String getWfaIsMulti() {
		return wfaIsMulti;
	}  
	
	/**
	 * Only the exact string completion_multi ("1") gives true. Null and "" are handled first so
	 * equals never runs on null, and "0", "multi" or " 1" all give false.
	 */
	public boolean isMulti(){
		if(wfaIsMulti == null || wfaIsMulti.length()==0){
			return false;
		}else{
			if(wfaIsMulti.equals(WFActivityConfig.completion_multi)){
				return true;
			}else{
				return false;
			}
		}
	}

	public String getWfaCompletionStrategy() {
		return wfaCompletionStrategy;
	}

	public void setWfaCompletionStrategy(String wfaCompletionStrategy) {
		this.wfaCompletionStrategy = wfaCompletionStrategy;
	}

	public String getWfaAllowReturn() {
		return wfaAllowReturn;
	}

	public void setWfaAllowReturn(String wfaAllowReturn) {
		this.wfaAllowReturn = wfaAllowReturn;
	}
	

	public String getWfaAOtherActivity() {
		return wfaAOtherActivity;
	}

	public void setWfaAOtherActivity(String wfaAOtherActivity) {
		this.wfaAOtherActivity = wfaAOtherActivity;
	}

	/**
	 * Never returns null: a missing list is created and stored, so items the caller adds stay in
	 * this config, and a later setter call with null is undone on the next get.
	 */
	public List getWfaAOtherParticipants() {
		if(wfaAOtherParticipants == null){
			wfaAOtherParticipants = new ArrayList();
		}
		return wfaAOtherParticipants;
	}

	public void setWfaAOtherParticipants(List wfaAOtherParticipants) {
		this.wfaAOtherParticipants = wfaAOtherParticipants;
	}

	public String getWfaAOtherProcess() {
		return wfaAOtherProcess;
	}

	public void setWfaAOtherProcess(String wfaAOtherProcess) {
		this.wfaAOtherProcess = wfaAOtherProcess;
	}

	public boolean getWfaIfDriveOther() {
		return wfaIfDriveOther;
	}

	public void setWfaIfDriveOther(boolean wfaIfDriveOther) {
		this.wfaIfDriveOther = wfaIfDriveOther;
	}

	public boolean getWfaIfPause() {
		return wfaIfPause;
	}

	public void setWfaIfPause(boolean wfaIfPause) {
		this.wfaIfPause = wfaIfPause;
	}

	public String getWfaActivityInstanceExtListener() {
		return wfaActivityInstanceExtListener;
	}

	public void setWfaActivityInstanceExtListener(
			String wfaActivityInstanceExtListener) {
		this.wfaActivityInstanceExtListener = wfaActivityInstanceExtListener;
	}

	public boolean isForkActivity() {
		return forkActivity;
	}

	public void setForkActivity(boolean forkActivity) {
		this.forkActivity = forkActivity;
	}

	public String getForkActivityName() {
		return forkActivityName;
	}

	public void setForkActivityName(String forkActivityName) {
		this.forkActivityName = forkActivityName;
	}

	public String getSubProcess() {
		return subProcess;
	}

	public void setSubProcess(String subProcess) {
		this.subProcess = subProcess;
	}

	public String getSubProcessStartActivity() {
		return subProcessStartActivity;
	}

	public void setSubProcessStartActivity(String subProcessStartActivity) {
		this.subProcessStartActivity = subProcessStartActivity;
	}

	public List getSubProcessStartParticipants() {
		return subProcessStartParticipants;
	}

	public void setSubProcessStartParticipants(List subProcessStartParticipants) {
		this.subProcessStartParticipants = subProcessStartParticipants;
	}

	/**
	 * Returns the cached instance when there is one; otherwise loads and instantiates the class
	 * named by wfaActivityInstanceExtListener. Any failure, including a class that is not an
	 * AbstractWorkflowIntercepter, is swallowed and leaves the cache null. The next call then
	 * tries again, and this method can return null.
	 */
	private AbstractWorkflowIntercepter getListenerInstance(){
		if(singletonInstance!=null){
			return singletonInstance;
		}
		if(getWfaActivityInstanceExtListener()!=null){
			try {
				singletonInstance = (AbstractWorkflowIntercepter)Class.forName(getWfaActivityInstanceExtListener()).newInstance();
			} catch (Exception e) {
			}			
		}
		return singletonInstance;
	}
	
	
	/**
	 * Every typed listener getter follows this pattern: a fresh instance of its own configured
	 * class on each call, or the shared interceptor when the name is null or loading,
	 * instantiating or casting throws. Returning getListenerInstance() here without a cast
	 * compiles only because AbstractWorkflowIntercepter implements this interface and each of the
	 * listener interfaces below. The result is null when neither class is usable.
	 */
	public IProcessEventListener getProcessEventListener(){
		if(wfaProcessEventListener!=null){
			try {
				return (IProcessEventListener)Class.forName(wfaProcessEventListener).newInstance();
			} catch (Exception e) {
			}
		}
		return getListenerInstance();		
	}	
	
	/**
	 * The configured instance is not cached, so any state a listener keeps is lost between calls,
	 * unlike the shared fallback.
	 */
	public IActivityEventListener getActivityEventListener(){
		if(wfaActivityEventListener!=null){
			try {
				return (IActivityEventListener)Class.forName(wfaActivityEventListener).newInstance();
			} catch (Exception e) {
			}
		}
		return getListenerInstance();
	}
	
	public IActivityEventExtListener getActivityExtListener(){
		if(wfaActivityExtListener!=null){
			try {
				return (IActivityEventExtListener)Class.forName(wfaActivityExtListener).newInstance();
			} catch (Exception e) {
			}
		}
		return getListenerInstance();
	}
	
	public IActivityCompleteListener getActivityCompleteListener(){
		if(wfaActivityCompleteListener!=null){
			try {
				return (IActivityCompleteListener)Class.forName(wfaActivityCompleteListener).newInstance();
			} catch (Exception e) {
			}
		}
		return getListenerInstance();
	}
	
	public IActivityPersonListener getActivityPersonListener(){
		if(wfaActivityPersonListener!=null){
			try {
				return (IActivityPersonListener)Class.forName(wfaActivityPersonListener).newInstance();
			} catch (Exception e) {
			}
		}
		return getListenerInstance();
	}
	
	public IActivityAuthListener getActivityAuthListener(){
		if(wfaActivityAuthListener!=null){
			try {
				return (IActivityAuthListener)Class.forName(wfaActivityAuthListener).newInstance();
			} catch (Exception e) {
			}
		}
		return getListenerInstance();
	}
	
	public IActivityDataListener getActivityDataListener(){
		if(wfaActivityDataListener!=null){
			try {
				return (IActivityDataListener)Class.forName(wfaActivityDataListener).newInstance();
			} catch (Exception e) {
			}
		}
		return getListenerInstance();
	}

	/**
	 * Returns the stored array itself, so element changes made by the caller are seen by this
	 * config.
	 */
	public String[] getNextActivities() {
		return nextActivities;
	}

	public void setNextActivities(String[] nextActivities) {
		this.nextActivities = nextActivities;
	}

	public String getWfaActivityEventListener() {
		return wfaActivityEventListener;
	}

	public void setWfaActivityEventListener(String wfaActivityEventListener) {
		this.wfaActivityEventListener = wfaActivityEventListener;
	}

	public String getWfaActivityExtListener() {
		return wfaActivityExtListener;
	}

	public void setWfaActivityExtListener(String wfaActivityExtListener) {
		this.wfaActivityExtListener = wfaActivityExtListener;
	}

	public String getWfaActivityCompleteListener() {
		return wfaActivityCompleteListener;
	}

	public void setWfaActivityCompleteListener(String wfaActivityCompletListener) {
		this.wfaActivityCompleteListener = wfaActivityCompletListener;
	}

	public String getWfaActivityAuthListener() {
		return wfaActivityAuthListener;
	}

	public void setWfaActivityAuthListener(String wfaActivityAuthListener) {
		this.wfaActivityAuthListener = wfaActivityAuthListener;
	}

	public String getWfaActivityPersonListener() {
		return wfaActivityPersonListener;
	}

	public void setWfaActivityPersonListener(String wfaActivityPersonListener) {
		this.wfaActivityPersonListener = wfaActivityPersonListener;
	}

	public String getWfaActivityDataListener() {
		return wfaActivityDataListener;
	}

	public void setWfaActivityDataListener(String wfaActivityDataListener) {
		this.wfaActivityDataListener = wfaActivityDataListener;
	}
	public String getWfaProcessEventListener() {
		return wfaProcessEventListener;
	}

	public void setWfaProcessEventListener(String wfaProcessEventListener) {
		this.wfaProcessEventListener = wfaProcessEventListener;
	}
	public boolean getWfaIfNotifyOther() {
		return wfaIfNotifyOther;
	}
	public void setWfaIfNotifyOther(boolean wfaIfNotifyOther) {
		this.wfaIfNotifyOther = wfaIfNotifyOther;
	}
	public String getWfaANotifyProcess() {
		return wfaANotifyProcess;
	}
	public void setWfaANotifyProcess(String wfaANotifyProcess) {
		this.wfaANotifyProcess = wfaANotifyProcess;
	}
	public String getWfaAWaitProcess() {
		return wfaAWaitProcess;
	}
	public void setWfaAWaitProcess(String wfaAWaitProcess) {
		this.wfaAWaitProcess = wfaAWaitProcess;
	}
	/**
	 * Returns the live list, so data fields added by callers become part of this activity.
	 */
	public List getWfaDataFieldCollection() {
		return wfaDataFieldCollection;
	}

	public void setWfaDataFieldCollection(
			List wfaDataFieldCollection) {
		this.wfaDataFieldCollection = wfaDataFieldCollection;
	}
	
}
