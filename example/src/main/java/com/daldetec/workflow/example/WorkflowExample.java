/*
 * Runs an embedded Jetty server hosting the workflow as a web application, with the workflow
 * loader listener before Spring's. It then fetches the engine bean from the web context and plays
 * a whole run as business code: upload a package, draft and start, and send to the first non-route
 * activity. After that the handler lists and opens their pendings and ends the process. Each step
 * is printed, and the server is stopped even when a step fails.
 */
package com.daldetec.workflow.example;

import com.daldetec.easycare.control.IActionForm;
import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.engine.service.ServerConfig;
import com.daldetec.workflow.ext.IWorkflowExtEngine;
import com.daldetec.workflow.ext.model.PendingForm;
import com.daldetec.workflow.ext.model.PendingFormVO;
import com.daldetec.workflow.ext.util.PendingCriterion;
import com.daldetec.workflow.ext.util.WorkflowLoaderListener;
import com.daldetec.xpdl.model.activity.Activity;
import com.daldetec.xpdl.model.transition.Transition;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;
import com.daldetec.xpdl.parser.dom4j.Dom4JXPDLParser;
import com.ec.module.OwnForm;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 示例：嵌入的Jetty 9.4作为宿主Web应用(WorkflowLoaderListener + Spring的ContextLoaderListener)，
 * 然后作为业务代码调用bean workFlowService：上传流程包，起草人新建表单、启动流程并发送给处理人，
 * 打印处理人的待办(getPendings)，处理人打开工作项并结束流程，打印流程已办理完毕。
 * 参数：[起草人 [处理人 [XPDL文件]]]，缺省 zhangsan lisi 和示例流程包 leave.xpdl。
 */
public class WorkflowExample {
	/**
	 * The workflow configuration folder, relative to the webapp resource base; its real path is
	 * printed once the host is up.
	 */
	private static final String CONFIG_FOLDER = "/WEB-INF/wf-configs";

	private static PrintStream out;

	public static void main(String[] args) throws Exception {
		// An autoflushing UTF-8 stream on standard output, so the Chinese names print the same
		// whatever the platform encoding.
		out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		// Optional third argument; null selects the sample leave.xpdl on the classpath.
		String file = args.length > 2 ? args[2] : null;

		// 宿主：资源根为classpath下的webapp目录，其WEB-INF/wf-configs为工作流配置目录(独立配置文件和CommonConfig.xml)
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/workflow");
		context.setResourceBase(WorkflowExample.class.getResource("/webapp").toExternalForm());
		context.setInitParameter("contextConfigLocation", "classpath:/applicationContext-workflow.xml");
		context.setInitParameter("WorkFlowExtConfigLocation", CONFIG_FOLDER);
		context.addEventListener(new WorkflowLoaderListener()); // 先于Spring：创建ServiceManager时读取ServerConfig
		context.addEventListener(new ContextLoaderListener());
		server.setHandler(context);
		// Port 0 lets the system choose any free port; nothing here connects over HTTP, as
		// starting the server only serves to run the two listeners.
		server.start();
		try {
			out.println("1. host started: Jetty " + Server.getVersion() + ", context /workflow, WorkFlowExtConfigLocation "
					+ CONFIG_FOLDER + " = " + context.getServletContext().getRealPath(CONFIG_FOLDER));
			out.println("   engine configuration (CommonConfig.xml): multiVersion=" + ServerConfig.getMultiVersionType()
					+ " schedulerThread=" + ServerConfig.getScheculerThread() + " defaultDateFormat=" + ServerConfig.getDefaultDateFormat());
			// The bean comes from the context that ContextLoaderListener created;
			// getRequiredWebApplicationContext throws if there is none.
			IWorkflowExtEngine engine = (IWorkflowExtEngine) WebApplicationContextUtils.getRequiredWebApplicationContext(
					context.getServletContext()).getBean(IWorkflowExtEngine.SPRINGBEANNAME);
			out.println("   standalone workflow configuration: leaveCancel " + engine.getProcessConfig("leaveCancel").getWfpTitle());
			// The first two arguments default to zhangsan as author and lisi as handler.
			run(engine, person(engine, args.length > 0 ? args[0] : "zhangsan"), person(engine, args.length > 1 ? args[1] : "lisi"), file);
		} finally {
			server.stop();
		}
		out.println("8. host stopped");
	}

