/*
 * Describes one workflow process: its identity, category, form, title, administrator, data-object
 * class name, the activities it contains and an authority table. Activities are indexed in two
 * separate maps, by id through addActivityCollection and by name through
 * addActivityCollectionByName, and each lookup reads the map that matches it.
 * getFirstActivityConfig resolves firstActivity as an activity id. The workflow interceptor and
 * the data-object class are resolved by reflection and cached once a load succeeds.
 */
package com.daldetec.workflow.ext.metadata;

import com.daldetec.engine.repository.metadata.ExtansionMetaData;
import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class WFProcessConfig extends ExtansionMetaData {
    String wfpId;

    String wfpLinkId;

    String wfpCategory;

    String wfpPojoName;

    String wfpFormName;

    String wfpTitle;

    String wfpPopedom;

    String wfpAdmin;

    String wfaWorkflowInstanceExtListener;

    String firstActivity; //指明启动流程的活动
    
    Class pojoCls;

    /**
     * Transient, so it is left out of Java serialization and rebuilt on first use afterwards.
     */
    transient AbstractWorkflowIntercepter singletonInstance;

    public HashMap wfpActivityCollection = new HashMap();

    public HashMap wfpActivityByName = new HashMap();

    public Hashtable authorityDefTable = new Hashtable();

    public WFActivityConfig getFirstActivityConfig() {
        if (firstActivity != null) return getActivityConfig(firstActivity);
        else return null;
    }

    public WFActivityConfig getActivityConfig(String activityId) {
        if (wfpActivityCollection.isEmpty()) return null;
        else return (WFActivityConfig) wfpActivityCollection.get(activityId);
    }
    
    /**
     * The emptiness test reads the id map, not the name map. A lookup by name therefore returns
     * null unless at least one activity was also added by id.
     */
    public WFActivityConfig getActivityConfigByName(String activityName) {
        if (wfpActivityCollection.isEmpty()) return null;
        else return (WFActivityConfig) wfpActivityByName.get(activityName);
    }

    /**
     * Keys by getWfaId(); a second activity with the same id replaces the first, and a null id is
     * accepted as a HashMap key.
     */
    public void addActivityCollection(WFActivityConfig acfg) {
        wfpActivityCollection.put(acfg.getWfaId(), acfg);
    }

    /**
     * Keys by getWfaName(), independent of the id map; equal names overwrite, so only the last
     * activity added under a name is found.
     */
    public void addActivityCollectionByName(WFActivityConfig acfg) {
        wfpActivityByName.put(acfg.getWfaName(), acfg);
    }

    public Map getWfpActivityCollection() {
        return wfpActivityCollection;
    }

    public String getWfpAdmin() {
        return wfpAdmin;
    }

    public void setWfpAdmin(String wfpAdmin) {
        this.wfpAdmin = wfpAdmin;
    }

    public String getWfpCategory() {
        return wfpCategory;
    }

    public void setWfpCategory(String wfpClass) {
        this.wfpCategory = wfpClass;
    }

    public String getWfpFormName() {
        return wfpFormName;
    }

    public void setWfpFormName(String wfpFormName) {
        this.wfpFormName = wfpFormName;
    }

    public String getWfpId() {
        return wfpId;
    }

    public void setWfpId(String wfpId) {
        this.wfpId = wfpId;
    }

    public String getWfpLinkId() {
        return wfpLinkId;
    }

    public void setWfpLinkId(String wfpLinkId) {
        this.wfpLinkId = wfpLinkId;
    }

    public String getWfpPojoName() {
        return wfpPojoName;
    }

    public void setWfpPojoName(String wfpPojoName) {
        this.wfpPojoName = wfpPojoName;
    }

    public String getWfpPopedom() {
        return wfpPopedom;
    }

    public void setWfpPopedom(String wfpPopedom) {
        this.wfpPopedom = wfpPopedom;
    }

    public String getWfpTitle() {
        return wfpTitle;
    }

    public void setWfpTitle(String wfpTitle) {
        this.wfpTitle = wfpTitle;
    }

    public Hashtable getAuthorityDefTable() {
        return authorityDefTable;
    }

    /**
     * Merges rather than replaces: equal keys are overwritten, others are kept, and a null table
     * throws NullPointerException.
     */
    public void addAuthorityDefTable(Hashtable authorityTable) {
        this.authorityDefTable.putAll(authorityTable);
    }

    public String getWfaWorkflowInstanceExtListener() {
        return wfaWorkflowInstanceExtListener;
    }

    public void setWfaWorkflowInstanceExtListener(
            String wfaWorkflowInstanceExtListener) {
        this.wfaWorkflowInstanceExtListener = wfaWorkflowInstanceExtListener;
    }

    /**
     * Caches only a success. While the class name is set but loading fails, each call retries and
     * returns null. Once an instance exists it is returned even if the class name is changed
     * later.
     */
    public AbstractWorkflowIntercepter getWorkflowIntercepterInstance() {
        if (this.getWfaWorkflowInstanceExtListener() != null
                && singletonInstance == null) {
            try {
                singletonInstance = (AbstractWorkflowIntercepter) Class
                        .forName(this.getWfaWorkflowInstanceExtListener())
                        .newInstance();
            } catch (Exception e) {
            }
        }
        return singletonInstance;
    }
    
	/**
	 * Same lazy pattern for the data-object class: a null name or an unloadable class returns null
	 * and is retried on the next call.
	 */
	public Class getPojoClass() {
		if (pojoCls != null) {
			return pojoCls;
		} else {
			try {
				if(wfpPojoName!=null){
					pojoCls = Class.forName(wfpPojoName);
				}
			} catch (Exception e) {
			}
		}
		return pojoCls;
	}

	public String getFirstActivity() {
		return firstActivity;
	}

	public void setFirstActivity(String firstActivity) {
		this.firstActivity = firstActivity;
	}

}
