/*
 * Declares lookups over the organization: trees of departments, users and posts, plus person, role
 * and department queries. These are keyed by login name, department name or department id, and
 * several queries are overloaded on whether the department is given as a name String or an Integer
 * id.
 */
package com.daldetec.workflow.ext;

import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.workflow.ext.util.PersonValueObject;

import java.util.List;

public interface IOrganizationService
{
  public IECTreeNodeForOrg getOrganizationTree();

  public IECTreeNodeForOrg getUserTree(String logNames);

  public IECTreeNodeForOrg getUserTree(List logNames, List departmentIds);

  public IECTreeNodeForOrg getUserTree(List personVOList);

  /**
   * Removes one person, identified by login name and department name, from a tree that was already
   * built.
   */
  public void removePersonFromTree(IECTreeNodeForOrg tree, String logName, String departmentName);

  public IECTreeNodeForOrg getPostTree(List postIds);

  public BasicPersonInfo getBasicPersonInfo(String logName, String departmentName);

  public List getPerson(String logName);

  public PersonValueObject getPerson(String logName, String departmentName);

  public PersonValueObject getPerson(String logName, Integer departmentId);

  public List getDepartmentAllPersons(Integer departmentId);

  public List getDepartmentAllPersons(String departmentName);

  public List getPersonRoleList(String logName);

  public List getUpperDepartmentList(String departmentId);

  /**
   * Sets of department ids travel as single Strings here and in getPostIds and
   * getPersonByRoleName.
   */
  public String getAllDepartmentIds(String departmentName);

  public String getSubDepartments(Integer departmentId);

  public String getSubDepartment(Integer parentDepartmentId, String subDepartmentName);

  public List getPersonByRoleName(String roleName, String departmentIds, String departmentName);

  public List getPostIds(String postName, String departmentIds);
}
