/*
 * Keeps the engine's workflow timers and runs a background thread over them. Timers backed by the
 * store are cached in memoryTimers under their numeric id, and memory-only timers under their
 * name, so every lookup, update and removal picks its key from isFromDB. When the server's
 * scheduler flag is on, init starts the auto-start timers from the scheduler entries, reloads
 * stored timers, starts a SchedulerThread with a history listener and subscribes to process
 * definition events. Those events cancel and recreate the timers tied to a definition, while the
 * history listener keeps a bounded list of executed timers.
 */
package com.daldetec.engine.service.scheduler;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.engine.repository.AbstractRepository;
import com.daldetec.engine.repository.metadata.RepositoryException;
import com.daldetec.engine.repository.metadata.SchedulerMetaData;
import com.daldetec.engine.service.SchedulerService;
import com.daldetec.engine.service.ServerConfig;
import com.daldetec.engine.service.ServiceManager;
import com.daldetec.engine.service.tool.action.CreateTimersInvoker;
import com.daldetec.workflow.engine.EngineContext;
import com.daldetec.workflow.event.ProcessDefinitionEvent;
import com.daldetec.workflow.event.ProcessDefinitionListener;
import com.daldetec.workflow.model.ActivityInstance;
import com.daldetec.workflow.model.WorkFlowTimer;
import com.daldetec.workflow.service.persistence.StoreAPI;
import com.daldetec.workflow.service.persistence.StoreFactory;
import com.daldetec.xpdl.model.misc.ExtendedAttributes;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.wfmc.wapi.WMFilter;

public class BasicScheduler extends AbstractRepository implements SchedulerService, ProcessDefinitionListener {
	private static final long serialVersionUID = 1459749455311642479L;

	String SERVICE_NAME = "SchedulerService";
	
	/**
	 * Set by init and cleared by exit, so it is null before init, after exit, or whenever the
	 * scheduler flag is off; isRunning and getSchedulerThread read it.
	 */
	SchedulerThread schedulerThread = null;
	
	// Queue of timers
	LinkedList memoryEvents = new LinkedList();
	/**
	 * Live timers keyed by Long id for store-backed timers and by name for memory-only ones; being
	 * a Hashtable, each single call is synchronized.
	 */
	Hashtable  memoryTimers = new Hashtable();

	// configuration of the timer : period between two executionsm in ms
	int interval = 1 * 60 * 1000;
	
	// configuration of the max size of the scheduler memory
	int historyMaxSize = 30;
	
	
	/**
	 * main builds one with a null manager, in which case init skips the process definition
	 * subscription.
	 */
	public BasicScheduler(ServiceManager svcMgr) {
		super(svcMgr, null);
	}
	
	/**
	 * Starts the scheduler thread.
	 */
	@Override
	public void init() throws IOException, RepositoryException {
		super.init();
		
		log.debug("starting the scheduler");
		
		// With the flag off nothing below runs: no timers are started or restored, no thread is
		// created and isRunning stays false.
		if( ServerConfig.getScheculerThread() ) {
			Entry[] entries = findEntries();
			for (int i = 0; i < entries.length; i++) {
				Entry entry = entries[i];
				SchedulerMetaData meta = (SchedulerMetaData) entry.getMetaData();
				
				// Only auto-start entries get a timer here; no activity instance is passed, so
				// createGlobalTimer takes the process id from the metadata.
				if( meta.getAutoStart() ) {
					createGlobalTimer(null, meta.getId());
				}
			}

			// restore the timers
			try {
				// Stored timers are cached under their numeric id, the same key that createTimer
				// and cancelTimer use for store-backed timers.
				List timers = StoreFactory.getWorkFlowTimer().findAll();
				for(Iterator iter = timers.iterator(); iter.hasNext();){
					WorkFlowTimer timer = (WorkFlowTimer) iter.next();
					memoryTimers.put(new Long(timer.getId()), timer);
				}

			} catch (StoreException e) {
				// timers that cannot be restored are ignored
			}

			// The thread is built only after the cache is filled, and the history listener is
			// attached before start so the first executed timer is already recorded.
			schedulerThread = new SchedulerThread(this);
			schedulerThread.addListener(new HistoryListener());
			schedulerThread.start();

			if( _svcMgr != null )
				_svcMgr.getWorkflowEventBroker().addProcessDefinitionListener(this, 31);
		}
	}
	
