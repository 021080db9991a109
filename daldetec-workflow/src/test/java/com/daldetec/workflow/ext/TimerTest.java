/*
 * Exercises the extension engine's timers through the scheduler that the whole engine shares. Each
 * test sends a leave request on with an ActivityExtInfoForm and then reads back the timers stored
 * for that process instance. Instead of waiting real days, a test moves a timer's start date back
 * with pass and lets the scheduler fire it on its shortened scan. Results are then polled from
 * messages, pendings and activity states. Setup saves the scan interval and turns timeEnable on,
 * and teardown restores both, so every test starts with timers enabled.
 */
package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.engine.IActionHandler;
import com.daldetec.engine.WorkflowContext;
import com.daldetec.engine.service.SchedulerService;
import com.daldetec.engine.service.scheduler.BasicScheduler;
import com.daldetec.workflow.ext.model.ActivityExtInfoForm;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.model.MessageForm;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.scheme.trigger.DeadlineTrigger;
import com.daldetec.workflow.ext.scheme.trigger.ReminderTrigger;
import com.daldetec.workflow.model.WorkFlowTimer;
import com.daldetec.workflow.sample.LeaveForm;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Timers: with timeEnable, sending on with an ActivityExtInfoForm creates the deadline and reminder
 * timers of the new activity; when due, the scheduler runs ReminderTrigger (pending re-dated, reminder
 * message) and DeadlineTrigger (the overdue task called back, message to the administrators). A process
 * timer declared by daldetec.CreateTimers runs from deployment until the process is removed.
 */
public class TimerTest extends WorkflowTestSupport {
	/**
	 * One day in milliseconds (86,400,000); the long literal keeps products such as 2 * DAY
	 * long-valued.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * The engine's scheduler, fetched again before each test; the helpers below look up, move and
	 * inspect timers through it.
	 */
	private SchedulerService scheduler;
	/**
	 * The scan interval found before the test, put back by restore.
	 */
	private int interval;

	/**
	 * Runs before every test: lowers the scan interval to 100 so that due timers fire within the
	 * short polls the tests use, and turns timer creation on.
	 */
	@Before
	public void shortInterval() {
		scheduler = WorkflowExtEngine.getExtEngine().getWfEngine().getServiceManager().getScheduler();
		interval = scheduler.getInterval();
		scheduler.setInterval(100);
		// 调度线程正按原间隔休眠，唤醒后按新间隔扫描
		((BasicScheduler) scheduler).getSchedulerThread().interrupt();
		// Timers are created on sending only while timeEnable is on;
		// noTimersWithoutTimeEnableOrDates switches it off for part of its run.
		WorkflowExtEngine.getExtEngine().setTimeEnable(true);
	}

	/**
	 * Puts the scheduler's interval back and turns timer creation off again, so later tests start
	 * from the engine's own settings.
	 */
	@After
	public void restore() {
		scheduler.setInterval(interval);
		WorkflowExtEngine.getExtEngine().setTimeEnable(false);
	}

	/**
	 * Finds the timers with this name in the process instance (the id string parsed to long) and
	 * answers the first one, or null when there is none; the tests use null to see that a timer
	 * has ended.
	 */
	private WorkFlowTimer timer(String name, String instance) {
		List list = scheduler.findTimers(name, Long.parseLong(instance), true);
		return list.isEmpty() ? null : (WorkFlowTimer) list.get(0);
	}

	/** 把定时器的起始时间提前，即过去了这段时间 */
	private void pass(WorkFlowTimer timer, long millis) {
		// Moving the start date back by millis makes that much time look elapsed; the change takes
		// effect only through updateTimer.
		timer.setStartDate(new Timestamp(timer.getStartDate().getTime() - millis));
		scheduler.updateTimer(timer);
	}

	/**
	 * Triggers run on the scheduler thread, so the message is polled up to 50 times at 100 ms,
	 * about five seconds, matching the exact title; null if it never appears.
	 */
	private MessageForm message(String title) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			List list = dao.viewList("from MessageForm m where m.title='" + title + "'");
			if (!list.isEmpty())
				return (MessageForm) list.get(0);
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void deadlineAndReminder() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		ActivityExtInfoForm ext = new ActivityExtInfoForm();
		// Two days and one minute ahead: the test first passes the deadline timer two days and
		// sees nothing happen, then passes the last 60000 ms to make it due.
		Date deadline = new Date(System.currentTimeMillis() + 2 * DAY + 60000);
		ext.setDeadline(deadline);
		ext.setDeadlineMode(ActivityExtInfoForm.DEADLINE_MODE_CALLBACK + "," + ActivityExtInfoForm.DEADLINE_MODE_MESSAGE);
		ext.setReminderMode(ActivityExtInfoForm.REMINDER_MODE_PENDING + "," + ActivityExtInfoForm.REMINDER_MODE_MESSAGE);
		// Reminder after 1 day, then every 2 days; the "1D 2D" assertion below checks that these
		// become the timer's repeat and duration.
		ext.setReminderDate(new Integer(1));
		ext.setReminderFrequency(new Integer(2));
		String approve = nextWorkItem(MessagerTest.send(engine, zhangsan, startLeave(zhangsan, "限办测试"), person("lisi"), MessagerTest.dialog(ext)));
		String instance = activity(approve).getProcessInstanceId().toString();

