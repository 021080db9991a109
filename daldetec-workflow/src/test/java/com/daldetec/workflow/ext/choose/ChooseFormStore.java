/*
 * Keeps the choose process's leave forms in a static map keyed by Integer id. save numbers new
 * forms from 7001 on, while loadDBPojo answers a new LeaveForm copying id, title and days, or
 * null.
 */
package com.daldetec.workflow.ext.choose;

import com.daldetec.workflow.ext.event.AbstractWorkflowIntercepter;
import com.daldetec.workflow.sample.LeaveForm;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程 choose 的流程监听器：业务表单的存取(loadDBPojo)，表单保存在内存中，按id取出一个副本。
 */
public class ChooseFormStore extends AbstractWorkflowIntercepter {
	private static Map forms = new HashMap();
	private static int lastId = 7000;

	public static synchronized void save(LeaveForm form) {
		if (form.getId() == null)
			form.setId(new Integer(++lastId));
		forms.put(form.getId(), form);
	}

	public Object loadDBPojo(Class pojoClass, Object uuid, Object userInfo) throws Exception {
		// The id is parsed from its string form, so a null or unknown id gives null.
		LeaveForm saved = uuid == null ? null : (LeaveForm) forms.get(new Integer(uuid.toString()));
		if (saved == null)
			return null;
		LeaveForm form = new LeaveForm();
		form.setId(saved.getId());
		form.setTitle(saved.getTitle());
		form.setDays(saved.getDays());
		return form;
	}
}
