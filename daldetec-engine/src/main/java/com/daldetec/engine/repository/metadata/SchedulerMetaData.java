/*
 * Serializable bean for one timer declaration; CreateTimersInvoker sets its processId, registers
 * it and builds a WorkFlowTimer from it. repeat and duration follow the span format that
 * SchedulerThread.toMillis parses, where 30M means thirty minutes.
 */
package com.daldetec.engine.repository.metadata;

/**
 * 定时器定义：来自流程扩展属性 daldetec.CreateTimers 中的 &lt;SchedulerMetaData .../&gt;。
 * repeat、duration 的格式为 "&lt;n&gt;&lt;S|M|H|D&gt;"。
 */
public class SchedulerMetaData extends ExtansionMetaData {
	private static final long serialVersionUID = 1L;

	/**
	 * The fields have package access, so classes in this package can set them directly as well as
	 * through the accessors.
	 */
	String id;
	String name;
	String processId;
	String actionName;
	String repeat;
	String duration;
	/**
	 * Stays false unless setAutoStart is called.
	 */
	boolean autoStart;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getProcessId() {
		return processId;
	}
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	public String getActionName() {
		return actionName;
	}
	public void setActionName(String actionName) {
		this.actionName = actionName;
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
	public boolean getAutoStart() {
		return autoStart;
	}
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}
}
