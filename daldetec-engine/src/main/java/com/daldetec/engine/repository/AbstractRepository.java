/*
 * Base for repositories that keeps the ServiceManager and an in-memory registry from id to Entry,
 * guarded by the instance lock. The registry is a LinkedHashMap, so findEntries returns entries in
 * the order their ids were first added. Re-adding an id replaces its Entry but keeps its position.
 * init and exit only log, through the logger the subclass supplies.
 */
package com.daldetec.engine.repository;

import com.daldetec.engine.repository.metadata.RepositoryException;
import com.daldetec.engine.service.ServiceManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 资源库基类：持有服务管理器，并在内存中登记按id查找的条目(如定时器的SchedulerMetaData)。
 */
public abstract class AbstractRepository {

	protected ServiceManager _svcMgr;

	// 条目: id -> Entry
	private final Map _entries = new LinkedHashMap();

	/**
	 * @param svcMgr 服务管理器
	 * @param entries 初始条目(id -> Entry)，可为空
	 */
	protected AbstractRepository(ServiceManager svcMgr, Map entries) {
		_svcMgr = svcMgr;
		// A null map leaves the registry empty. Values must already be Entry objects, because
		// findEntry and findEntries cast them to Entry.
		if (entries != null)
			_entries.putAll(entries);
	}

	public void init() throws IOException, RepositoryException {
		getLogger().debug(getClass().getName() + " initialized");
	}

	public void exit() {
		getLogger().debug(getClass().getName() + " exited");
	}

	protected abstract Logger getLogger();

	public ServiceManager getServiceManager() {
		return _svcMgr;
	}

	/**
	 * 登记(或替换)一个条目
	 */
	public synchronized void addEntry(String id, Object metaData) {
		_entries.put(id, new Entry(id, metaData));
	}

	public synchronized Entry[] findEntries() {
		// Returns a snapshot array, so callers can iterate it without holding the repository lock.
		return (Entry[]) _entries.values().toArray(new Entry[_entries.size()]);
	}

	/**
	 * 按id查找条目
	 * @param throwException 找不到时为true则抛出异常，否则返回null
	 */
	public synchronized Entry findEntry(String id, boolean throwException) throws RepositoryException {
		Entry entry = (Entry) _entries.get(id);
		if (entry == null && throwException)
			throw new RepositoryException("条目[" + id + "]不存在.");
		return entry;
	}

	public static class Entry {
		private final String id;
		private final Object metaData;

		public Entry(String id, Object metaData) {
			this.id = id;
			this.metaData = metaData;
		}

		public String getId() {
			return id;
		}

		public Object getMetaData() {
			return metaData;
		}
	}
}
