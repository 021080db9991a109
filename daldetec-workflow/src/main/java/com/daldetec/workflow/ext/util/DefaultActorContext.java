/*
 * Collects default actors for a workflow step as "logName,cnName,departmentName" strings and
 * returns them joined with ";" through ConversionService.listToString. It also carries two
 * DbHandleDao handles and the current person, so code that fills the list can query with them.
 */
package com.daldetec.workflow.ext.util;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.workflow.ext.service.ConversionService;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认执行人上下文
 *
 */
public class DefaultActorContext {

    /**
     * Raw list of comma-joined actor entries; put appends to it and getDefaultActors reads it in
     * insertion order.
     */
    private List defaultActorList = new ArrayList();
    private DbHandleDao dao;
    private DbHandleDao ecddao;
    private BasicPersonInfo curPerson;
    /**
     * Leaves dao, ecddao and curPerson null until their setters are called.
     */
    public DefaultActorContext() {
        super();
    }

    public DefaultActorContext(DbHandleDao dao, DbHandleDao ecddao, BasicPersonInfo curPerson) {
        super();
        this.dao = dao;
        this.ecddao = ecddao;
        this.curPerson = curPerson;
    }

    /**
     * 加入一个默认执行人
     * @param logName
     * @param cnName
     * @param departmentName
     */
    public void put(String logName, String cnName, String departmentName) {
        // For example put("u1", "User One", "Sales") stores "u1,User One,Sales"; the parts are
        // joined as given, and a null part becomes the text "null".
        defaultActorList.add(logName + "," + cnName + "," + departmentName);
    }

    public String getDefaultActors() {
        return ConversionService.listToString(defaultActorList, ";");
    }
    public void setDefaultActorList(List defaultActorList) {
        this.defaultActorList = defaultActorList;
    }
    public DbHandleDao getDao() {
        return dao;
    }
    public void setDao(DbHandleDao dao) {
        this.dao = dao;
    }
    public DbHandleDao getEcddao() {
        return ecddao;
    }
    public void setEcddao(DbHandleDao ecddao) {
        this.ecddao = ecddao;
    }
    public BasicPersonInfo getCurPerson() {
        return curPerson;
    }
    public void setCurPerson(BasicPersonInfo curPerson) {
        this.curPerson = curPerson;
    }
}
