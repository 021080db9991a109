/*
 * Reads process definitions through WorkflowEngine and serves the daldetec extension settings,
 * WFProcessConfig and WFActivityConfig, carried in their extended attributes. Uploaded XPDL is
 * parsed, stored as a package in the engine's process repository, and its first process's config
 * is put into the static WFDefinitions cache. Process and activity config lookups try that cache
 * first; on a miss they read the extension from the engine's definition, stamp ids and names onto
 * it and add it to the cache. Engine failures are rethrown as WorkflowMessageException.
 * removeProcess clears the repository package, the DAO record and the cache entry.
 */
package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.engine.repository.metadata.RepositoryException;
import com.daldetec.engine.service.ServerConfig;
import com.daldetec.workflow.engine.WorkflowEngine;
import com.daldetec.workflow.ext.dao.ExtWorkflowDao;
import com.daldetec.workflow.ext.exception.WorkflowMessageException;
import com.daldetec.workflow.ext.metadata.WFActivityConfig;
import com.daldetec.workflow.ext.metadata.WFDefinitions;
import com.daldetec.workflow.ext.metadata.WFProcessConfig;
import com.daldetec.xpdl.model.activity.Activity;
import com.daldetec.xpdl.model.misc.ExtendedAttributes;
import com.daldetec.xpdl.model.pkg.XPDLPackage;
import com.daldetec.xpdl.model.transition.Transition;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;
import com.daldetec.xpdl.parser.dom4j.Dom4JXPDLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.wfmc.wapi.WMWorkflowException;

public class ExtDefinitionService extends DefinitionService {
	private WorkflowEngine engine;
	/**
	 * Also assigned to the superclass's workflowDao in the constructor, so both levels share one
	 * ExtWorkflowDao.
	 */
	ExtWorkflowDao workflowDao;

	public ExtDefinitionService(DbHandleDao dao, WorkflowEngine engine) {
		super(dao);
		workflowDao = new ExtWorkflowDao(dao);
		super.workflowDao = workflowDao;
		this.engine = engine;
	}

	@Override
	public void uploadProcessDefinition(InputStream is) throws Exception {
		Dom4JXPDLParser parser = new Dom4JXPDLParser();
		XPDLPackage pkg = parser.parse(is);
		// The multi-version setting from ServerConfig is passed to the repository together with
		// the package.
		engine.getServiceManager().getProcessRepository().createPackage(pkg, ServerConfig.getMultiVersionType());
		// get WorkflowProcess
		WorkflowProcess process = pkg.getWorkflowProcess(0);
		// 更新config对象
		updateWFConfig(process);
		is.close();
	}

	/**
	 * <p>
	 * Description: 获取start活动之后第一个活动的定义信息
	 * </p>
	 * 
	 * @param processDefinitionId
	 * @param isNewVersion
	 */
	@Override
	public WFActivityConfig getFirstActivityConfig(String processDefinitionId,
			boolean isNewVersion) {
		WorkflowProcess process = getWorkflowProcess(processDefinitionId,
				isNewVersion);
		if (process == null)
			return null;
		// Takes the activity literally named start and returns the config of the target of the
		// first transition leaving it, in transition-array order; this config is built directly
		// and is not cached.
		Activity startActivity = process.getActivityByName("start");
		String startActivityId = startActivity.getId();
		for (int i = 0; i < process.getTransition().length; i++) {
			Transition transition = process.getTransition()[i];
			if (transition.getFrom().equals(startActivityId)) {
				Activity nextActivity = process
						.getActivityById(transition.getTo());
				return getActivityConfig(nextActivity);
			}
		}
		return null;
	}

	public List getProcessList() {
		return workflowDao.getProcessList();
	}

	public void removeProcess(String processDefinitionId) {
		// 流程包从流程库中删除(连同其流程定义和内存中的缓存，并通知定时器服务)
		WorkflowProcess process = getWorkflowProcess(processDefinitionId, false);
		// When the engine has no process for the id, only the DAO record and the cache entry are
		// removed.
		if (process != null) {
			try {
				engine.getServiceManager().getProcessRepository().deletePackage(process.getPackage().getId());
			} catch (RepositoryException e) {
				// A repository failure ends the call before the DAO record or cache entry are
				// touched.
				throw new WorkflowMessageException("不能删除流程定义[" + processDefinitionId + "].", e);
			}
		}
		workflowDao.removeProcess(processDefinitionId);
		WFDefinitions.removeWFConfig(processDefinitionId);
	}

