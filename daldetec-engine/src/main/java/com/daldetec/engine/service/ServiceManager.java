/*
 * Lazily created singleton that owns the process repository, the scheduler and the event broker.
 * getInstance builds both services and initializes the repository before the scheduler. If either
 * init throws, the half-built instance is discarded, so the next call starts over. exit stops the
 * scheduler and then the repository under the same class lock and clears the singleton, so a later
 * getInstance builds new services.
 */
package com.daldetec.engine.service;

import com.daldetec.engine.service.scheduler.BasicScheduler;
import com.daldetec.workflow.event.WorkflowEventBroker;
import com.daldetec.workflow.service.persistence.BasicProcessRepository;

import org.apache.log4j.Logger;

/**
 * 引擎服务的管理器(单例)：流程库、定时器服务和事件分发。
 * 首次getInstance()时建立并初始化各服务，此前须已设置好HibernateSpringTools和CommonConfig。
 */
public class ServiceManager {
	private static final Logger logger = Logger.getLogger(ServiceManager.class);

	private static ServiceManager instance;

	private final WorkflowEventBroker eventBroker = new WorkflowEventBroker();
	private final BasicProcessRepository processRepository;
	private final BasicScheduler scheduler;

	private ServiceManager() {
		processRepository = new BasicProcessRepository(this);
		scheduler = new BasicScheduler(this);
		// The interval from schedulerInterval is applied before init runs.
		scheduler.setInterval(ServerConfig.getSchedulerInterval());
	}

	public static synchronized ServiceManager getInstance() {
		if (instance == null) {
			instance = new ServiceManager();
			try {
				instance.processRepository.init();
				instance.scheduler.init();
			} catch (Exception e) {
				instance = null;
				throw new IllegalStateException("引擎服务初始化失败: " + e.getMessage(), e);
			}
			logger.info("engine services started");
		}
		return instance;
	}

	public ProcessRepository getProcessRepository() {
		return processRepository;
	}

	public SchedulerService getScheduler() {
		return scheduler;
	}

	public WorkflowEventBroker getWorkflowEventBroker() {
		return eventBroker;
	}

	/**
	 * 停止各服务，下次getInstance()时重新建立
	 */
	public void exit() {
		synchronized (ServiceManager.class) {
			scheduler.exit();
			processRepository.exit();
			if (instance == this)
				instance = null;
		}
		logger.info("engine services stopped");
	}
}
