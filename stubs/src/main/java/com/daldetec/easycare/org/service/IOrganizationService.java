// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.service;

import com.daldetec.easycare.org.form.Department;
import com.daldetec.easycare.org.form.Person;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.tree.ITreeNodeAdapt;
import com.daldetec.easycare.org.tree.ITreeService;

import java.util.List;

/**
 * The organisation directory: departments, people, posts and roles. "Cells" are Department, Person,
 * Post or Role objects, named by their class. Lists of people hold Person objects.
 */
public interface IOrganizationService {
	/** A tree service that builds its trees from the adapter's node objects. */
	ITreeService getTreeService(ITreeNodeAdapt adapt);

	/** Id of the first cell of the class with the name; null if none. */
	Integer getOrganizationCellId(Class type, String name);

	/** Ids (Integer) of all cells of the class with the name. */
	List getOrganizationCellIds(Class type, String name);

	/** Name of the cell of the class with the id; null if none. */
	String getOrganizationCellName(Class type, Integer id);

	/** The person as signed in to the department with the name (null: the person's first department); null if unknown. */
	BasicPersonInfo getBasicPersonInfo(String logName, String departmentName);

	/** The person in each department the log name belongs to. */
	List getPersons(String logName);

	/** The person with the log name in the department; null if not there. */
	Person getPerson(String logName, Integer departmentId);

	/** The people of the department (and of all departments below it if recursive). */
	List getDepartmentPersons(Integer departmentId, boolean recursive);

	/** The roles (Role) of the log name in all its departments. */
	List getPersonRoles(String logName);

	/** Ids (Integer) from the department up to the top: the department itself first. */
	List getDepartmentPath(Integer departmentId);

	/** Ids (Integer) of the departments right below (all below if recursive). */
	List getSubDepartmentIds(Integer parentDepartmentId, boolean recursive);

	/** The department with the name right below the parent (anywhere below if recursive); null if none. */
	Department getSubDepartment(Integer parentDepartmentId, String name, boolean recursive);

	/** The people with the role in the comma-separated department ids. */
	List getRolePersonsInDepartment(String roleName, String departmentIds);

	/** The people with the role (roles are flat here: recursive changes nothing). */
	List getRolePersons(Integer roleId, boolean recursive);

	/** Id of the post with the name in the department; null if none. */
	Integer getDepartmentPostId(Integer departmentId, String postName);
}
