/*
 * Adapts the easycare organization service to the workflow's IOrganizationService interface. Tree
 * requests go to an ITreeService, which the constructor obtains from the wrapped service with an
 * OrganizationNodeAdapt. Person, role, department and post queries call the wrapped service
 * directly. Department and role names are first turned into ids through getOrganizationCellId(s),
 * and several lookups return null when a name matches nothing. Person records become
 * PersonValueObject through toPersonVO, which drops persons that have no parent department. Sets
 * of department ids are returned as strings built by ConversionService.listToString.
 */
package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.org.form.Department;
import com.daldetec.easycare.org.form.Person;
import com.daldetec.easycare.org.form.Post;
import com.daldetec.easycare.org.form.Role;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.easycare.org.tree.ITreeService;
import com.daldetec.workflow.ext.IOrganizationService;
import com.daldetec.workflow.ext.org.OrganizationNodeAdapt;
import com.daldetec.workflow.ext.util.PersonValueObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 组织服务。封装easycare的组织机构服务。
 * */
public class OrganizationService implements IOrganizationService{

	/**
	 * Fully qualified because its simple name is the same as the workflow interface this class
	 * implements.
	 */
	private com.daldetec.easycare.org.service.IOrganizationService service;
	
	/**
	 * Obtained once in the constructor; setService later swaps service but not this field, so tree
	 * methods keep using the tree service from construction.
	 */
	private ITreeService treeService;
	
	/**
	 * Field initializers run before the constructor body, so this is already set when the
	 * constructor passes it to getTreeService.
	 */
	private OrganizationNodeAdapt adapt = new OrganizationNodeAdapt();

	public IECTreeNodeForOrg getOrganizationTree(){
		return (IECTreeNodeForOrg)treeService.getOrganizationTree();
	}

	public IECTreeNodeForOrg getUserTree(String logNames){
		return (IECTreeNodeForOrg)treeService.getPersonTree(logNames);
	}
	
	public IECTreeNodeForOrg getUserTree(List logNames, List departmentIds){
		return (IECTreeNodeForOrg)treeService.getPersonTree(logNames, departmentIds);
	}

	/**
	 * Splits the value objects into two parallel lists, the i-th log name paired with the i-th
	 * department id. A non-numeric department id string throws NumberFormatException.
	 */
	public IECTreeNodeForOrg getUserTree(List personVOList){
		List logNames = new ArrayList();
		List departmentIds = new ArrayList();
		for(int i=0;i<personVOList.size();i++){
			PersonValueObject personVO = (PersonValueObject)personVOList.get(i);
			logNames.add(personVO.getLogName());
			departmentIds.add(new Integer(personVO.getDepartmentId()));
		}
		return getUserTree(logNames, departmentIds);
	}
	
	public void removePersonFromTree(IECTreeNodeForOrg tree, String logName, String departmentName){
		// An unknown department name returns early and leaves the tree unchanged.
		Integer departmentId = service.getOrganizationCellId(Department.class, departmentName);
		if(departmentId==null){
			return;
		}
		treeService.removeNodeFromTree(tree, logName, departmentId.toString());
	}

	public IECTreeNodeForOrg getPostTree(List postList){
		return (IECTreeNodeForOrg)treeService.getPostTree(postList);
	}

	public BasicPersonInfo getBasicPersonInfo(String logName, String departmentName){
		return service.getBasicPersonInfo(logName, departmentName);
	}

	public List getPerson(String logName){
		return toPersonVOs(service.getPersons(logName));
	}
	
	public PersonValueObject getPerson(String logName, String departmentName){
		// One name can match several departments; they are tried in list order and the first match
		// is returned. With ids [3,7] and the person only in 7, id 3 yields null and id 7 returns
		// the person.
		List departmentIds = service.getOrganizationCellIds(Department.class,departmentName);
		if(departmentIds==null||departmentIds.size()<=0){
			return null;
		}
		for(int i=0;i<departmentIds.size();i++){
			Integer departmentId = (Integer)departmentIds.get(i);
			PersonValueObject vo = getPerson(logName, departmentId);
			System.out.println("logName:"+logName+",deptId:"+departmentId+" is: "+vo);
			if(vo!=null){
				return vo;
			}
		}
		return null;
	}
	
	public PersonValueObject getPerson(String logName, Integer departmentId){
		// toPersonVO turns a null person, or one without a parent department, into null.
		return toPersonVO(service.getPerson(logName, departmentId));
	}
	
	public List getDepartmentAllPersons(Integer departmentId){
		return toPersonVOs(service.getDepartmentPersons(departmentId, true));
	}

	public List getDepartmentAllPersons(String departmentName){
		Integer departmentId = service.getOrganizationCellId(Department.class, departmentName);
		if(departmentId==null){
			return null;
		}
		return getDepartmentAllPersons(departmentId);
	}
	
