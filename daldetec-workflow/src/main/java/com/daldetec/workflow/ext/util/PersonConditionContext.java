/*
 * Context handed to person-condition listeners. It carries the form and a DbHandleDao for lookups,
 * and collects user conditions as login names with matching department ids.
 */
package com.daldetec.workflow.ext.util;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 选人监听器的上下文
 */
public class PersonConditionContext {
    /**
     * lognameList and departmentIdList are parallel: put appends to both, so the same index pairs
     * a login name with its department.
     */
    private List lognameList = new ArrayList();
    private List departmentIdList = new ArrayList();
    //表单
    private IActionForm actionForm;
    //为了方便扩展，公开了dao
    private DbHandleDao dao;

    /**
     * Not set by the constructor; stays null until setCurrentPerson is called.
     */
    private BasicPersonInfo currentPerson;

    public PersonConditionContext(IActionForm actionForm, DbHandleDao dao) {
        super();
        this.actionForm = actionForm;
        this.dao = dao;
    }

    /**
     * 加入一个用户条件
     * @param logName
     * @param departmentId
     */
    public void put(String logName, Integer departmentId) {
        lognameList.add(logName);
        departmentIdList.add(departmentId);
    }
    
    public IActionForm getActionForm() {
        return actionForm;
    }
    public void setActionForm(IActionForm actionForm) {
        this.actionForm = actionForm;
    }
    public DbHandleDao getDao() {
        return dao;
    }
    public void setDao(DbHandleDao dao) {
        this.dao = dao;
    }
    /**
     * Returns the live list, so adding to it directly without adding to the other list breaks the
     * index pairing.
     */
    public List getLognameList() {
        return lognameList;
    }
    public List getDepartmentIdList() {
        return departmentIdList;
    }
    public BasicPersonInfo getCurrentPerson() {
        return currentPerson;
    }
    public void setCurrentPerson(BasicPersonInfo currentPerson) {
        this.currentPerson = currentPerson;
    }
}
