package com.daldetec.workflow.ext;

import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.workflow.ext.util.PersonValueObject;

import java.util.List;

public abstract interface IOrganizationService
{
  public abstract IECTreeNodeForOrg getOrganizationTree();

  public abstract IECTreeNodeForOrg getUserTree(String orgId);

  public abstract IECTreeNodeForOrg getUserTree(List orgIds, List userIds);

  public abstract IECTreeNodeForOrg getUserTree(List orgIds);

  public abstract void removePersonFromTree(IECTreeNodeForOrg tree, String personId, String departmentId);

  public abstract IECTreeNodeForOrg getPostTree(List postIds);

  public abstract BasicPersonInfo getBasicPersonInfo(String personId, String departmentId);

  public abstract List getPerson(String personId);

  public abstract PersonValueObject getPerson(String personId, String departmentId);

  public abstract PersonValueObject getPerson(String personId, Integer departmentId);

  public abstract List getDepartmentAllPersons(Integer departmentId);

  public abstract List getDepartmentAllPersons(String departmentId);

  public abstract List getPersonRoleList(String personId);

  public abstract List getUpperDepartmentList(String departmentId);

  public abstract String getAllDepartmentIds(String departmentId);

  public abstract String getSubDepartments(Integer departmentId);

  public abstract String getSubDepartment(Integer departmentId, String condition);

  public abstract List getPersonByRoleName(String roleName, String departmentId, String postId);

  public abstract List getPostIds(String personId, String departmentId);
}
