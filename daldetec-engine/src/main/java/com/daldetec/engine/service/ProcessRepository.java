/*
 * Contract for deploying, finding, updating and removing XPDL packages and looking up their
 * workflow processes and states. ServiceManager backs it with a BasicProcessRepository, and
 * WorkflowEngine and SchedulerThread call findWorkflowProcess with newVersion false.
 */
package com.daldetec.engine.service;

import com.daldetec.engine.repository.metadata.RepositoryException;
import com.daldetec.xpdl.model.pkg.XPDLPackage;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import org.wfmc.wapi.WMFilter;

/**
 * 流程库：部署、查询、删除流程包和流程定义。
 */
public interface ProcessRepository {

	void createPackage(XPDLPackage pkg, boolean bNewVersion) throws RepositoryException;

	void deletePackage(String packageId) throws RepositoryException;

	XPDLPackage findPackage(String packageId) throws RepositoryException;

	XPDLPackage[] findPackages(WMFilter filter, boolean countFlag) throws RepositoryException;

	void updatePackage(XPDLPackage pkg) throws RepositoryException;

	/**
	 * WorkflowEngine treats a null result as a missing definition and raises its own
	 * WMWorkflowException.
	 */
	WorkflowProcess findWorkflowProcess(String processDefinitionId, boolean bNewVersion) throws RepositoryException;

	WorkflowProcess[] findWorkflowProcesses(String name, boolean validOnly) throws RepositoryException;

	WorkflowProcess[] findWorkflowProcesses(WMFilter filter, boolean countFlag) throws RepositoryException;

	int findProcessDefinitionState(String processDefinitionId) throws RepositoryException;

	void updateProcessDefinitionState(String processDefinitionId, int newState) throws RepositoryException;
}