		// The extension row is keyed by the new approval work item and holds the ids of both
		// timers created for it.
		ActivityExtInfoForm row = (ActivityExtInfoForm) dao.load(ActivityExtInfoForm.class, approve);
		WorkFlowTimer due = timer("限办:请假申请[审批]", instance);
		assertEquals(row.getDeadlineTimerId(), due.getId());
		assertEquals(Long.parseLong(approve), due.getWorkitemId());
		// The span is measured from the timer's own start, which comes a little after the deadline
		// was computed, so the check does not depend on how long sending took; e.g. a deadline
		// 172,860 s after the start gives "172860S".
		String span = (deadline.getTime() - due.getStartDate().getTime()) / 1000 + "S";
		assertEquals(span + " " + span + " " + DeadlineTrigger.class.getName(), due.getRepeat() + " " + due.getDuration() + " " + due.getActionName());
		WorkFlowTimer remind = timer("催办:请假申请[审批]", instance);
		assertEquals(row.getReminderTimerId(), remind.getId());
		// The reminder timer's last date is the deadline itself.
		assertEquals(deadline.getTime(), remind.getLastDate().getTime());
		assertEquals("1D 2D " + ReminderTrigger.class.getName(), remind.getRepeat() + " " + remind.getDuration() + " " + remind.getActionName());

		// 未到期的定时器不执行
		Thread.sleep(500);
		// Nothing is due yet, so after half a second of scans no message carries this title.
		assertEquals(0, dao.viewList("from MessageForm m where m.title like '%[限办测试]%'").size());

		// 一天后催办：待办重新计时，处理人收到催办消息
		Date created = pending(approve, "lisi").getCreateDate();
		// One day back reaches the reminder's 1D repeat.
		pass(remind, DAY);
		MessageForm reminder = message("催办：请假申请[限办测试]流程中的环节[审批]");
		assertEquals("lisi,", reminder.getReceiver());
		assertEquals("zhangsan,", reminder.getSender());
		// The reminder re-dates lisi's pending, so its create date is now later than the one read
		// before.
		assertTrue(pending(approve, "lisi").getCreateDate().after(created));

