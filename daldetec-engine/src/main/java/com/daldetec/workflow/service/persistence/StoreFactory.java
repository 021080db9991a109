/*
 * Lazily creates one StoreAPI implementation per entity kind by loading a class by name through
 * ToolsUtilities, then returns that same instance on every later call. The public class-name
 * fields choose the implementation and only matter before the matching getter first succeeds. A
 * load or cast failure is wrapped in StoreException and leaves the cached field null, so the next
 * call tries again. Only getPackage consults the persistence model.
 */
package com.daldetec.workflow.service.persistence;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.workflow.util.ToolsUtilities;

/**
 * 按类名加载持久化实现类，并缓存已加载的实例。
 * 默认的持久化模式为Hibernate模式，可通过setModel修改。
 */
public class StoreFactory {

	// 持久化实现类名
	public static String packageEJB = "com.daldetec.workflow.service.persistence.hibernate.PackageStoreImpl";
	/**
	 * Changing one of these names only affects the getter that has not yet cached an instance.
	 */
	public static String processDefinitionEJB = "com.daldetec.workflow.service.persistence.hibernate.ProcessDefinitionStoreImpl";
	public static String processInstanceEJB = "com.daldetec.workflow.service.persistence.hibernate.ProcessInstanceStoreImpl";
	public static String workItemEJB = "com.daldetec.workflow.service.persistence.hibernate.WorkItemStoreImpl";
	public static String auditEntryEJB = "com.daldetec.workflow.service.persistence.hibernate.AuditEntryStoreImpl";
	public static String activityInstanceEJB = "com.daldetec.workflow.service.persistence.hibernate.ActivityInstanceStoreImpl";
	public static String attributeinstanceEJB = "com.daldetec.workflow.service.persistence.hibernate.AttributeInstanceStoreImpl";
	public static String timerEJB = "com.daldetec.workflow.service.persistence.hibernate.TimerStoreImpl";

	/**
	 * Each stays null until its getter loads it once; later calls return it unchanged.
	 */
	static StoreAPI packageStore = null;
	static StoreAPI processDefinitionStore = null;
	static StoreAPI processInstanceStore = null;
	static StoreAPI activityInstanceStore = null;
	static StoreAPI workItemStore = null;
	static StoreAPI attributeStore = null;
	static StoreAPI auditEntryStore = null;
	static StoreAPI timerAPI = null;

	protected StoreFactory() {
	}

	/**
	 * Possible persistence models; only MODEL_HIBERNATE lets getPackage load its store.
	 */
	public static final int MODEL_CMP = 0;
	public static final int MODEL_HIBERNATE = 1;

	private static int model = MODEL_HIBERNATE;

	/**
	 * Any int is accepted and stored as is.
	 */
	public static void setModel(int newModel) {
		model = newModel;
	}

	public static int getModel() {
		return model;
	}

	public static StoreAPI getPackage() throws StoreException {
		// The cache check comes before the model check, so after a first successful load a later
		// setModel has no effect here.
		if (packageStore != null) {
			return packageStore;
		}

		if (getModel() == MODEL_HIBERNATE) {
			try {
				// The cast sits inside the try, so a class that does not implement StoreAPI is
				// reported as a StoreException too.
				packageStore = (StoreAPI) ToolsUtilities.loadInstance(packageEJB);
			} catch (Exception e) {
				throw new StoreException(e);
			}
			return packageStore;
		} else {
			// Reached for any model other than MODEL_HIBERNATE, for example after
			// setModel(MODEL_CMP) before the first call.
			throw new StoreException("StoreFactory的模式非法");
		}
	}

	public static StoreAPI getProcessDefinition() throws StoreException {
		if (processDefinitionStore != null) {
			return processDefinitionStore;
		}

		// Unlike getPackage, no model check is made; the same applies to every getter below.
		try {
			processDefinitionStore = (StoreAPI) ToolsUtilities.loadInstance(processDefinitionEJB);
		} catch (Exception e) {
			throw new StoreException(e);
		}
		return processDefinitionStore;
	}

	public static StoreAPI getProcessInstance() throws StoreException {
		if (processInstanceStore != null) {
			return processInstanceStore;
		}

		try {
			processInstanceStore = (StoreAPI) ToolsUtilities.loadInstance(processInstanceEJB);
		} catch (Exception e) {
			throw new StoreException(e);
		}
		return processInstanceStore;
	}

	public static StoreAPI getAttributeInstance() throws StoreException {
		if (attributeStore != null) {
			return attributeStore;
		}

		try {
			attributeStore = (StoreAPI) ToolsUtilities.loadInstance(attributeinstanceEJB);
		} catch (Exception e) {
			throw new StoreException(e);
		}
		return attributeStore;
	}

	public static StoreAPI getActivityInstance() throws StoreException {
		if (activityInstanceStore != null) {
			return activityInstanceStore;
		}

		try {
			activityInstanceStore = (StoreAPI) ToolsUtilities.loadInstance(activityInstanceEJB);
		} catch (Exception e) {
			throw new StoreException(e);
		}
		return activityInstanceStore;
	}

	public static StoreAPI getWorkItem() throws StoreException {
		if (workItemStore != null) {
			return workItemStore;
		}

		try {
			workItemStore = (StoreAPI) ToolsUtilities.loadInstance(workItemEJB);
		} catch (Exception e) {
			throw new StoreException(e);
		}
		return workItemStore;
	}

	public static StoreAPI getWorkFlowTimer() throws StoreException {
		if (timerAPI != null) {
			return timerAPI;
		}

		try {
			timerAPI = (StoreAPI) ToolsUtilities.loadInstance(timerEJB);
		} catch (Exception e) {
			throw new StoreException(e);
		}
		return timerAPI;
	}

	public static StoreAPI getAuditEntry() throws StoreException {
		if (auditEntryStore != null) {
			return auditEntryStore;
		}

		try {
			auditEntryStore = (StoreAPI) ToolsUtilities.loadInstance(auditEntryEJB);
		} catch (Exception e) {
			throw new StoreException(e);
		}
		return auditEntryStore;
	}

}
