/*
 * Describes one scheduled timer, either created empty for stored rows or built in memory from a
 * process definition's SchedulerMetaData. It holds the schedule (start, last and next dates with
 * repeat and duration strings) and the name of the action class to run. It also holds the process
 * instance and work item it is bound to, a suspended value and the last failure. The class
 * computes nothing itself; toString shows the next run time.
 */
package com.daldetec.workflow.model;

import com.daldetec.engine.repository.metadata.SchedulerMetaData;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 流程定时器(表wf_timer).
 * repeat和duration的格式为"<数字><S|M|H|D>"(秒/分/时/天), 如"5S"、"3D";
 * repeat为空时只执行一次, duration为从startDate起的总时长.
 * fromDB为false的定时器(由流程定义的SchedulerMetaData建立)只保存在内存中.
 */
public class WorkFlowTimer implements Serializable {
	static final long serialVersionUID = -4519782309725514367L;

	private long id;
	private String name;
	private String processDefinitionId;
	/**
	 * -1 means the timer is bound to no process instance; both constructors leave it at -1.
	 */
	private long processInstanceId = -1;
	/**
	 * Uses the same -1 convention for the work item.
	 */
	private long workitemId = -1;
	private Timestamp startDate;
	// 此时间之后不再执行, 可为空
	private Timestamp lastDate;
	// 下次执行时间, 为空时取startDate+repeat(首次执行)
	private Timestamp nextDate;
	private String repeat;
	private String duration;
	// IActionHandler实现类名
	private String actionName;
	/**
	 * An int rather than a boolean; this class gives no particular values a meaning.
	 */
	private int suspended;
	/**
	 * True by default; only the SchedulerMetaData constructor sets it to false.
	 */
	private boolean fromDB = true;
	// 最近一次执行的异常
	private transient Throwable exception;

	public WorkFlowTimer() {
	}

	/**
	 * Copies the name, action, repeat, duration and process id from the metadata. The start, next
	 * and last dates stay null, and the instance and work item stay -1.
	 */
	public WorkFlowTimer(SchedulerMetaData meta) {
		// Falls back to the metadata id when the name is null.
		this.name = meta.getName() != null ? meta.getName() : meta.getId();
		this.actionName = meta.getActionName();
		this.repeat = meta.getRepeat();
		this.duration = meta.getDuration();
		this.processDefinitionId = meta.getProcessId();
		this.fromDB = false;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public long getWorkitemId() {
		return workitemId;
	}

	public void setWorkitemId(long workitemId) {
		this.workitemId = workitemId;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public void setStartDate(Timestamp startDate) {
		this.startDate = startDate;
	}

	public Timestamp getLastDate() {
		return lastDate;
	}

	public void setLastDate(Timestamp lastDate) {
		this.lastDate = lastDate;
	}

	public Timestamp getNextDate() {
		return nextDate;
	}

	public void setNextDate(Timestamp nextDate) {
		this.nextDate = nextDate;
	}

	public String getRepeat() {
		return repeat;
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public int getSuspended() {
		return suspended;
	}

	public void setSuspended(int suspended) {
		this.suspended = suspended;
	}

	public boolean isFromDB() {
		return fromDB;
	}

	public void setFromDB(boolean fromDB) {
		this.fromDB = fromDB;
	}

	/**
	 * The field is transient, so a serialized timer loses the recorded exception.
	 */
	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public String toString() {
		// Shows nextDate, or startDate when no next run is set; a fresh timer with only a start
		// date prints that start date as next.
		return "WorkFlowTimer[id=" + id + ",name=" + name + ",process=" + processDefinitionId + ",instance="
				+ processInstanceId + ",workitem=" + workitemId + ",action=" + actionName + ",next="
				+ (nextDate != null ? nextDate : startDate) + ",repeat=" + repeat + ",duration=" + duration + "]";
	}
}