	/**
	 * Stops the scheduler thread
	 */
	@Override
	public void exit() {
		super.exit();
		// Only a live thread is stopped; clearing the cache drops memory-only timers for good,
		// while store-backed ones stay stored and the next init reloads them.
		if (isRunning()) {
			log.debug("stopping the scheduler");
			schedulerThread.keepRunning = false;
			memoryTimers.clear();
			if( ServerConfig.getScheculerThread() ) 
				schedulerThread.interrupt();
			// Nulling the field makes isRunning report false at once, even if the thread has not
			// ended yet.
			schedulerThread = null;
		}
		else {
			log.debug("scheduler can't be stopped cause it was not running");
		}
	}
	
	/**
	 * Returns the running/stopping state of the scheduler thread.
	 */
	public boolean isRunning(){
		// A thread that ended on its own reports false even while the field is still set.
		if (schedulerThread != null && schedulerThread.isAlive())
			return true;
		else
			return false;
	}
	
	////////////////////////////////////////////////////////////////////
	// Timers Memory management
	////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the full content of the scheduler memory.
	 * Returns a List<SchedulerHistoryLog>
	 */
	public List getSchedulerMemoryEvents() {
		// Returns the live list rather than a copy, so callers see later entries and the trimming
		// done by HistoryListener.
		return memoryEvents;
	}
	
	/**
	 * Clears the scheduler history.
	 */
	public void clearSchedulerMemoryEvents(){
		memoryEvents.clear();
	}
	
	/**
	 * A SchedulerListener implementation to trace the history.
	 * 
	 */	
	class HistoryListener implements SchedulerListener{
		/**
		 * Appends the newest entry, then drops the oldest once the size passes historyMaxSize:
		 * with 30, the 31st entry removes the first, leaving 30. Only one entry goes per call, so
		 * lowering the limit shrinks the list by one per executed timer.
		 */
		public void timerExecuted(Date date, WorkFlowTimer scheduledTimer) {
			memoryEvents.add(new SchedulerHistoryLog(date, scheduledTimer));
			if(memoryEvents.size()>historyMaxSize){
				memoryEvents.removeFirst();
			}
		}
	}
	
	/**
	 * Returns the maximum size of the scheduler history.
	 */
	public int getHistoryMaxSize() {
		return historyMaxSize;
	}
	
	/**
	 * Sets the maximum size of the scheduler history.
	 */
	public void setHistoryMaxSize(int historyMaxSize) {
		this.historyMaxSize = historyMaxSize;
	}
	
	/**
	 * Returns the period in millisecond between two scheduler scans.
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * Sets the period in millisecond between two scheduler scans.
	 */
	public void setInterval(int interval) {
		// main sets this before init starts the thread; the default is 1 * 60 * 1000 = 60000 ms,
		// one minute.
		this.interval = interval;
	}
	
	/**
	 * Returns a reference to the SchedulerThread.
	 */
	public SchedulerThread getSchedulerThread() {
		return schedulerThread;
	}

	/**
	 * The pattern comes from the server configuration; main replaces it with its third argument
	 * before LogListener is attached.
	 */
	static public DateFormat dateFormat = new SimpleDateFormat(ServerConfig.getDefaultDateFormat());

