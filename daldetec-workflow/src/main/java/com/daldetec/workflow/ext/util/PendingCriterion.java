/*
 * Holds optional filters for pending work items and turns them into a SQL where clause over
 * columns prefixed "p.". Each value is written as a ? placeholder and appended to the caller's
 * params list in the same order. A set id overrides every other filter; otherwise each non-empty
 * field adds an " and" condition. Post mode swaps the owner filters for remark matches on postIds,
 * and date bounds are inlined as text. atts, tables and andOps are only stored and returned here.
 */
package com.daldetec.workflow.ext.util;

import com.daldetec.workflow.ext.service.ConversionService;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PendingCriterion implements Serializable{
    private String id;//obid
    private String workItemId;
    private String title;
    private String ownerID;
    private String ownerDeptName;
    private String pendingState;
    private String openState;
    private String businessObjectId;
    private String processDefinitionId;
    private String senderCN;
    private Date createStartDate;
    private Date createEndDate;
    private Date completedStartDate;
    private Date completedEndDate;
    /**
     * When true, toWhere ignores ownerID and ownerDeptName and filters by postIds instead.
     */
    private boolean isPost = false;
    /**
     * Read as Integer elements by toWherePost.
     */
    private List postIds;
    private String atts;
    private String tables;
    private String andOps;    
    
    public PendingCriterion() {
        super();
    }
    /** 条件中的值以?占位，按顺序加入params */
    public String toWhere(List params){
        return toWhere(null, params);
    }
    /**
     * Placeholders and params must stay in step, so the caller binds params by position in the
     * order they were added. A non-numeric string in an Integer field throws NumberFormatException
     * partway through, with earlier values already added.
     */
    public String toWhere(String alias, List params) {
        StringBuffer where = new StringBuffer("");
        // With id set, the result is just "where p.id=?" and params gains only that id.
        if(notNull(id)){
            where.append("where p.id=").append(param(params, new Integer(id)));
        }else{
            if(notNull(workItemId))
                where.append(" and p.workItemId=").append(param(params, new Integer(workItemId)));
            // Wrapping the title in % makes it a contains match; for example "leave" binds
            // "%leave%".
            if(notNull(title))
                where.append(" and p.title like ").append(param(params, "%" + title + "%"));
            if(isPost){
                where.append(toWherePost());
            }else{
                if(notNull(ownerID))
                    where.append(" and p.ownerID=").append(param(params, ownerID));
                if(notNull(ownerDeptName))
                    where.append(" and p.ownerDeptName=").append(param(params, ownerDeptName));
            }
            // pendingState may hold several comma-separated numbers; for example "1,2" adds 1 and
            // 2 and yields "in(?,?)".
            if(notNull(pendingState))
                where.append(" and p.pendingState in(").append(inParams(params, pendingState, true)).append(")");
            if(notNull(openState))
                where.append(" and p.openState=").append(param(params, new Integer(openState)));
            if(notNull(businessObjectId))
                where.append(" and p.businessObjectId=").append(param(params, new Integer(businessObjectId)));
            // Process definition ids are bound as strings, split on commas without trimming.
            if(notNull(processDefinitionId))
                where.append(" and p.processDefinitionId in(").append(inParams(params, processDefinitionId, false)).append(")");
            if(notNull(senderCN))
                where.append(" and p.senderCN =").append(param(params, senderCN));
            // Date bounds are quoted literals rather than params, so they add nothing to params.
            // The row date is reduced to yyyy-mm-dd text, so the bounds compare by day and are
            // inclusive.
            if(createStartDate != null)
                where.append(" and to_char(p.createDate, 'yyyy-mm-dd') >= '").append(ConversionService.DateToString(createStartDate, "-", false)).append("'");
            if(createEndDate != null)
                where.append(" and to_char(p.createDate, 'yyyy-mm-dd') <= '").append(ConversionService.DateToString(createEndDate, "-", false)).append("'");
            if(completedStartDate != null)
                where.append(" and to_char(p.completedDate, 'yyyy-mm-dd') >= '").append(ConversionService.DateToString(completedStartDate, "-", false)).append("'");
            if(completedEndDate != null)
                where.append(" and to_char(p.completedDate, 'yyyy-mm-dd') <= '").append(ConversionService.DateToString(completedEndDate, "-", false)).append("'");
            // Every condition starts with " and", so its first four characters become "where": "
            // and p.title like ?" turns into "where p.title like ?". With no filters the string
            // stays empty.
            if(where.length()>0)
                where.replace(0, 4, "where");
        }
        // Each "p." is replaced by alias exactly as passed.
        if(alias != null)
            return where.toString().replace("p.", alias);
        else
            return where.toString();
    }
    /**
     * Builds an OR group that, for each post id, matches remarks ending with ":id" or containing
     * ":id:"; for example 7 gives "p.remark like '%:7' or p.remark like '%:7:%'". The ids are
     * inlined, not bound.
     */
    private String toWherePost(){
        // No posts means " and 1=0 ", which matches no rows.
        if(postIds == null || postIds.size() == 0)
            return " and 1=0 ";
        String postWhere = " and (";
        for(int i = 0; i < postIds.size(); i++){
            Integer id = (Integer)postIds.get(i);
            postWhere += "p.remark like '%:" + id + "' or p.remark like '%:" + id + ":%' or ";
        }
        // Cuts "or " off the last " or " before the group is closed.
        postWhere = postWhere.substring(0, postWhere.length()-3);
        postWhere += ")";
        return postWhere;
    }
    /**
     * Whitespace-only strings count as set.
     */
    public boolean notNull(String s){
        return s != null && s.length() != 0;
    }
    /** 将值加入参数表，返回其占位符 */
    private static String param(List params, Object value){
        params.add(value);
        return "?";
    }
    /** 将逗号分隔的各值(numeric时为数字)加入参数表，返回其占位符 */
    private static String inParams(List params, String values, boolean numeric){
        String[] items = values.split(",");
        String marks = "";
        for(int i = 0; i < items.length; i++)
            marks += (i > 0 ? "," : "") + param(params, numeric ? (Object)new Integer(items[i].trim()) : items[i]);
        return marks;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setWorkItemId(String workItemId) {
        this.workItemId = workItemId;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }
    public void setOwnerDeptName(String ownerDeptName) {
        this.ownerDeptName = ownerDeptName;
    }
    public void setPendingState(String pendingState) {
        this.pendingState = pendingState;
    }
    public void setOpenState(String openState) {
        this.openState = openState;
    }
    public void setBusinessObjectId(String businessObjectId) {
        this.businessObjectId = businessObjectId;
    }
    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }
    public void setSenderCN(String senderCN) {
        this.senderCN = senderCN;
    }
    public void setCreateStartDate(Date createStartDate) {
        this.createStartDate = createStartDate;
    }
    public void setCreateEndDate(Date createEndDate) {
        this.createEndDate = createEndDate;
    }

    public void setCompletedStartDate(Date completedStartDate) {
        this.completedStartDate = completedStartDate;
    }
    public void setCompletedEndDate(Date completedEndDate) {
        this.completedEndDate = completedEndDate;
    }
    public boolean isPost() {
        return isPost;
    }
    public void setPost(boolean isPost) {
        this.isPost = isPost;
    }
    public List getPostIds() {
        return postIds;
    }
    public void setPostIds(List postIds) {
        this.postIds = postIds;
    }
    public String getOwnerID() {
        return ownerID;
    }
    public String getPendingState() {
        return pendingState;
    }
    public String getProcessDefinitionId() {
        return processDefinitionId;
    }
    public String getAtts() {
        return atts;
    }
    public void setAtts(String atts) {
        this.atts = atts;
    }
    public String getAndOps() {
        return andOps;
    }
    public void setAndOps(String andOps) {
        this.andOps = andOps;
    }
    public String getTables() {
        return tables;
    }
    public void setTables(String tables) {
        this.tables = tables;
    }
}
