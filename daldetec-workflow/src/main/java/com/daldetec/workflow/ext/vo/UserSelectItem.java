/*
 * Pairs one activity name with the user choice for that activity, held both as an organization
 * tree and as an encoded user string, together with a flag for whether the handlers may be
 * changed. toString joins the activity name and the user string with the shared separator.
 * isSingleLeaf passes the tree to ConversionService.isTreeSingleLeaf.
 */
package com.daldetec.workflow.ext.vo;

import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.workflow.ext.service.ConversionService;

import java.io.Serializable;

/**
 * 单个活动用户信息，包括活动名称、用户选择状态、用户树数据和用户字符串。
 * 
 */
public class UserSelectItem implements Serializable {
	/**
	 * This field is public, static and not final, so reassigning it changes the output of every
	 * toString call made afterwards.
	 */
	public static String userSelectItemFields_spliter = "##";
	
	/**
     * 用户选择状态 是否允许用户修改处理人员
     */
	private boolean selected = false;
	
    /**
     * 活动名称
     */
    private String activityName;
    
    /**
     * 用户树数据
     */
    private IECTreeNodeForOrg userTree;

    /**
     * 用户字符串（数据结构为“tree2String”的逆操作），规范：
     * <p>
     * 如果是单人（orgUnitType为"Department"）:"highPersonID/Name",(orgManagerID=orgID)(0=orgLevel)
     * <p>
     * 如果是过程参与者/部门多人（orgUnitType为"Department":
     * "orgID{megerType{weightPerHigh/Name,weightPerLow/Name,...},...,childOrgID,..."
     * ,(orgManagerID=orgID)(orgLevel)
     * <br>
     * 如果是岗位多人（orgUnitType为"Post"）:"postID{mergerType{weightPerHigh/Name,weightPerLow/Name},...},(0)(orgLevel)"
     */
    private String userString;
    
    /**
     * Leaves every field null and selected false until the setters are called.
     */
    public UserSelectItem(){
    	
    }
    
    public UserSelectItem(String activityName){
    	this.activityName = activityName;
    }

    /**
     * Sets the two fields that toString uses; the tree remains null until setUserTree is called.
     */
    public UserSelectItem(String activityName,String userString){
    	this.activityName = activityName;
    	this.userString =userString ;
    }

    public boolean getSelected(){
    	return this.selected;
    }
    
    public void setSelected(boolean selected){
    	this.selected = selected;
    }
    
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public IECTreeNodeForOrg getUserTree() {
        return userTree;
    }

    public void setUserTree(IECTreeNodeForOrg userTree) {
        this.userTree = userTree;
    }

    public String getUserString() {
        return userString;
    }
    
    public void setUserString(String userString) {
        this.userString = userString;
    }

    /**
     * 当前用户组织列表是否只有单一叶节点节点
     */
    public boolean isSingleLeaf() {
    	// userTree is null unless setUserTree has run, so in that case the result depends on how
    	// isTreeSingleLeaf handles null.
    	return ConversionService.isTreeSingleLeaf(this.userTree);

    }
    
    /**
     * For example, activity "A" with user string "u1/Name" gives "A##u1/Name". A null field is
     * written as the text "null" by string concatenation.
     */
    public String toString() {
   		return
		    activityName+UserSelectItem.userSelectItemFields_spliter+
		    userString;
    }
}
