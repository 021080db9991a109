/*
 * Exercises configuration loading and definition lookup against real files in a per-test temporary
 * folder and the shared engine. Process definitions come from the leave.xpdl resource, renamed per
 * test so that uploads do not clash. ServletContext is faked by a dynamic proxy whose answers are
 * keyed by method name. Because CommonConfig is process-wide state, every test ends by
 * reinitialising it from an empty document.
 */
package com.daldetec.workflow.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldetec.engine.service.ServerConfig;
import com.daldetec.workflow.ext.exception.WorkflowMessageException;
import com.daldetec.workflow.ext.exception.WorkflowTXRollbackException;
import com.daldetec.workflow.ext.metadata.WFDefinitions;
import com.daldetec.workflow.ext.metadata.WFSearchCondition;
import com.daldetec.workflow.ext.service.DefinitionService;
import com.daldetec.workflow.ext.service.ExtDefinitionService;
import com.daldetec.workflow.ext.util.DefaultValueObject;
import com.daldetec.workflow.ext.util.WorkflowExtEngineLoader;
import com.daldetec.workflow.ext.util.WorkflowLoaderListener;
import com.daldetec.workflow.sample.LeaveForm;
import com.daldetec.workflow.util.CommonConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StreamUtils;

/**
 * Loading the configuration at start (WorkflowLoaderListener, WorkflowExtEngineLoader, WFDefinitions) and
 * managing definitions: in the engine (ExtDefinitionService, leave.xpdl deployed under other ids) and over
 * standalone configuration files (DefinitionService). CommonConfig is global: each test that sets it puts
 * the defaults back afterwards.
 */
public class DefinitionsTest extends WorkflowTestSupport {
	/**
	 * Used both to read the XPDL resource and to write every temporary file, so that the Chinese
	 * ids round-trip unchanged.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so files written by
	 * one test never leak into another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** leave.xpdl 改以processId为流程id(包id为其后加Package) */
	static String leaveXpdl(String processId) throws IOException {
		// The resource is read whole into a string so that plain text replacement can rename it.
		String xpdl = StreamUtils.copyToString(DefinitionsTest.class.getResourceAsStream("/leave.xpdl"), UTF8);
		// The replacement depends on the exact attribute text in the resource; if that text
		// differs, replace silently changes nothing. For example, "defsLeave" yields package id
		// defsLeavePackage and process id defsLeave.
		return xpdl.replace("Id=\"leavePackage\"", "Id=\"" + processId + "Package\"").replace("WorkflowProcess Id=\"leave\"",
				"WorkflowProcess Id=\"" + processId + "\"");
	}

	/**
	 * Gives a fresh stream on each call, since upload consumes the stream it is given.
	 */
	static InputStream leaveAs(String processId) throws IOException {
		return new ByteArrayInputStream(leaveXpdl(processId).getBytes(UTF8));
	}