	/**
	 * Only a process carrying a daldetec extension gets a cache entry; its wfpId and wfpLinkId are
	 * both set to the engine's process id.
	 */
	public void updateWFConfig(WorkflowProcess process) {
		if (process == null)
			return;
		WFProcessConfig processConfig;

		ExtendedAttributes atts = process.getExtendedAttributes();
		if (atts != null && atts.getDaldetecExtension() != null) {
			processConfig = (WFProcessConfig) atts.getDaldetecExtension();
			processConfig.setWfpId(process.getId());
			processConfig.setWfpLinkId(process.getId());
			WFDefinitions.addWFConfig(processConfig);
		}
	}

	/**
	 * <p>
	 * Description: 获取流程的扩展定义，缓存中没有时从流程定义中读取并存入缓存
	 * </p>
	 * 
	 * @param processID
	 */
	@Override
	public WFProcessConfig getProcessConfig(String processID) {
		// getRealWfid returns its argument unchanged, so the cache key is the id as given.
		String wfid = getRealWfid(processID);
		WFProcessConfig processConfig = WFDefinitions.getProcessConfig(wfid);
		// On a miss where the process has no extension, null is returned and nothing is cached, so
		// the next call asks the engine again.
		if (processConfig == null) {
			WorkflowProcess process = getWorkflowProcess(wfid, false);
			if (process == null) {
				return null;
			}
			ExtendedAttributes atts = process.getExtendedAttributes();
			if (atts != null && atts.getDaldetecExtension() != null) {
				processConfig = (WFProcessConfig) atts.getDaldetecExtension();
				processConfig.setWfpId(process.getId());
				processConfig.setWfpLinkId(process.getId());
				WFDefinitions.addWFConfig(processConfig);
			}
		}
		return processConfig;
	}

	/**
	 * <p>
	 * Description: 获取最新版本流程的ID
	 * </p>
	 * 
	 * @param processID
	 */
	public String getLatestProcessDefinitionID(String processID) {
		// True asks the engine for the newest version; when it finds none, the given id is
		// returned unchanged.
		WorkflowProcess wf = getWorkflowProcess(processID, true);
		if (wf != null) {
			processID = wf.getId();
		}
		return processID;
	}

	/**
	 * <p>
	 * Description: 根据活动名称获取活动的定义信息
	 * </p>
	 * 
	 * @param processDefinitionId
	 * @param activityName
	 */
	@Override
	public WFActivityConfig getActivityConfigByName(String processDefinitionId,
			String activityName) {
		if (processDefinitionId == null || activityName == null) {
			return null;
		}
		processDefinitionId = getRealWfid(processDefinitionId);
		// Activity configs are cached inside their process config, so a process without a daldetec
		// extension yields null for every activity.
		WFProcessConfig processConfig = getProcessConfig(processDefinitionId);

		if (processConfig == null)
			return null;

		WFActivityConfig activityConfig = processConfig
				.getActivityConfigByName(activityName);

		if (activityConfig == null) {
			// 如果缓存中没有，则从流程定义中读取，并将读取到的内容存入缓存中
			WorkflowProcess process = getWorkflowProcess(processDefinitionId,
					false);
			Activity activity = process.getActivityByName(activityName);
			if (activity != null) {
				ExtendedAttributes attribute = activity
						.getExtendedAttributes();
				if (attribute != null) {
					activityConfig = (WFActivityConfig) attribute
							.getDaldetecExtension();
					if (activityConfig == null)
						return null;
					// wfaId and wfaLinkId take the activity's name; wfaName falls back to that
					// name only when it is null or empty.
					activityConfig.setWfaId(activity.getName());
					if (activityConfig.getWfaName() == null
							|| activityConfig.getWfaName().length() == 0)
						activityConfig.setWfaName(activity.getName());
					activityConfig.setWfaLinkId(activity.getName());
					// The config is registered in both collections of the process config, so it is
					// not read from the engine again.
					processConfig.addActivityCollection(activityConfig);
					processConfig
							.addActivityCollectionByName(activityConfig);
				}
			}
		}
		return activityConfig;
	}

