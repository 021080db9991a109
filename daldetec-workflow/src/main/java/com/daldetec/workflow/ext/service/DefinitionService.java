/*
 * Gives read access to process and activity definitions stored in WFDefinitions. Process ids may
 * carry a version suffix starting at "_vv_"; getRealWfid strips it, so all versions share one
 * configuration. The lookups go through getProcessConfig. Activity lookups return null when an
 * argument, process or activity is missing, while the name listings return an empty list for an
 * unknown process. Uploading a definition always fails; configuration files are added through
 * WFDefinitions instead.
 */
package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.dao.WorkflowDao;
import com.daldetec.workflow.ext.exception.WorkflowMessageException;
import com.daldetec.workflow.ext.metadata.WFActivityConfig;
import com.daldetec.workflow.ext.metadata.WFAuthority;
import com.daldetec.workflow.ext.metadata.WFDefinitions;
import com.daldetec.workflow.ext.metadata.WFProcessConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 获得环节、流程定义信息。
 */
public class DefinitionService
{
		
	protected WorkflowDao workflowDao;

	public DefinitionService(DbHandleDao dbHandleDao)
	{
		workflowDao = new WorkflowDao(dbHandleDao);
	}
	
	/**
	 * 上传流程定义文件。
	 * 
	 * @param is	流程定义文件
	 * @throws Exception	 始终抛出，不支持此特性
	 */
	public void uploadProcessDefinition(InputStream is) throws Exception
	{
		// Always throws; in this class, definitions are added through addConfigFile.
		throw new WorkflowMessageException("工作流引擎代理不支持此特性.");
	}
	
	/**
     * 获得流程配置信息。
     * @param processID 流程定义ID
     */
    public WFProcessConfig getProcessConfig(String processID) 
    {
    	String wfid = getRealWfid(processID);
        return WFDefinitions.getProcessConfig(wfid);
    }
	
    /**
     * 获得流程环节的名称。
     * 
     * @param processDefinitionId	流程定义ID
     * @param activityId	环节ID（环节定义ID）
     * @return String	环节的名称
     */
    public String getActivityNameByID(String processDefinitionId, String activityId) 
    {
        WFActivityConfig activityConfig = getActivityConfig(processDefinitionId, activityId);
        return activityConfig == null ? null : activityConfig.getWfaName();
    }
    
    public WFActivityConfig getActivityConfig(String processDefinitionId, String activityDefId) 
    {
        // Null ids are checked first because getRealWfid calls indexOf on the id and would throw.
        if (processDefinitionId == null || activityDefId == null)
        {
            return null;
        }
        processDefinitionId = getRealWfid(processDefinitionId);
        WFProcessConfig wfc = getProcessConfig(processDefinitionId);
        if (wfc == null)
        {
            return null;
        }
        return wfc.getActivityConfig(activityDefId);
    }
    
    public WFActivityConfig getActivityConfigByName(String processDefinitionId, String activityName) 
    {
        if (processDefinitionId == null || activityName == null)
        {
            return null;
        }
        processDefinitionId = getRealWfid(processDefinitionId);
        WFProcessConfig wfc = getProcessConfig(processDefinitionId);
        if (wfc == null)
        {
            return null;
        }
        return wfc.getActivityConfigByName(activityName);
    }


    /**
     * This method and getMultiCompleteStrategy share the same cascade: a null argument, an unknown
     * process or an unknown activity gives null.
     */
    public String getMultiMode(String processDefinitionId, String activityId) 
    {
        if (processDefinitionId == null || activityId == null)
            return null;
        WFProcessConfig wfc = getProcessConfig(processDefinitionId);
        if (wfc == null)
            return null;
        WFActivityConfig wfa = wfc.getActivityConfig(activityId);
        if (wfa != null)
        {
            return wfa.getWfaIsMulti();
        } else
        {
            return null;
        }
    }

    public String getMultiCompleteStrategy(String processDefinitionId, String activityId) 
    {
        if (processDefinitionId == null || activityId == null)
            return null;
        WFProcessConfig wfc = getProcessConfig(processDefinitionId);
        if (wfc == null)
            return null;
        WFActivityConfig wfa = wfc.getActivityConfig(activityId);
        if (wfa != null)
        {
            return wfa.getWfaCompletionStrategy();
        } else
        {
            return null;
        }
    }

    /**
     * The result depends only on the process id, with any version suffix removed. There is no null
     * check, so a null id throws in getRealWfid.
     */
    public WFActivityConfig getFirstActivityConfig(String processDefinitionId, boolean bNewVersion) 
    {
        WFProcessConfig wfc = getProcessConfig(processDefinitionId);
        if (wfc != null)
        {
            return wfc.getFirstActivityConfig();
        } else
        {
            return null;
        }
    }

    /**
     * 添加流程定义。
     */
    public void addConfigFile(String wfPathFile) throws Exception  {

        WFDefinitions.addConfigFile(wfPathFile, false);
    }

    private String getRealWfid(String wfid)
    {
    	// Cuts at the first "_vv_" only when it is past position 0. For example, "leave_vv_3"
    	// becomes "leave", while "_vv_x" and ids without the marker come back unchanged.
    	int vIndex = wfid.indexOf("_vv_");
    	String realWfid = wfid;
    	if (vIndex > 0)
    	{
    		realWfid = wfid.substring(0, vIndex);
    	}
    	
    	return realWfid;
    }

	
	/**
	 * 根据流程定义ＩＤ，获得该流程定义下的所有活动名称（不含路径、调度等内部环节）。
	 * 
	 * @param processDefinitionId	流程定义ID
	 * @return List	返回一个活动名称列表
	 */
	public List getActivityNames(String processDefinitionId)
	{
		List allNames = getAllActivityNames(processDefinitionId);
		List names = new ArrayList();
		
		for (int i = 0; i < allNames.size(); i++)
		{
			String name = (String) allNames.get(i);
			// Skips the internal names listed here by exact, case-sensitive comparison, plus any
			// name containing _VIRTUAL_; a null name throws.
			if (        name.equals("路径")
					 || name.equals("调度")
					 || name.equals("start")
					 || name.equals("DEFAULT")
					 || name.indexOf("_VIRTUAL_") >= 0
					)
			{
				continue;
			}
			names.add(name);
		}
		return names;
	}
	
	/**
	 * 根据流程定义ＩＤ，获得该流程定义下的所有活动名称。
	 * 
	 * @param processDefinitionId	流程定义ID
	 * @return List	返回一个活动名称列表
	 */
	public List getAllActivityNames(String processDefinitionId)
	{
		WFProcessConfig wfc = getProcessConfig(processDefinitionId);		
		List names = new ArrayList();
		if (wfc == null)
			return names;
		// Names come out in the map's iteration order, so the list order depends on the map
		// implementation. Duplicate names are kept.
		Map activityList = wfc.getWfpActivityCollection();
		
		Iterator itor = activityList.values().iterator();
		while (itor.hasNext())
		{
			WFActivityConfig wfa = (WFActivityConfig) itor.next();
			
			names.add(wfa.getWfaName());
		}		
		
		return names;
	}
	
	public WFAuthority getAuthority(String processID, String authID)
	{
		WFProcessConfig wfc = getProcessConfig(processID);
        if (wfc != null)
        {
        	// Reads the authority table directly; an unknown authID gives null, just as an unknown
        	// process does.
        	return (WFAuthority) wfc.authorityDefTable.get(authID);
        }
		return null;
	}
}