	/**
	 * Standalone run: args are the interval in ms (default 5000), the history size (default 50)
	 * and a date pattern; for args {"2000"} the interval is 2000 and the other two take their
	 * defaults.
	 */
	public static void main(String[] args) {
		BasicScheduler scheduler = new BasicScheduler(null);
		// update values with arguments if present
		int interval = Integer.parseInt(getParameter(args, 0, "5000"));
		scheduler.setInterval(interval);
		int historyMaxSize = Integer.parseInt(getParameter(args, 1, "50"));
		scheduler.setHistoryMaxSize(historyMaxSize);
		dateFormat = new SimpleDateFormat(getParameter(args, 2, "dd/MM/yyyy HH:mm:ss"));
		// Starts the scheduler.
		try {
			// init must run first, since it creates the thread the log listener is attached to and
			// getSchedulerThread stays null until then.
			scheduler.init();
			// Adds a log listener to the SchedulerThread that init started.
			scheduler.getSchedulerThread().addListener(new LogListener());
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	final static String NEWLINE = System.getProperty("line.separator");

	// simple example of a SchedulerListener : log the result
	static class LogListener implements SchedulerListener{
		
		public void timerExecuted(Date date, WorkFlowTimer scheduledTimer) {

			StringBuffer buf = new StringBuffer();

			buf.append(dateFormat.format(date));
			buf.append(" | ");
			buf.append(scheduledTimer.toString());
			buf.append(" | ");
			// A timer without an exception is logged on one line ending in OK; otherwise the
			// exception follows on its own line.
			if (scheduledTimer.getException() == null) {
				buf.append("OK |");
			}
			else {
				buf.append("exception...");
				buf.append(NEWLINE);
				buf.append(scheduledTimer.getException());
				buf.append(NEWLINE);
			}
			log.info(buf.toString());
		}
	}
		
	// parameter retrieving routine from arguments.
	static String getParameter(String[] args, int index, String defaultValue)
	{
		String value = null;
		// Falls back to the default when args is null or too short: for args {"1000"}, index 0
		// gives 1000 and index 1 gives the default.
		if (args != null && args.length > index){
			value = args[index];
		}
		else{
			value = defaultValue; 
		}
		return value;
	}

	private static final Logger log = Logger.getLogger(BasicScheduler.class);
	
	@SuppressWarnings("unchecked")
	public Collection findAllTimers() {
		// Hashtable.values() is a view backed by the map, so it reflects later additions and
		// removals.
		return this.memoryTimers.values();
	}

	/**
	 * 创建流程中全局唯一的定时器
	 * @param ai 活动实例，可为空
	 * @param timerId 定时器编号
	 */
	public void createGlobalTimer(ActivityInstance ai,String timerId) {
		try {
			// A RepositoryException from this lookup or from the process lookups below is printed
			// and no timer is created.
			Entry entry = this.findEntry(timerId, true);
			SchedulerMetaData metaData = (SchedulerMetaData)entry.getMetaData();
			if( metaData != null ) {
				WorkFlowTimer st = new WorkFlowTimer(metaData);
				WorkflowProcess workflowProcess = null;
				// The definition comes from the activity instance when one is given, otherwise
				// from the metadata's process id; if neither yields a process, the timer has no
				// definition id and cancelAllProcessTimers cannot match it.
				if( ai != null ) {
					workflowProcess = this._svcMgr.getProcessRepository().findWorkflowProcess(ai.getProcessDefinitionId(), false);
				} else {
					if( metaData.getProcessId() != null ) {
						workflowProcess = this._svcMgr.getProcessRepository().findWorkflowProcess(metaData.getProcessId(), false);
					}
				}
				if( workflowProcess != null )
					st.setProcessDefinitionId( workflowProcess.getId() );
				createTimer( st );
			}
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void createTimer(WorkFlowTimer timer) {

		try {
			if( timer.getStartDate() == null )
				timer.setStartDate( new java.sql.Timestamp(new Date().getTime()));
			
			// Store-backed timers are upserted by name and process instance: the first match lends
			// its id and is overwritten, otherwise a new row is created. The cache is written only
			// after the store call returns, so a StoreException leaves it untouched.
			if( timer.isFromDB() ) {
				List list = findTimers(timer.getName(),timer.getProcessInstanceId(),timer.isFromDB());
				if( list.size() > 0 ) {
					WorkFlowTimer oldtimer = (WorkFlowTimer) list.get(0); 
					timer.setId( oldtimer.getId() );
					StoreFactory.getWorkFlowTimer().updateEntity(timer);
				} else {
					StoreFactory.getWorkFlowTimer().createEntity(timer, false);
				}
				memoryTimers.put(new Long(timer.getId()), timer);
			} else {
					// Memory-only timers are keyed by name, so a timer with the same name replaces
					// the earlier one.
					memoryTimers.put(timer.getName(), timer);
			}
		} catch (StoreException e) {
			e.printStackTrace();
		} 
	}
	
	public void updateTimer( WorkFlowTimer timer ) {
		try {
			// Unlike createTimer, a store-backed timer with no stored match is neither stored nor
			// cached.
			if( timer.isFromDB() ) {
				List list = findTimers(timer.getName(),timer.getProcessInstanceId(),timer.isFromDB());
				if( list.size() > 0 ) {
					WorkFlowTimer oldTimer = (WorkFlowTimer) list.get(0); 
					timer.setId( oldTimer.getId() );
					StoreFactory.getWorkFlowTimer().updateEntity(timer);
					memoryTimers.put(new Long(timer.getId()), timer);
				}
			} else
				memoryTimers.put(timer.getName(), timer);
		} catch (StoreException e) {
			e.printStackTrace();
		}
	}

	public void cancelTimer(WorkFlowTimer timer){
		try{
			// The key follows isFromDB: the numeric id for stored timers, the name for memory-only
			// ones.
			if( timer.isFromDB() ) { 
				StoreFactory.getWorkFlowTimer().removeEntity( String.valueOf(timer.getId() ) );
				memoryTimers.remove(new Long(timer.getId()));
			}
			else
				memoryTimers.remove(timer.getName());	
		} catch (StoreException e) {
			e.printStackTrace();
			memoryTimers.remove(timer.getName());
		} 
	}
	public void suspendTimer(WorkFlowTimer timer){
		try{
			// Store-backed timers get flag 1 on the given object, which is then persisted and
			// re-cached; memory-only timers flag the cached instance found by name rather than the
			// argument.
			if(timer.isFromDB()){
				timer.setSuspended(1);
				StoreFactory.getWorkFlowTimer().updateEntity(timer);
				memoryTimers.put(new Long(timer.getId()), timer);
			}else{
				WorkFlowTimer t = (WorkFlowTimer)memoryTimers.get(timer.getName());
				t.setSuspended(1);
			}
		} catch (StoreException e) {
			e.printStackTrace();
		} 	
		
	}
	public void resumeTimer(WorkFlowTimer timer){
		try{
			// Same as suspendTimer, but setting the flag back to 0.
			if(timer.isFromDB()){
				timer.setSuspended(0);
				StoreFactory.getWorkFlowTimer().updateEntity(timer);
				memoryTimers.put(new Long(timer.getId()), timer);
			}else{
				WorkFlowTimer t = (WorkFlowTimer)memoryTimers.get(timer.getName());
				t.setSuspended(0);
			}
		} catch (StoreException e) {
			e.printStackTrace();
		} 	
	}

	// doubles single quotes so a value cannot break out of a quoted query literal
	private static String escapeQuery(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * A processInstanceid of -1 means any instance and filters by name alone; otherwise the
	 * instance is required and the name is added when not null, so ("t", 7, true) queries where
	 * p.name = 't' and p.processInstanceId =7. The memory branch ignores the instance and returns
	 * at most one timer. A StoreException yields an empty list.
	 */
	public List findTimers(String timerName,long processInstanceid,boolean isFromDB) {
		List list = new ArrayList(); 
		
		StoreAPI timerAPI = null;
		try {
			if( isFromDB ) {
				timerAPI = StoreFactory.getWorkFlowTimer();
				WMFilter filter = null;
				if( processInstanceid != -1 ) {
					if( timerName != null ) {
						filter = new WMFilter( "from WorkFlowTimer as p where p.name = '" + escapeQuery(timerName) + "' and p.processInstanceId =" + processInstanceid);
					} else {
						filter = new WMFilter( "from WorkFlowTimer as p where p.processInstanceId =" + processInstanceid);
					}
				} else {
					filter = new WMFilter( "from WorkFlowTimer as p where p.name = '" + escapeQuery(timerName) + "'");
				}
				list.addAll(timerAPI.findByFilter(filter));
			} else if( memoryTimers.get(timerName) != null )
				list.add(memoryTimers.get(timerName));
		} catch (StoreException e) {
			e.printStackTrace();
		} 
		return list;
	}
	
	public void cancelTimers(String timerName,long processInstanceid,boolean isFromDB) {
		// Each match goes through cancelTimer, so stored matches leave both the store and the
		// cache.
		List list = findTimers(timerName,processInstanceid,isFromDB);
		for(Iterator iter = list.iterator();iter.hasNext();) {
			WorkFlowTimer scheduledTimer = (WorkFlowTimer)iter.next();
			cancelTimer(scheduledTimer);
		}
	}
	
	public void cancelAllProcessTimers(String processDefinitionId) {
		try {
			StoreAPI timerAPI = StoreFactory.getWorkFlowTimer();
			// Runs in two passes: stored timers with this definition id, then cached ones. A
			// StoreException in the first pass skips the second, and processDefinitionId must not
			// be null because the second pass calls equals on it.
			WMFilter filter = new WMFilter( "from WorkFlowTimer as p where p.processDefinitionId = '" + escapeQuery(processDefinitionId) + "'");
			List list = timerAPI.findByFilter(filter);
			for(Iterator iter = list.iterator();iter.hasNext();) {
				WorkFlowTimer scheduledTimer = (WorkFlowTimer)iter.next();
				cancelTimer(scheduledTimer);
			}
			
			// 删除内存里的定时器
			Collection cls = new ArrayList(memoryTimers.values());
			// Iterates over a copy because cancelTimer removes from memoryTimers, and Hashtable's
			// own iterators fail fast on such changes.
			for(Iterator iter = cls.iterator();iter.hasNext();) {
				WorkFlowTimer scheduledTimer = (WorkFlowTimer)iter.next();
				if( processDefinitionId.equals(scheduledTimer.getProcessDefinitionId()) )
					cancelTimer(scheduledTimer);
			}

		} catch (StoreException e) {
			e.printStackTrace();
		}
	}
	
	public void suspendTimers(String timerName,long processInstanceid,boolean isFromDB) {
		// Selects timers by the same rules as findTimers, then suspends them one at a time.
		List list = findTimers(timerName,processInstanceid,isFromDB);
		for(Iterator iter = list.iterator();iter.hasNext();) {
			WorkFlowTimer scheduledTimer = (WorkFlowTimer)iter.next();
			suspendTimer(scheduledTimer);
		}
	}
	
	public void resumeTimers(String timerName,long processInstanceid,boolean isFromDB) {
		List list = findTimers(timerName,processInstanceid,isFromDB);
		for(Iterator iter = list.iterator();iter.hasNext();) {
			WorkFlowTimer scheduledTimer = (WorkFlowTimer)iter.next();
			resumeTimer(scheduledTimer);
		}
	}
	
	public void close() {
		// close and exit perform the same shutdown.
		exit();
	}
	
	public String getServiceName() {
		return SERVICE_NAME;
	}
	@Override
	protected Logger getLogger() {
		return BasicScheduler.log;
	}

	/**
	 * 创建流程的定时器
	 * @param event
	 */
	@SuppressWarnings( { "deprecation", "unchecked" })
	public void CreateProcessTimers( ProcessDefinitionEvent event ) {
		// Acts only with the scheduler flag on and when the definition's parsed extended
		// attributes hold a daldetec.CreateTimers entry, which is handed to CreateTimersInvoker.
		if( ServerConfig.getScheculerThread() ) {
			WorkflowProcess workflowProcess = event.getProcessDefinition();
			ExtendedAttributes extendedAttributes = workflowProcess.getExtendedAttributes();
			Map map = extendedAttributes == null ? null : extendedAttributes.getParsedObjs();
			if( map != null && map.get("daldetec.CreateTimers") != null ) {
				CreateTimersInvoker createTimersInvoker = new CreateTimersInvoker();
				try {
					// The pushed context carries the process definition for the invoker;
					// popContext in finally keeps the context stack balanced even when the invoker
					// throws. Failures are logged without the exception itself.
					EngineContext engineContext = EngineContext.pushContext(null, workflowProcess, null);
					createTimersInvoker.execute(engineContext,map.get("daldetec.CreateTimers"));
				} catch (Exception e) {
					getLogger().error( this.getClass() + " CreateProcessTimers() failed" );
				} finally {
					EngineContext.popContext();
				}
			}
		}
	}

	/**
	 * 删除流程的定时器
	 * @param event
	 */
	public void DeleteProcessTimers( ProcessDefinitionEvent event ) {
		// Also gated by the scheduler flag, so with the flag off, definition events change no
		// timers.
		if( ServerConfig.getScheculerThread() ) 
			cancelAllProcessTimers( event.getProcessDefinition().getId() );
	}

	@Override
	public void processDefinitionCreated(ProcessDefinitionEvent event) {
		CreateProcessTimers(event);
	}

	@Override
	public void processDefinitionDeleted(ProcessDefinitionEvent event) {
		DeleteProcessTimers(event);
	}

	/**
	 * Disabling is handled like deletion, and enabling like creation.
	 */
	@Override
	public void processDefinitionDisabled(ProcessDefinitionEvent event) {
		DeleteProcessTimers(event);
	}

	@Override
	public void processDefinitionEnabled(ProcessDefinitionEvent event) {
		CreateProcessTimers(event);
	}

	@Override
	public void processDefinitionUpdated(ProcessDefinitionEvent event) {
		// Cancels first and then recreates, so the old definition's timers do not stay alongside
		// the new ones.
		DeleteProcessTimers(event);
		CreateProcessTimers(event);
	}
}