	private static void run(IWorkflowExtEngine engine, BasicPersonInfo author, BasicPersonInfo handler, String file) throws Exception {
		InputStream in = open(file);
		WorkflowProcess process;
		try {
			// The package is parsed only to learn its first process's id and activity graph; the
			// stream is then reopened for the upload, since parsing used it up.
			process = new Dom4JXPDLParser().parse(in).getWorkflowProcess(0);
		} finally {
			in.close();
		}
		String processId = process.getId();
		in = open(file);
		try {
			engine.getDefinitionService().uploadProcessDefinition(in);
		} finally {
			in.close();
		}
		// The form class comes from the process configuration, which is known only after the
		// upload.
		Class formClass = engine.getProcessConfig(processId).getPojoClass();
		out.println("2. package uploaded: " + (file == null ? "leave.xpdl (sample)" : file) + ", process " + processId + " "
				+ engine.getProcessConfig(processId).getWfpTitle() + ", form " + formClass.getName());

		IActionForm form = engine.loadNewForm(author, processId, null, formClass);
		out.println("3. " + who(author) + " opens a new form: " + form(form));
		String title = author.getName() + "的" + engine.getProcessConfig(processId).getWfpTitle();
		// Set through BeanUtils because the form class is known only at run time; the form must
		// have a writable title property.
		BeanUtils.setProperty(form, "title", title);
		String draft = engine.startProcess(form, author, processId, formClass);
		out.println("   starts the process \"" + title + "\": instance " + form.getWorkflowform().getProcessInstanceID()
				+ ", work item " + draft + " at " + form.getWorkflowform().getCurrentActivityName());

		// 发送到起草环节之后的第一个非路由环节
		Activity next = null;
		// The activity definition where the draft work item stands.
		Activity current = process.getActivityById(engine.getWorkItem(draft).getActivityDefinitionId());
		// Takes the first outgoing transition, in the map's order, whose target has no route; the
		// package must have such an activity after the draft.
		for (Iterator it = current.getEfferentTransitions().values().iterator(); next == null && it.hasNext();) {
			Activity to = ((Transition) it.next()).getToActivity();
			if (to.getRoute() == null)
				next = to;
		}
		// Reopens the draft item as the author, then sets the chosen activity and the handler on
		// it before sending.
		IActionForm sent = engine.loadWorkForm(author, draft, null, formClass);
		WorkFlowForm wf = sent.getWorkflowform();
		wf.setCurPathState(next.getId());
		wf.setOwnPersonIDs(handler.getLogName());
		wf.setOwnPersonCNs(handler.getName());
		wf.setOwnDepartments(handler.getCurrentDepartmentName());
		engine.moveToNextActivity(sent, author, null);
		out.println("4. " + who(author) + " sends work item " + draft + " on to " + next.getName() + ", " + who(handler));

		List pendings = pendings(engine, handler, PendingForm.PENDING_STATE_UNDO);
		out.println("5. pendings of " + who(handler) + " (getPendings, rows of wf_pending): " + pendings.size());
		print(pendings);

		// The handler must have at least one pending to do; the first one's work item is opened.
		String workItem = ((PendingFormVO) pendings.get(0)).getWorkItemId().toString();
		IActionForm work = engine.loadWorkForm(handler, workItem, null, formClass);
		out.println("6. " + who(handler) + " opens work item " + workItem + ": " + form(work));
		engine.endProcess(work, handler, formClass);
		out.println("   " + who(handler) + " ends the process");

		// The item is opened again after the end to show its state now.
		out.println("7. work item " + workItem + " now: " + form(engine.loadWorkForm(handler, workItem, null, formClass)));
		out.println("   pendings of " + who(handler) + " to do: " + pendings(engine, handler, PendingForm.PENDING_STATE_UNDO).size()
				+ ", completed:");
		// The completed state is passed as its string form, as the criterion takes a string.
		print(pendings(engine, handler, PendingForm.PENDING_STATE_COMPLETED.toString()));
	}

	private static InputStream open(String file) throws Exception {
		return file == null ? WorkflowExample.class.getResourceAsStream("/leave.xpdl") : new FileInputStream(file);
	}

	private static BasicPersonInfo person(IWorkflowExtEngine engine, String logName) {
		return engine.getOrganizationService().getBasicPersonInfo(logName, null);
	}

	private static String who(BasicPersonInfo person) {
		return person.getLogName() + " " + person.getName() + "@" + person.getCurrentDepartmentName();
	}

	/**
	 * Sums up a form: its current activity, the read and write fields and the commands its own
	 * form allows.
	 */
	private static String form(IActionForm form) {
		OwnForm own = form.getOwnform();
		return "activity " + form.getWorkflowform().getCurrentActivityName() + ", read " + own.getReadFields()
				+ ", write " + own.getWriteFields() + ", commands " + own.getOperations();
	}

	/**
	 * Queries the owner's pendings in the given states through the engine.
	 */
	private static List pendings(IWorkflowExtEngine engine, BasicPersonInfo owner, String states) throws Exception {
		PendingCriterion criterion = new PendingCriterion();
		criterion.setOwnerID(owner.getLogName());
		criterion.setPendingState(states);
		return engine.getPendings(criterion, null);
	}

	private static void print(List pendings) {
		for (int i = 0; i < pendings.size(); i++) {
			PendingFormVO p = (PendingFormVO) pendings.get(i);
			// The current activity and work item are added only when the pending has an activity
			// name.
			out.println("   - \"" + p.getTitle() + "\" process " + p.getProcessName() + ", from " + p.getSenderCN() + ", state "
					+ p.getPendingState() + ", opened " + p.getOpenState() + ", created " + p.getCreateDate()
					+ (p.getActivityName() == null ? "" : ", now at " + p.getActivityName() + " (work item " + p.getWorkItemId() + ")"));
		}
	}
}
