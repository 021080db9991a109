/*
 * Gives an empty body to every method of the seven listener interfaces it implements, so a
 * subclass overrides only the hooks it needs and inherits no-ops for the rest. Every hook except
 * loadDBPojo takes an ActivityInstanceExtEvent, and all are declared to throw Exception. None of
 * the default bodies reads or changes its arguments. Alongside the hooks, the class defines an int
 * code for each listener kind and string constants that spell hook method names.
 */
package com.daldetec.workflow.ext.event;

public abstract class AbstractWorkflowIntercepter implements IProcessEventListener, IActivityEventListener, IActivityEventExtListener, IActivityCompleteListener, IActivityPersonListener, IActivityDataListener, IActivityAuthListener {

	//定义监听事件
	public static final int EVENT_ACTIVITYEVENT = 0;
	/**
	 * Together with EVENT_ACTIVITYEVENT above, these codes run from 0 to 6, one for each of the
	 * seven implemented listener interfaces. They are plain ints, and nothing in this class links
	 * a code to any method.
	 */
	public static final int EVENT_ACTIVITYEXT = 1;
	public static final int EVENT_ACTIVITYAUTH = 2;
	public static final int EVENT_ACTIVITYPERSON = 3;
	public static final int EVENT_ACTIVITYCOMPLETE = 4;
	public static final int EVENT_ACTIVITYDATA = 5;
	public static final int EVENT_PROCESSEVENT = 6;
	//装载业务对象
	public static final String custom_load = "processbizobjectload";
	
	/**
	 * Each of these strings is spelled exactly like the hook method it pairs with below. For
	 * example, before_started equals "processInstanceBeforeStarted". custom_load has no method of
	 * that name here.
	 */
	public static final String before_started = "processInstanceBeforeStarted";
	public static final String after_started = "processInstanceAfterStarted";
	public static final String before_finished = "processInstanceBeforeFinished";
	public static final String after_finished = "processInstanceAfterFinished";
	public static final String before_send = "activityInstanceBeforeSend";
	public static final String after_send = "activityInstanceAfterSend";
	public static final String before_suspended = "activityInstanceBeforeSuspended";
	public static final String after_suspended = "activityInstanceAfterSuspended";
	public static final String before_completed = "activityInstanceBeforeCompleted";
	public static final String after_completed = "activityInstanceAfterCompleted";
	public static final String before_forked = "activityInstanceBeforeForked";
	public static final String after_forked = "activityInstanceAfterForked";
	public static final String before_joined = "activityInstanceBeforeJoined";
	public static final String after_joined = "activityInstanceAfterJoined";
	
	/**
	 * These three values match the method names loadActorRoles, loadDefaultActors and
	 * loadCompletionStrategy, which come from the auth, person and complete listeners.
	 */
	public static final String load_actorRoles = "loadActorRoles";
	public static final String load_defaultActors = "loadDefaultActors";
	public static final String load_completionStrategy = "loadCompletionStrategy";
	
	  
	/**
	 * 只能添加实现对应接口的拦截器，该方法为事件处理方法
	 * @param event
	 */
	public void processInstanceBeforeStarted(ActivityInstanceExtEvent event) throws Exception{}
	public void processInstanceAfterStarted(ActivityInstanceExtEvent event) throws Exception{}
	public void processInstanceBeforeFinished(ActivityInstanceExtEvent event) throws Exception{}
	public void processInstanceAfterFinished(ActivityInstanceExtEvent event) throws Exception{}
	public void activityInstanceBeforeSend(ActivityInstanceExtEvent event) throws Exception{}
	public void activityInstanceAfterSend(ActivityInstanceExtEvent event) throws Exception{}
	public void activityInstanceBeforeSuspended(ActivityInstanceExtEvent event) throws Exception{}
	public void activityInstanceAfterSuspended(ActivityInstanceExtEvent event) throws Exception{}
	public void activityInstanceBeforeCompleted(ActivityInstanceExtEvent event) throws Exception{}
	public void activityInstanceAfterCompleted(ActivityInstanceExtEvent event) throws Exception{}
	public void activityInstanceBeforeForked(ActivityInstanceExtEvent event) throws Exception{}
	public void activityInstanceAfterForked(ActivityInstanceExtEvent event) throws Exception{}
	public void activityInstanceBeforeJoined(ActivityInstanceExtEvent event) throws Exception{}
	public void activityInstanceAfterJoined(ActivityInstanceExtEvent event) throws Exception{}
	
	/**
	 * These load hooks return void, so a subclass that loads anything has to hand it back through
	 * side effects, such as the fields of the event it receives.
	 */
	public void loadActorRoles(ActivityInstanceExtEvent event) throws Exception{}
	public void loadDefaultActors(ActivityInstanceExtEvent event) throws Exception{}
	public void loadCompletionStrategy(ActivityInstanceExtEvent event) throws Exception{}
	
	/**
	 * By default this returns null for any class and uuid, so a subclass that does not override it
	 * supplies no business object.
	 */
	public  Object loadDBPojo(Class pojoClass, Object uuid, Object userInfo) throws Exception{return null;}
	
}
