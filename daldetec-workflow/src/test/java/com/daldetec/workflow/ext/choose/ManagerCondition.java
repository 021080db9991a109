/*
 * Offers as candidates the people holding the 部门经理 role in the current person's department,
 * putting each login name with that person's department id into the context.
 */
package com.daldetec.workflow.ext.choose;

import com.daldetec.workflow.ext.WorkflowExtEngine;
import com.daldetec.workflow.ext.util.PersonConditionContext;
import com.daldetec.workflow.ext.util.PersonConditionInterface;
import com.daldetec.workflow.ext.util.PersonValueObject;

import java.util.List;

/**
 * 选人条件(INTERFACE)：当前处理人所在部门的部门经理。
 */
public class ManagerCondition implements PersonConditionInterface {
	public void loadPersons(PersonConditionContext context) {
		// The department is matched by name, taken from the current person's current department.
		String department = context.getCurrentPerson().getCurrentDepartmentName();
		List managers = WorkflowExtEngine.getExtEngine().getOrganizationService().getPersonByRoleName("部门经理", null, department);
		for (int i = 0; i < managers.size(); i++) {
			PersonValueObject person = (PersonValueObject) managers.get(i);
			context.put(person.getLogName(), new Integer(person.getDepartmentId()));
		}
	}
}