	/**
	 * <p>
	 * Description: 根据活动ID获取活动的定义信息
	 * </p>
	 * 
	 * @param processDefinitionId
	 * @param activityId
	 */
	@Override
	public WFActivityConfig getActivityConfig(String processDefinitionId,
			String activityId) {
		if (processDefinitionId == null || activityId == null) {
			return null;
		}
		processDefinitionId = getRealWfid(processDefinitionId);
		WFProcessConfig processConfig = getProcessConfig(processDefinitionId);

		if (processConfig == null)
			return null;

		WFActivityConfig activityConfig = processConfig
				.getActivityConfig(activityId);

		if (activityConfig == null) {
			// 如果缓存中没有，则从流程定义中读取，并将读取到的内容存入缓存中
			WorkflowProcess process = getWorkflowProcess(processDefinitionId,
					false);
			// On a miss the activity is found by its XPDL id, but the stored config is still
			// stamped with the activity's name as wfaId.
			Activity activity = process.getActivityById(activityId);
			if (activity != null) {
				ExtendedAttributes attribute = activity
						.getExtendedAttributes();
				if (attribute != null) {
					activityConfig = (WFActivityConfig) attribute
							.getDaldetecExtension();
					if (activityConfig == null)
						return null;
					activityConfig.setWfaId(activity.getName());
					if (activityConfig.getWfaName() == null
							|| activityConfig.getWfaName().length() == 0)
						activityConfig.setWfaName(activity.getName());
					activityConfig.setWfaLinkId(activity.getName());
					processConfig.addActivityCollection(activityConfig);
					processConfig
							.addActivityCollectionByName(activityConfig);
				}
			}
		}
		return activityConfig;
	}

	/**
	 * 获取流程下的所有活动名称
	 * 
	 * @param processDefinitionId
	 */
	@Override
	public List getAllActivityNames(String processDefinitionId) {
		// Names follow the process's activity-array order; an unknown process yields an empty list
		// rather than null.
		WorkflowProcess process = getWorkflowProcess(processDefinitionId, false);
		List names = new ArrayList();
		if (process == null)
			return names;
		Activity[] activityList = process.getActivity();
		for (int i = 0; i < activityList.length; i++) {
			Activity activity = activityList[i];
			names.add(activity.getName());
		}
		return names;
	}

	/**
	 * <p>
	 * Description: 根据XPDL活动信息获取定义文件的活动中的扩展定义
	 * </p>
	 * 
	 * @param activity
	 */
	public WFActivityConfig getActivityConfig(Activity activity) {
		// Stamps the extension returned by the activity with the activity's name and leaves
		// WFDefinitions untouched.
		if (activity != null) {
			ExtendedAttributes attribute = activity.getExtendedAttributes();
			if (attribute != null) {
				WFActivityConfig activityConfig = (WFActivityConfig) attribute
						.getDaldetecExtension();
				if (activityConfig == null)
					return null;
				activityConfig.setWfaId(activity.getName());
				if (activityConfig.getWfaName() == null
						|| activityConfig.getWfaName().length() == 0)
					activityConfig.setWfaName(activity.getName());
				activityConfig.setWfaLinkId(activity.getName());
				return activityConfig;
			}
		}
		return null;
	}

	@Override
	public String getMultiMode(String processDefinitionId, String activityId) {
		WFActivityConfig config = null;
		if (processDefinitionId != null && activityId != null) {
			// Reads the extension from the engine on every call, bypassing the cache; null means a
			// null id, an unknown process or activity, or no extension.
			WorkflowProcess process = getWorkflowProcess(processDefinitionId, false);
			Activity activity = process == null ? null : process.getActivityById(activityId);
			if (activity == null) {
				return null;
			}
			ExtendedAttributes atts = activity.getExtendedAttributes();
			if (atts != null) {
				config = (WFActivityConfig) atts.getDaldetecExtension();
				if (config != null) {
					return config.getWfaIsMulti();
				}
			}
		}
		return null;
	}

	@Override
	public String getMultiCompleteStrategy(String processDefinitionId,
			String activityId) {
		WFActivityConfig config = null;
		if (processDefinitionId != null && activityId != null) {
			// Same lookup path as getMultiMode, returning the completion strategy instead.
			WorkflowProcess process = getWorkflowProcess(processDefinitionId, false);
			Activity activity = process == null ? null : process.getActivityById(activityId);
			if (activity == null) {
				return null;
			}
			ExtendedAttributes atts = activity.getExtendedAttributes();
			if (atts != null) {
				config = (WFActivityConfig) atts.getDaldetecExtension();
				if (config != null) {
					return config.getWfaCompletionStrategy();
				}
			}
		}
		return null;
	}

	/**
	 * Converts the engine's checked WMWorkflowException into WorkflowMessageException carrying the
	 * id; callers treat a null result as an unknown process.
	 */
	private WorkflowProcess getWorkflowProcess(String processDefinitionId,
			boolean isNewVersion) {
		try {
			return engine.getWorkflowProcess(processDefinitionId, isNewVersion);

		} catch (WMWorkflowException e) {
			throw new WorkflowMessageException("不能加载流程定义[" + processDefinitionId + "].", e);
		}
	}

	/**
	 * Returns the id unchanged; the config lookups route their ids through it.
	 */
	private String getRealWfid(String wfid) {
		return wfid;
	}
}
