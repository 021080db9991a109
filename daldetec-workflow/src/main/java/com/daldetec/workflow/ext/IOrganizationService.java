package com.daldetec.workflow.ext;

import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.workflow.ext.util.PersonValueObject;

import java.util.List;

public abstract interface IOrganizationService
{
  public abstract IECTreeNodeForOrg getOrganizationTree();

  public abstract IECTreeNodeForOrg getUserTree(String logNames);

  public abstract IECTreeNodeForOrg getUserTree(List logNames, List departmentIds);

  public abstract IECTreeNodeForOrg getUserTree(List personVOList);

  public abstract void removePersonFromTree(IECTreeNodeForOrg tree, String logName, String departmentName);

  public abstract IECTreeNodeForOrg getPostTree(List postIds);

  public abstract BasicPersonInfo getBasicPersonInfo(String logName, String departmentName);

  public abstract List getPerson(String logName);

  public abstract PersonValueObject getPerson(String logName, String departmentName);

  public abstract PersonValueObject getPerson(String logName, Integer departmentId);

  public abstract List getDepartmentAllPersons(Integer departmentId);

  public abstract List getDepartmentAllPersons(String departmentName);

  public abstract List getPersonRoleList(String logName);

  public abstract List getUpperDepartmentList(String departmentId);

  public abstract String getAllDepartmentIds(String departmentName);

  public abstract String getSubDepartments(Integer departmentId);

  public abstract String getSubDepartment(Integer parentDepartmentId, String subDepartmentName);

  public abstract List getPersonByRoleName(String roleName, String departmentIds, String departmentName);

  public abstract List getPostIds(String postName, String departmentIds);
}
