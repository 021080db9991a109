/*
 * Keeps workflow packages and their process definitions both in a persistent store reached through
 * StoreFactory and in two in-memory maps keyed by id. Writes go to the store first and only then
 * refresh the maps, and every package placed in the maps fires a package-updated event, while a
 * delete fires one deleted event per contained process. Package lookups by id read through to the
 * store on a miss; process lookups by id or name use the maps, which the first such lookup fills
 * from the store through purgefromDB. All access to the maps happens inside synchronized methods,
 * so they share the instance lock.
 */
package com.daldetec.workflow.service.persistence;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.engine.repository.AbstractRepository;
import com.daldetec.engine.repository.metadata.RepositoryException;
import com.daldetec.engine.service.ProcessRepository;
import com.daldetec.engine.service.ServerConfig;
import com.daldetec.engine.service.ServiceManager;
import com.daldetec.xpdl.model.pkg.XPDLPackage;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.wfmc.wapi.WMFilter;

/**
 * ProcessRepository implementation that persists packages and process
 * definitions through the StoreAPI and caches them in memory.
 */
public final class BasicProcessRepository extends AbstractRepository implements ProcessRepository {

	/**
	 * Process definitions from every cached package, keyed by process id; entries are only added
	 * by createPackage and removed by deletePackage.
	 */
	private final Map _workflows = new HashMap();
	/**
	 * Packages keyed by package id, filled by createPackage, purgefromDB and findPackage misses.
	 */
	private final Map _packages = new HashMap();

	/**
	 * Static, so the throttle is shared by all instances; it starts at 15000 ms and is replaced
	 * from ServerConfig on each sync that actually runs.
	 */
	private static long DBSYNCINTERVAL = 15000L;
	/**
	 * Zero means no sync has run yet, which is what the process lookups test to trigger the first
	 * load.
	 */
	private long _lastSyncTime = 0;

	public BasicProcessRepository(ServiceManager svcMgr) {
		super(svcMgr, null);
	}

	public synchronized void exit() {
		super.exit();
	}

	/**
	 * 从存储器重新加载所有Package至内存容器，两次加载之间至少间隔DBSYNCINTERVAL毫秒。
	 */
	public synchronized void purgefromDB() throws RepositoryException {
		// With a last sync at 100000 ms and an interval of 15000, a call at 110000 returns at once
		// and one at 115001 reloads; the initial value 0 always lets the first call through.
		if (_lastSyncTime + DBSYNCINTERVAL > System.currentTimeMillis())
			return;

		_lastSyncTime = System.currentTimeMillis();
		// Read after the check, so a changed configured interval only governs the next call.
		DBSYNCINTERVAL = ServerConfig.getDbSyncInterval();
		WMFilter filter = new WMFilter("from Package");

		XPDLPackage[] pkgs = findPackages(filter, false);
		for (int i = 0; i < pkgs.length; i++) {
			XPDLPackage pkg = pkgs[i];
			// Passing false for the store flag only refreshes the maps and fires the event, so
			// reloaded packages are not written back to the store.
			createPackage(pkg, false, false);
		}

	}

	/**
	 * 创建Package对象，保存package中的process对象至process容器
	 * 
	 * @throws RepositoryException
	 */
	public synchronized void createPackage(XPDLPackage pkg, boolean bNewVersion)
			throws RepositoryException {
		// Store first: if the write throws, the maps stay unchanged and no update event is fired.
		createPackage(pkg, true, bNewVersion);
		createPackage(pkg, false, bNewVersion);
	}

