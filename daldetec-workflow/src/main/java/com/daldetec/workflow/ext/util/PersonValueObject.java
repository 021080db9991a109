/*
 * Holds a person's id, login name, display name and department, built from a query row or from
 * explicit values. It turns itself into a leaf "person" node of the organisation tree under its
 * department id.
 */
package com.daldetec.workflow.ext.util;

import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.workflow.ext.org.OrganizationNode;

/**
 * 人员值对象，可转换为组织树节点
 */
public class PersonValueObject {
    private String id;
    private String logName;
    private String cnName;
    private String departmentId;
    private String departmentName;

    public PersonValueObject() {
        super();
    }
    /**
     * Expects values in the order id, logName, cnName, departmentId, departmentName. A short array
     * or a null element stops the copy at that point: the exception is printed and the remaining
     * fields stay null, so a four-element row leaves departmentName null.
     */
    public PersonValueObject(Object[] values) {
        try {
            this.id = values[0].toString();
            this.logName = values[1].toString();
            this.cnName = values[2].toString();
            this.departmentId = values[3].toString();
            this.departmentName = values[4].toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * departmentName is left null here.
     */
    public PersonValueObject(String id, String logName, String cnName, String departmentId) {
        super();
        this.id = id;
        this.logName = logName;
        this.cnName = cnName;
        this.departmentId = departmentId;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getLogName() {
        return logName;
    }
    public void setLogName(String logName) {
        this.logName = logName;
    }
    public String getCnName() {
        return cnName;
    }
    public void setCnName(String cnName) {
        this.cnName = cnName;
    }
    
    public String getDepartmentId() {
        return departmentId;
    }
    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }
    public String getDepartmentName() {
        return departmentName;
    }
    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }
    
    public String toString(){
        return cnName;
    }
    /**
     * Two persons are equal when login name and department id match; id, cnName and departmentName
     * are ignored. A null logName or departmentId on this object makes the result false.
     */
    public boolean equals(Object obj){
        if(!(obj instanceof PersonValueObject)){
            return false;
        }
        PersonValueObject person = (PersonValueObject)obj;
        try {
            if(this.getLogName().equals(person.getLogName())
               && this.getDepartmentId().equals(person.getDepartmentId())){
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
    /**
     * The node's identifier is the login name and its parent code is the department id, so it sits
     * under that department's node.
     */
    public IECTreeNodeForOrg toEcTreeNodeForOrg(){
        IECTreeNodeForOrg node = new OrganizationNode();
        node.setIdentifier(logName);
        node.setDescription(cnName);
        node.setParentCd(departmentId);
        node.setType("person");
        node.setLeaf(true);
        return node;
    }
    /**
     * Builds the same node as toEcTreeNodeForOrg.
     */
    public IECTreeNodeForOrg toNode(){
        OrganizationNode node = new OrganizationNode();
        node.setIdentifier(logName);
        node.setDescription(cnName);
        node.setParentCd(departmentId);
        node.setType("person");
        node.setLeaf(true);
        return node;
    }
}
