/*
 * Contract for a form that drives actor selection. It exposes the selection mode, the previous,
 * first and change activities, the default actor, the current person and work item, the activity
 * and process-instance extensions, and the business class.
 */
package com.daldetec.workflow.ext.util;

import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.ext.model.ProcessInstanceExtForm;

/**
 * 选人控制表单的接口
 */
public interface IUserSelectForm {
    //选人模式
    public static final String MODE_PERSON = "person";
    public static final String MODE_POST 	= "post";    
    
    /**
     * Expected to be MODE_PERSON or MODE_POST, though nothing in the interface enforces it.
     */
    public String getMode();
    public String getPreActivity();
    public String getFirstActivity();
    public String getChangeActivity();
    public String getDefaultActor();
    public void setDefaultActor(String defaultActor);
    public BasicPersonInfo getCurrentPersonInfo();
    public void setChangeActivity(String changeActivity);    
    public void setPreActivity(String preActivity);
    public void setPreActivityCN(String preActivityCN);
    public void setFirstActivity(String firstActivity);
    public void setFirstActivityCN(String firstActivityCN);
    public void setMode(String mode);
    public String getCurrentWorkItemID();
    public void setCurrentWorkItemID(String currentWorkItemId);
    public Object getActivityExt();    
    public ProcessInstanceExtForm getProcessInstanceExt();
    
    //获取业务class对象
    public Class getBizClass();
    
}