	// bTrans为true时写入存储器，为false时放入内存容器并通知Package更新
	private void createPackage(XPDLPackage pkg, boolean bTrans, boolean bNewVersion)
			throws RepositoryException {

		try {
			// Cache branch; putting a package with an existing id replaces it, but processes it no
			// longer contains stay in the process map.
			if (!bTrans) {
				_packages.put(pkg.getId(), pkg);
				WorkflowProcess[] workflows = pkg.getWorkflowProcess();
				for (int i = 0; i < workflows.length; i++) {
					if (workflows[i] != null) {
						_workflows.put(workflows[i].getId(), workflows[i]);
					}
				}
				// Fired after both maps are updated, so listeners see the new definitions.
				_svcMgr.getWorkflowEventBroker().firePackageUpdated(pkg);
			} else {
				StoreAPI pp = StoreFactory.getPackage();
				pp.createEntity(pkg, bNewVersion);
			}
		} catch (StoreException ex) {
			_logger.error("createPackage method error:" + ex.getMessage());
			throw new RepositoryException(ex);
		}
	}

	/**
	 * 删除指定id的Package，同时删除其包含的Process对象。
	 * 
	 * @throws RepositoryException
	 */
	public synchronized void deletePackage(String packageId) throws RepositoryException {
		XPDLPackage pkg = null;
		try {
			StoreAPI pp = StoreFactory.getPackage();
			// Read before removal so its process list is still available afterwards.
			pkg = (XPDLPackage) pp.getEntity(packageId, false);
			pp.removeEntity(packageId);
			if (pkg == null)
				pkg = (XPDLPackage) _packages.get(packageId);
			_packages.remove(packageId);
			// When neither the store nor the cache had the package, the loop runs zero times.
			WorkflowProcess[] workflows = pkg == null ? new WorkflowProcess[0] : pkg.getWorkflowProcess();
			for (int i = 0; i < workflows.length; i++) {
				_workflows.remove(workflows[i].getId());
				_svcMgr.getWorkflowEventBroker().fireProcessDefinitionDeleted(workflows[i]);
			}
		} catch (StoreException ex) {
			_logger.error("deletePackage method error:" + ex.getMessage(), ex);
			throw new RepositoryException(ex);
		}
	}

	/**
	 * 返回特定ID的Package对象
	 * 
	 * @throws RepositoryException
	 */
	public synchronized XPDLPackage findPackage(String packageId) throws RepositoryException {
		// Read-through cache: a miss asks the store, and only a found package is cached, so
		// repeated misses keep hitting the store.
		XPDLPackage pkg = (XPDLPackage) _packages.get(packageId);
		if (pkg == null) {
			try {
				StoreAPI pp = StoreFactory.getPackage();
				pkg = (XPDLPackage) pp.getEntity(packageId, false);
				if (pkg != null) {
					_packages.put(packageId, pkg);
				}
			} catch (StoreException ex) {
				_logger.error("findPackage method error:" + ex.getMessage(), ex);
				throw new RepositoryException(ex);
			}
		}

		return pkg;
	}

	/**
	 * 按过滤条件返回存储器中的Package对象数组
	 * 
	 * @throws RepositoryException
	 */
	public synchronized XPDLPackage[] findPackages(WMFilter filter, boolean countFlag)
			throws RepositoryException {
		try {
			StoreAPI pp = StoreFactory.getPackage();
			// Always queries the store, never the cache; the array follows the order of the
			// returned list.
			List list = pp.findByFilter(filter);

			return (XPDLPackage[]) list.toArray(new XPDLPackage[list.size()]);
		} catch (StoreException ex) {
			_logger.error("listPackage method error:" + ex.getMessage(), ex);
			throw new RepositoryException(ex);
		}
	}

	/**
	 * 对Package的修改进行更新。
	 * 
	 * @throws RepositoryException
	 */
	public synchronized void updatePackage(XPDLPackage pkg) throws RepositoryException {
		updatePackage(pkg, true);
	}

	private synchronized void updatePackage(XPDLPackage pkg, boolean bTrans) throws RepositoryException {
		try {
			StoreAPI pp = StoreFactory.getPackage();
			// Persist first, then re-cache the package so the maps and listeners see the update.
			pp.updateEntity(pkg);

			if (pkg != null) {
				createPackage(pkg, false, false);
			}
		} catch (StoreException ex) {
			_logger.error("findPackage method error:" + ex.getMessage(), ex);
			throw new RepositoryException(ex);
		}
	}