	/** servlet API 接口的最小实现：按方法名回答，其余返回null */
	static Object servlet(Class type, final Map answers) {
		// Each call on the proxy is answered only from the map; any method with no entry returns
		// null.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				Object answer = answers.get(method.getName());
				// A Map answer is looked up by the first argument, so
				// getRealPath("/WEB-INF/wf-configs") returns that folder's real path. This needs
				// an argument: for a no-argument method args is null.
				return answer instanceof Map ? ((Map) answer).get(args[0]) : answer;
			}
		});
	}

	private static File write(File file, String text) throws IOException {
		// Creates any missing parent folders so that nested paths like WEB-INF/wf-configs/sample
		// can be written under a bare root.
		file.getParentFile().mkdirs();
		FileCopyUtils.copy(text.getBytes(UTF8), file);
		return file;
	}

	private void commonConfig(String items) throws IOException {
		// Wraps the given items in a CommonConfig root element, writes them to a new temp file and
		// reinitialises the global config from that path. An empty string therefore gives the
		// defaults.
		CommonConfig.initialize(write(folder.newFile(), "<CommonConfig>" + items + "</CommonConfig>").getPath());
	}

	/**
	 * Runs even when a test fails, so a multiVersion or dbSyncInterval setting never carries into
	 * the next test.
	 */
	@After
	public void defaultCommonConfig() throws IOException {
		commonConfig("");
	}

	private static String processConfig(String title) {
		// A minimal process whose only activity is also its first. The title is the only variable
		// part, so a reload can be detected by the title alone.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WFProcessConfig wfpId=\"loaderSample\" wfpTitle=\"" + title
				+ "\" firstActivity=\"起草\"><WFActivityConfig wfaId=\"起草\" wfaName=\"起草\"/></WFProcessConfig>";
	}

	@Test
	public void configurationLoadsAtStart() throws Exception {
		File root = folder.newFolder();
		// The CommonConfig.xml inside the first config folder is what the listener should pick up;
		// 15001 is just a value distinct from the later 15002.
		write(new File(root, "WEB-INF/wf-configs/CommonConfig.xml"), "<CommonConfig><dbSyncInterval>15001</dbSyncInterval></CommonConfig>");
		File sample = write(new File(root, "WEB-INF/wf-configs/sample/loaderSample.xml"), processConfig("加载示例"));
		Map answers = new HashMap();
		// Two comma-separated folders are listed, but the second is never written, so start-up is
		// expected to succeed with a listed folder that has no files.
		answers.put("getInitParameter", "/WEB-INF/wf-configs,/WEB-INF/wf-more");
		Map realPaths = new HashMap();
		realPaths.put("/WEB-INF/wf-configs", new File(root, "WEB-INF/wf-configs").getPath());
		realPaths.put("/WEB-INF/wf-more", new File(root, "WEB-INF/wf-more").getPath());
		// getRealPath is answered per argument through the nested map, using the Map branch of the
		// proxy.
		answers.put("getRealPath", realPaths);

		// The listener reads the init parameter and resolves each entry through getRealPath. No
		// other context method is answered, so those calls get null.
		new WorkflowLoaderListener().contextInitialized(new ServletContextEvent((ServletContext) servlet(ServletContext.class, answers)));
		assertEquals("加载示例", WFDefinitions.getProcessConfig("loaderSample").getWfpTitle());
		assertEquals("起草", WFDefinitions.getProcessConfig("loaderSample").getFirstActivityConfig().getWfaName());
		assertEquals(15001, ServerConfig.getDbSyncInterval());

		// Rewrites the file in place with a new title, without calling any reload method.
		write(sample, processConfig("加载示例(改)"));
		// Pushes the timestamp two seconds ahead so the change is noticed even on file systems
		// with coarse modification times. The next lookup is then expected to return the new
		// title.
		sample.setLastModified(sample.lastModified() + 2000);
		assertEquals("加载示例(改)", WFDefinitions.getProcessConfig("loaderSample").getWfpTitle());
		// After clear the cached config is gone and the lookup no longer finds it, so it returns
		// null.
		WFDefinitions.clear();
		assertNull(WFDefinitions.getProcessConfig("loaderSample"));

		// The loader's constructor takes a path to a CommonConfig file directly. The new interval
		// 15002 proves it replaced the value set by the listener.
		new WorkflowExtEngineLoader(write(new File(root, "engine.xml"), "<CommonConfig><dbSyncInterval>15002</dbSyncInterval></CommonConfig>").getPath());
		assertEquals(15002, ServerConfig.getDbSyncInterval());
	}

	/**
	 * Keeps only getValue of each entry, so that the assertions can test membership of process
	 * ids.
	 */
	private static List ids(List valueObjects) {
		List ids = new ArrayList();
		for (int i = 0; i < valueObjects.size(); i++)
			ids.add(((DefaultValueObject) valueObjects.get(i)).getValue());
		return ids;
	}

	@Test
	public void definitionsInTheEngine() throws Exception {
		ExtDefinitionService definitions = (ExtDefinitionService) WorkflowExtEngine.getExtEngine().getDefinitionService();
		// The lazy [\s\S]*? reaches across line breaks to the first wfaIsMulti="0" after Id="审批".
		// $1 keeps the text in between, so only 审批 becomes multi with strategy Any, while 起草 stays
		// at "0".
		String xpdl = leaveXpdl("defsLeave").replaceFirst("(Id=\"审批\"[\\s\\S]*?)wfaIsMulti=\"0\"", "$1wfaIsMulti=\"1\" wfaCompletionStrategy=\"Any\"");
		definitions.uploadProcessDefinition(new ByteArrayInputStream(xpdl.getBytes(UTF8)));
		assertTrue(ids(definitions.getProcessList()).contains("defsLeave"));
		// With multiVersion off, the latest definition id is the process id itself.
		assertEquals("defsLeave", definitions.getLatestProcessDefinitionID("defsLeave"));
		// The order matters here and includes the end activity, unlike the set comparison in the
		// standalone test.
		assertEquals(Arrays.asList(new String[] { "起草", "审批", "end" }), definitions.getActivityNames("defsLeave"));
		assertEquals("部门经理", ((WFSearchCondition) definitions.getAuthority("defsLeave", "auth_manager").getSearchCondition().get(0)).getRoleName());
		assertEquals("1", definitions.getMultiMode("defsLeave", "审批"));
		assertEquals("Any", definitions.getMultiCompleteStrategy("defsLeave", "审批"));
		assertEquals("0", definitions.getMultiMode("defsLeave", "起草"));
		assertNull(definitions.getMultiMode("defsLeave", "无此环节"));

		// With multiVersion on, each upload of the same process gets a numbered suffix starting at
		// _vv_1.
		commonConfig("<multiVersion>true</multiVersion>");
		definitions.uploadProcessDefinition(leaveAs("defsVersion"));
		assertEquals("defsVersion_vv_1", definitions.getLatestProcessDefinitionID("defsVersion"));
		definitions.uploadProcessDefinition(leaveAs("defsVersion"));
		assertEquals("defsVersion_vv_2", definitions.getLatestProcessDefinitionID("defsVersion"));
		for (int i = 3; i <= 10; i++)
			definitions.uploadProcessDefinition(leaveAs("defsVersion"));
		// After ten uploads the latest is _vv_10 even though "_vv_10" sorts before "_vv_2" as
		// text, so the version must be compared as a number.
		assertEquals("defsVersion_vv_10", definitions.getLatestProcessDefinitionID("defsVersion"));
		// Older versions stay listed and can still be queried by their full id.
		assertTrue(ids(definitions.getProcessList()).containsAll(Arrays.asList(new String[] { "defsVersion_vv_1", "defsVersion_vv_2" })));
		assertEquals("审批", definitions.getActivityConfig("defsVersion_vv_2", "审批").getWfaName());
		commonConfig("");

		definitions.removeProcess("defsLeave");
		assertFalse(ids(definitions.getProcessList()).contains("defsLeave"));
		// The Package row is found by the id that leaveXpdl derived, defsLeave plus Package.
		assertTrue(dao.viewList("from Package p where p.packageId='defsLeavePackage'").isEmpty());
		try {
			// Opening a new form for the removed process is expected to roll back with a message
			// that names the process.
			engine.loadNewForm(person("zhangsan"), "defsLeave", null, LeaveForm.class);
			fail("已删除的流程");
		} catch (WorkflowTXRollbackException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("defsLeave") >= 0);
		}
	}

	@Test
	public void standaloneDefinitions() throws Exception {
		// This service is built only over the dao and the config files added to it, with no engine
		// upload support.
		DefinitionService definitions = new DefinitionService(dao);
		// 示例配置在001的test-jar中，复制为文件
		String sample = StreamUtils.copyToString(getClass().getResourceAsStream("/wf-configs/leaveCountersign.xml"), UTF8);
		definitions.addConfigFile(write(new File(folder.newFolder(), "leaveCountersign.xml"), sample).getPath());
		// Lookups accept both the id with its _vv_3 suffix and the bare id used in the calls
		// below.
		assertEquals("请假会签", definitions.getProcessConfig("leaveCountersign_vv_3").getWfpTitle());
		// Only membership is compared here, not order.
		assertEquals(new HashSet(Arrays.asList(new String[] { "起草", "会签" })), new HashSet(definitions.getActivityNames("leaveCountersign")));
		assertEquals("起草", definitions.getFirstActivityConfig("leaveCountersign", false).getWfaId());
		assertEquals("会签", definitions.getActivityNameByID("leaveCountersign", "会签"));
		assertEquals("1", definitions.getMultiMode("leaveCountersign", "会签"));
		assertEquals("All", definitions.getMultiCompleteStrategy("leaveCountersign", "会签"));
		assertEquals(2, definitions.getAuthority("leaveCountersign", "auth_leaders").getSearchCondition().size());
		// Unknown authority and unknown process ids both give null rather than an exception.
		assertNull(definitions.getAuthority("leaveCountersign", "无此权限"));
		assertNull(definitions.getProcessConfig("noSuchProcess"));
		try {
			// Uploading is refused with a fixed WorkflowMessageException message.
			definitions.uploadProcessDefinition(leaveAs("defsStandalone"));
			fail("独立配置不能上传流程");
		} catch (WorkflowMessageException e) {
			assertEquals("工作流引擎代理不支持此特性.", e.getMessage());
		}
	}
}