	public List getPersonRoleList(String logName){
		// Keeps the order of the roles returned by the service and collects only their names.
		List roleNames = new ArrayList();
		List roles = service.getPersonRoles(logName);
		for(int i=0;i<roles.size();i++){
			Role role = (Role) roles.get(i);
			roleNames.add(role.getName());
		}
		return roleNames;
	}

	public List getUpperDepartmentList(String departmentId){
		// The id string is parsed to an Integer, so a non-numeric value throws
		// NumberFormatException.
		return service.getDepartmentPath(new Integer(departmentId));
	}
	
	public String getAllDepartmentIds(String departmentName){
		// For each department with this name, the department and its sub-department ids go into a
		// set, so a matched department nested under another matched one is counted once. Iteration
		// order of the HashSet is unspecified, so the order of the joined ids can vary.
		List departmentIds = service.getOrganizationCellIds(Department.class, departmentName);
		Set idSet = new HashSet();
		for(int i=0;i<departmentIds.size();i++){
			Integer parentDepartmentId = (Integer) departmentIds.get(i);
			idSet.addAll(service.getSubDepartmentIds(parentDepartmentId, true));
			idSet.add(parentDepartmentId);
		}
		List list = new ArrayList(idSet);
		return ConversionService.listToString(list);
	}

	public String getSubDepartments(Integer parentDepartmentId){
		List list = service.getSubDepartmentIds(parentDepartmentId, true);
		return ConversionService.listToString(list);
	}

	public String getSubDepartment(Integer parentDepartmentId, String subDepartmentName){
		Department department = service.getSubDepartment(parentDepartmentId, subDepartmentName, true);
		// Returns null when no sub-department of that name exists, otherwise its id as a string.
		if(department==null){
			return null;
		}
		return department.getId().toString();
	}
	
	public List getPersonByRoleName(String roleName, String departmentIds, String departmentName){
		List list = null;
		// Precedence is the explicit id string, then the department name, then the role across the
		// whole organization. If both ids and a name are given, the name is ignored.
		if(departmentIds!=null){
			list = service.getRolePersonsInDepartment(roleName, departmentIds);
		}else if(departmentName!=null){
			Integer deptId = service.getOrganizationCellId(Department.class, departmentName);
			if(deptId==null){
				return null;
			}
			list = service.getRolePersonsInDepartment(roleName, deptId.toString());
		}else{
			Integer roleId = service.getOrganizationCellId(Role.class, roleName);
			if(roleId==null){
				return null;
			}
			list = service.getRolePersons(roleId, true);
		}
		return toPersonVOs(list);
	}

        public List getPostIds(String postName, String departmentIds){
            List list = new ArrayList();
            // An empty or null post name returns null before any lookup.
            if(StringUtils.isEmpty(postName)){
                return null;
            }
            if(StringUtils.isEmpty(departmentIds)){
                // With no department filter, every post of that name is returned by id.
                return service.getOrganizationCellIds(Post.class,postName);
            }
            // Ids are split on commas and parsed as they stand, so "3, 7" fails on " 7".
            // Departments without the post are skipped: for "3,7" with the post only in 7, the
            // list holds one id.
            String[] ids = departmentIds.split(",");
            for(int i=0;i<ids.length;i++){
                String id = ids[i];
                Integer postId = service.getDepartmentPostId(new Integer(id), postName);
                if(postId!=null){
                    list.add(postId);
                }
            }
            return list;
        }

	public OrganizationService(com.daldetec.easycare.org.service.IOrganizationService service){
		this.service = service;
		// The wrapped service must be non-null here, because the tree service is derived from it
		// at once.
		treeService = service.getTreeService(adapt);
	}
	
	public com.daldetec.easycare.org.service.IOrganizationService getService() {
		return service;
	}

	public void setService(
			com.daldetec.easycare.org.service.IOrganizationService service) {
		this.service = service;
	}

	/**参与者信息标准化*/
	private List toPersonVOs(List persons){
		List personVOList = new ArrayList();
		// Null conversions are filtered out, so the result can be shorter than the input. The
		// input list itself must not be null.
		for(int i=0;i<persons.size();i++){
			Person person = (Person)persons.get(i);
			PersonValueObject vo = this.toPersonVO(person);
			if(vo!=null){
				personVOList.add(vo);
			}
		}
		return personVOList;
	}
	
	private PersonValueObject toPersonVO(Person person){
		if(person==null||person.getParentDepartmentId()==null){
			return null;
		}
		PersonValueObject personVO = new PersonValueObject();
		personVO.setId(person.getId().toString());
		personVO.setLogName(person.getLogName());
		personVO.setCnName(person.getName());
		personVO.setDepartmentId(person.getParentDepartmentId().toString());
		// Each converted person costs one extra service call to resolve its department name.
		personVO.setDepartmentName(service.getOrganizationCellName(Department.class, person.getParentDepartmentId()));
		return personVO;
	}
}