		// 超过限办时间：任务被强制收回，管理员收到超时消息
		pass(due, 2 * DAY);
		Thread.sleep(500);
		assertEquals(ActivityInfoForm.STATE_INPROCESSING, activity(approve).getActivityState());
		// The remaining minute makes the deadline timer due.
		pass(due, 60000);
		MessageForm overdue = message("请假申请[限办测试]流程中的环节[审批]超时!");
		assertEquals(MessageForm.RECEIVER_ROLE_ADMIN, overdue.getReceiverRoleName());
		assertEquals(MessageForm.SENDER_SYSTEM, overdue.getSender());
		assertEquals("lisi,", message("请假申请[限办测试]流程中的环节[审批]已被强制收回!").getReceiver());
		assertEquals(ActivityInfoForm.STATE_PROCESS_CALLBACK, activity(approve).getActivityState());
		// Calling the task back creates a new activity whose parent is the approval; it stands at
		// the drafting activity, with a running pending for zhangsan.
		List back = dao.viewList("from ActivityInfoForm a where a.processInstanceId=" + instance + " and a.parentActivityId=" + approve);
		String draft = ((ActivityInfoForm) back.get(0)).getId().toString();
		assertEquals("起草", activity(draft).getActivityDefId());
		assertEquals(PendingForm.PENDING_STATE_RUNNING, pending(draft, "zhangsan").getPendingState());
		// 限办定时器执行一次后结束，催办定时器一天后再次催办
		for (int i = 0; i < 20 && timer("限办:请假申请[审批]", instance) != null; i++)
			Thread.sleep(100);
		assertNull(timer("限办:请假申请[审批]", instance));
		// The start was already moved back a day by pass, so the next reminder is due at that
		// start plus the 2-day duration, i.e. one day after the original start.
		assertEquals(remind.getStartDate().getTime() + 2 * DAY, timer("催办:请假申请[审批]", instance).getNextDate().getTime());
	}

	@Test
	public void noTimersWithoutTimeEnableOrDates() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		ActivityExtInfoForm ext = new ActivityExtInfoForm();
		// A deadline a day in the past would fire at once if a timer existed, so the absence of
		// messages below would show if one did.
		ext.setDeadline(new Date(System.currentTimeMillis() - DAY));
		ext.setDeadlineMode(ActivityExtInfoForm.DEADLINE_MODE_MESSAGE);
		WorkflowExtEngine.getExtEngine().setTimeEnable(false);
		String approve = nextWorkItem(MessagerTest.send(engine, zhangsan, startLeave(zhangsan, "不计时"), person("lisi"), MessagerTest.dialog(ext)));
		String instance = activity(approve).getProcessInstanceId().toString();
		assertEquals(0, ((ActivityExtInfoForm) dao.load(ActivityExtInfoForm.class, approve)).getDeadlineTimerId());
		assertNull(timer("限办:请假申请[审批]", instance));

		// 没有限办时间和催办方式的环节不建定时器
		WorkflowExtEngine.getExtEngine().setTimeEnable(true);
		ext = new ActivityExtInfoForm();
		// Only a reminder date is set, with no reminder mode and no deadline.
		ext.setReminderDate(new Integer(1));
		approve = nextWorkItem(MessagerTest.send(engine, zhangsan, startLeave(zhangsan, "不计时"), person("lisi"), MessagerTest.dialog(ext)));
		instance = activity(approve).getProcessInstanceId().toString();
		assertEquals(0, scheduler.findTimers(null, Long.parseLong(instance), true).size());
		// Waits for a few scans, then checks that neither instance produced any message with this
		// title.
		Thread.sleep(300);
		assertEquals(0, dao.viewList("from MessageForm m where m.title like '%[不计时]%'").size());
	}

	@Test
	public void resentActivityTakesOverItsTimer() throws Exception {
		BasicPersonInfo zhangsan = person("zhangsan");
		ActivityExtInfoForm ext = new ActivityExtInfoForm();
		ext.setReminderMode(ActivityExtInfoForm.REMINDER_MODE_MESSAGE);
		ext.setReminderDate(new Integer(1));
		ext.setReminderFrequency(new Integer(1));
		String approve = nextWorkItem(MessagerTest.send(engine, zhangsan, startLeave(zhangsan, "重发"), person("lisi"), MessagerTest.dialog(ext)));
		String instance = activity(approve).getProcessInstanceId().toString();
		// zhangsan calls the approval item back; the call is expected to answer null, and it
		// leaves a new drafting activity under the approval.
		assertNull(engine.callBackPending(engine.loadWorkForm(zhangsan, approve, null, LeaveForm.class), zhangsan, false));
		ActivityInfoForm draft = (ActivityInfoForm) dao.viewList("from ActivityInfoForm a where a.parentActivityId=" + approve).get(0);
		// 同一流程中同名的定时器由新环节的定时器替换
		String again = nextWorkItem(MessagerTest.send(engine, zhangsan, draft.getId().toString(), person("lisi"), MessagerTest.dialog(ext)));
		// Both sends use the same timer name in the same instance, so the lookup finds a single
		// timer, now tied to the new work item.
		WorkFlowTimer remind = timer("催办:请假申请[审批]", instance);
		assertEquals(Long.parseLong(again), remind.getWorkitemId());
		assertEquals(remind.getId(), ((ActivityExtInfoForm) dao.load(ActivityExtInfoForm.class, again)).getReminderTimerId());
	}

	/** 流程定时器的动作：记下执行时的流程 */
	public static class Tick implements IActionHandler {
		/**
		 * Written on the scheduler thread and read by the test thread, hence volatile.
		 */
		static volatile String workflow;

		public void execute(WorkflowContext context) {
			workflow = context.getWorkflow().getId();
		}
	}

	@Test
	public void processTimers() throws Exception {
		// Deploying the package registers its process timer at once, with no instance (-1).
		upload("/timers.xpdl");
		WorkFlowTimer tick = (WorkFlowTimer) scheduler.findTimers("timersTick", -1, false).get(0);
		assertEquals("timers", tick.getProcessDefinitionId());
		// Polls up to 30 times at 100 ms for the action to run.
		for (int i = 0; i < 30 && Tick.workflow == null; i++)
			Thread.sleep(100);
		assertEquals("timers", Tick.workflow);

		// Removing the process must delete both its timer and its definition row.
		WorkflowExtEngine.getExtEngine().getDefinitionService().removeProcess("timers");
		assertEquals(0, scheduler.findTimers("timersTick", -1, false).size());
		assertEquals(0, dao.viewList("from ProcessDefinition p where p.id='timers'").size());
	}
}