	/**
	 * 返回特定Id的Process对象
	 * 
	 * @throws RepositoryException
	 */
	public synchronized WorkflowProcess findWorkflowProcess(String processDefinitionId, boolean bNewVersion)
			throws RepositoryException {

		// Lazy first load, so the process map is populated before the first lookup by id.
		if (_lastSyncTime == 0)
			purgefromDB();

		if (bNewVersion) {
			try {
				StoreAPI pp = StoreFactory.getProcessDefinition();
				// When a new version is requested the store is asked first, and a null answer
				// falls back to the cached definition.
				WorkflowProcess p = (WorkflowProcess) pp.getEntity(processDefinitionId, bNewVersion);
				if (p != null) {
					return p;
				}
			} catch (StoreException ex) {
				_logger.error("findPackage method error:" + ex.getMessage(), ex);
				throw new RepositoryException(ex);
			}
		}

		// Null when no cached package defines this id.
		return (WorkflowProcess) _workflows.get(processDefinitionId);
	}

    public synchronized WorkflowProcess[] findWorkflowProcesses(String name, boolean validOnly) throws RepositoryException {

        // Same lazy first load as the lookup by id.
        if (_lastSyncTime == 0)
            purgefromDB();

        ArrayList list = new ArrayList();
        Iterator iter = _workflows.values().iterator();
        while (iter.hasNext()) {
            WorkflowProcess process = (WorkflowProcess) iter.next();
            // Exact, case-sensitive match over cached processes only; no match yields an empty
            // array.
            if (process.getName().equals(name)) {
                list.add(process);
            }
        }
        return (WorkflowProcess[]) list.toArray(new WorkflowProcess[list.size()]);
    }


	/**
	 * 按过滤条件返回存储器中的Process集合
	 * 
	 * @throws RepositoryException
	 */
	public synchronized WorkflowProcess[] findWorkflowProcesses(WMFilter filter, boolean countFlag)
			throws RepositoryException {
		try {
			StoreAPI pp = StoreFactory.getProcessDefinition();
			List processes = pp.findByFilter(filter);
			// Passes a null list from the store on as null rather than as an empty array.
			if (processes == null)
				return null;
			return (WorkflowProcess[]) processes.toArray(new WorkflowProcess[processes
					.size()]);
		} catch (StoreException ex) {
			_logger.error("listProcessDefinitions method error:" + ex.getMessage(), ex);
			throw new RepositoryException(ex);
		}
	}

	public synchronized int findProcessDefinitionState(String processDefinitionId) throws RepositoryException {
		// Uses the cache path, since the new-version flag is false.
		return findWorkflowProcess(processDefinitionId, false).getState();
	}

	public synchronized void updateProcessDefinitionState(String processDefinitionId, int newState)
			throws RepositoryException {
		try {
			StoreAPI pp = StoreFactory.getProcessDefinition();
			// The stored copy is changed and persisted first; the cached object is then given the
			// same state so later reads agree.
			WorkflowProcess workflow = (WorkflowProcess) pp.getEntity(processDefinitionId, false);
			workflow.setState(newState);
			pp.updateEntity(workflow);

			WorkflowProcess _workflow = (WorkflowProcess) _workflows.get(processDefinitionId);
			_workflow.setState(newState);

		} catch (StoreException ex) {
			_logger.error("listProcessDefinitions method error:" + ex.getMessage(), ex);
			throw new RepositoryException(ex);
		}
	}

	/**
	 * 重载getLogger方法
	 * 
	 * @see com.daldetec.engine.repository.AbstractRepository#getLogger()
	 */
	protected Logger getLogger() {
		return _logger;
	}

	private static final Logger _logger = Logger.getLogger(BasicProcessRepository.class);

	public String getServiceName() {
		return "ProcessRepository";
	}
}
