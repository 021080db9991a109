// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.service.impl;

import com.daldetec.easycare.org.form.Department;
import com.daldetec.easycare.org.form.Person;
import com.daldetec.easycare.org.form.Post;
import com.daldetec.easycare.org.form.Role;
import com.daldetec.easycare.org.model.BasicPersonInfo;
import com.daldetec.easycare.org.service.IOrganizationService;
import com.daldetec.easycare.org.tree.ITreeNode;
import com.daldetec.easycare.org.tree.ITreeNodeAdapt;
import com.daldetec.easycare.org.tree.ITreeService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The organisation directory read from a small XML data file (setting dataFile: "classpath:..." or a path):
 * <pre>
 * &lt;organization&gt;
 *   &lt;department id="1" name="总公司"/&gt;  &lt;department id="2" name="办公室" parent="1"/&gt;
 *   &lt;role id="1" name="部门领导"/&gt;
 *   &lt;post id="1" name="收文岗" department="2"/&gt;
 *   &lt;person id="1" logName="zhangsan" name="张三" department="2" roles="部门领导" posts="1"/&gt;
 * &lt;/organization&gt;
 * </pre>
 * roles: comma-separated role names; posts: comma-separated post ids. A log name may appear in several
 * departments (one person element each). Everything keeps the order of the file.
 */
public class OrganizationServiceImpl implements IOrganizationService {
	private List departments = new ArrayList();
	private List roles = new ArrayList();
	private List posts = new ArrayList();
	private List persons = new ArrayList();

	public void setDataFile(String location) throws Exception {
		InputStream in;
		if (location.startsWith("classpath:")) {
			String path = location.substring("classpath:".length());
			path = path.startsWith("/") ? path.substring(1) : path;
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			in = (loader != null ? loader : getClass().getClassLoader()).getResourceAsStream(path);
			if (in == null)
				throw new IOException("organisation data file not found: " + location);
		} else {
			in = new FileInputStream(location);
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			NodeList list = root.getElementsByTagName("department");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				departments.add(new Department(toInteger(e.getAttribute("id")), e.getAttribute("name"), toInteger(e.getAttribute("parent"))));
			}
			list = root.getElementsByTagName("role");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				roles.add(new Role(toInteger(e.getAttribute("id")), e.getAttribute("name")));
			}
			list = root.getElementsByTagName("post");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				posts.add(new Post(toInteger(e.getAttribute("id")), e.getAttribute("name"), toInteger(e.getAttribute("department"))));
			}
			list = root.getElementsByTagName("person");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				Person person = new Person(toInteger(e.getAttribute("id")), e.getAttribute("logName"), e.getAttribute("name"), toInteger(e.getAttribute("department")));
				String[] names = split(e.getAttribute("roles"));
				for (int j = 0; j < names.length; j++)
					person.getRoles().add(declared(byName(roles, names[j]), names[j]));
				String[] ids = split(e.getAttribute("posts"));
				for (int j = 0; j < ids.length; j++)
					person.getPosts().add(declared(byId(posts, toInteger(ids[j])), ids[j]));
				persons.add(person);
			}
		} finally {
			in.close();
		}
	}

	public ITreeService getTreeService(ITreeNodeAdapt adapt) {
		return new TreeService(adapt);
	}

	public Integer getOrganizationCellId(Class type, String name) {
		Object cell = byName(cells(type), name);
		return cell == null ? null : idOf(cell);
	}

	public List getOrganizationCellIds(Class type, String name) {
		List ids = new ArrayList();
		for (Iterator it = cells(type).iterator(); it.hasNext();) {
			Object cell = it.next();
			if (nameOf(cell).equals(name))
				ids.add(idOf(cell));
		}
		return ids;
	}

	public String getOrganizationCellName(Class type, Integer id) {
		Object cell = byId(cells(type), id);
		return cell == null ? null : nameOf(cell);
	}

	public BasicPersonInfo getBasicPersonInfo(String logName, String departmentName) {
		List list = getPersons(logName);
		if (list.isEmpty())
			return null;
		Person person = (Person) list.get(0);
		for (int i = 0; departmentName != null && i < list.size(); i++) {
			Person p = (Person) list.get(i);
			if (departmentName.equals(getOrganizationCellName(Department.class, p.getParentDepartmentId())))
				person = p;
		}
		return new BasicPersonInfo(person, (Department) byId(departments, person.getParentDepartmentId()));
	}

	public List getPersons(String logName) {
		List list = new ArrayList();
		for (Iterator it = persons.iterator(); it.hasNext();) {
			Person p = (Person) it.next();
			if (p.getLogName().equals(logName))
				list.add(p);
		}
		return list;
	}

	public Person getPerson(String logName, Integer departmentId) {
		for (Iterator it = getPersons(logName).iterator(); it.hasNext();) {
			Person p = (Person) it.next();
			if (p.getParentDepartmentId().equals(departmentId))
				return p;
		}
		return null;
	}

	public List getDepartmentPersons(Integer departmentId, boolean recursive) {
		List ids = recursive ? getSubDepartmentIds(departmentId, true) : new ArrayList();
		ids.add(departmentId);
		return personsIn(ids, null);
	}

	public List getPersonRoles(String logName) {
		Set set = new LinkedHashSet();
		for (Iterator it = getPersons(logName).iterator(); it.hasNext();)
			set.addAll(((Person) it.next()).getRoles());
		return new ArrayList(set);
	}

	public List getDepartmentPath(Integer departmentId) {
		List path = new ArrayList();
		for (Department d = (Department) byId(departments, departmentId); d != null; d = (Department) byId(departments, d.getParentDepartmentId()))
			path.add(d.getId());
		return path;
	}

	public List getSubDepartmentIds(Integer parentDepartmentId, boolean recursive) {
		List ids = new ArrayList();
		for (Iterator it = departments.iterator(); it.hasNext();) {
			Department d = (Department) it.next();
			if (parentDepartmentId.equals(d.getParentDepartmentId())) {
				ids.add(d.getId());
				if (recursive)
					ids.addAll(getSubDepartmentIds(d.getId(), true));
			}
		}
		return ids;
	}

	public Department getSubDepartment(Integer parentDepartmentId, String name, boolean recursive) {
		for (Iterator it = getSubDepartmentIds(parentDepartmentId, recursive).iterator(); it.hasNext();) {
			Department d = (Department) byId(departments, (Integer) it.next());
			if (d.getName().equals(name))
				return d;
		}
		return null;
	}

	public List getRolePersonsInDepartment(String roleName, String departmentIds) {
		List ids = new ArrayList();
		String[] values = split(departmentIds);
		for (int i = 0; i < values.length; i++)
			ids.add(toInteger(values[i]));
		return personsIn(ids, byName(roles, roleName));
	}

	public List getRolePersons(Integer roleId, boolean recursive) {
		return personsIn(null, byId(roles, roleId));
	}

	public Integer getDepartmentPostId(Integer departmentId, String postName) {
		for (Iterator it = posts.iterator(); it.hasNext();) {
			Post p = (Post) it.next();
			if (p.getName().equals(postName) && p.getParentDepartmentId().equals(departmentId))
				return p.getId();
		}
		return null;
	}

	/** People in the departments (all if null) holding the role (any if null). */
	private List personsIn(Collection departmentIds, Object role) {
		List list = new ArrayList();
		for (Iterator it = persons.iterator(); it.hasNext();) {
			Person p = (Person) it.next();
			if ((departmentIds == null || departmentIds.contains(p.getParentDepartmentId())) && (role == null || p.getRoles().contains(role)))
				list.add(p);
		}
		return list;
	}

	private List cells(Class type) {
		if (type == Department.class)
			return departments;
		if (type == Role.class)
			return roles;
		if (type == Post.class)
			return posts;
		if (type == Person.class)
			return persons;
		throw new IllegalArgumentException("no organisation cells of " + type);
	}

	private static Object byId(List cells, Integer id) {
		for (Iterator it = cells.iterator(); it.hasNext();) {
			Object cell = it.next();
			if (idOf(cell).equals(id))
				return cell;
		}
		return null;
	}

	/** The first cell with the name. */
	private static Object byName(List cells, String name) {
		for (Iterator it = cells.iterator(); it.hasNext();) {
			Object cell = it.next();
			if (nameOf(cell).equals(name))
				return cell;
		}
		return null;
	}

	private static Object declared(Object cell, String reference) {
		if (cell == null)
			throw new IllegalArgumentException("organisation data file: undeclared role or post " + reference);
		return cell;
	}

	private static Integer idOf(Object cell) {
		if (cell instanceof Department)
			return ((Department) cell).getId();
		if (cell instanceof Role)
			return ((Role) cell).getId();
		if (cell instanceof Post)
			return ((Post) cell).getId();
		return ((Person) cell).getId();
	}

	private static String nameOf(Object cell) {
		if (cell instanceof Department)
			return ((Department) cell).getName();
		if (cell instanceof Role)
			return ((Role) cell).getName();
		if (cell instanceof Post)
			return ((Post) cell).getName();
		return ((Person) cell).getName();
	}

	private static Integer toInteger(Object value) {
		String s = value == null ? "" : value.toString().trim();
		return s.length() == 0 ? null : Integer.valueOf(s);
	}

	private static String[] split(String values) {
		List list = new ArrayList();
		String[] parts = values == null ? new String[0] : values.split(",");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].trim().length() > 0)
				list.add(parts[i].trim());
		return (String[]) list.toArray(new String[list.size()]);
	}

	/** Builds trees of the caller's nodes: the departments above the chosen leaves (people or posts), top first. */
	private class TreeService implements ITreeService {
		private ITreeNodeAdapt adapt;

		TreeService(ITreeNodeAdapt adapt) {
			this.adapt = adapt;
		}

		public Object getOrganizationTree() {
			return build(persons, true);
		}

		public Object getPersonTree(String logNames) {
			List names = Arrays.asList(split(logNames));
			List list = new ArrayList();
			for (Iterator it = persons.iterator(); it.hasNext();) {
				Person p = (Person) it.next();
				if (names.contains(p.getLogName()))
					list.add(p);
			}
			return build(list, false);
		}

		public Object getPersonTree(List logNames, List departmentIds) {
			Set set = new LinkedHashSet();
			for (int i = 0; i < logNames.size(); i++) {
				Person p = getPerson((String) logNames.get(i), toInteger(departmentIds.get(i)));
				if (p != null)
					set.add(p);
			}
			return build(new ArrayList(set), false);
		}

		public Object getPostTree(List postIds) {
			List list = new ArrayList();
			for (Iterator it = postIds.iterator(); it.hasNext();) {
				Object post = byId(posts, toInteger(it.next()));
				if (post != null && !list.contains(post))
					list.add(post);
			}
			return build(list, false);
		}

		public void removeNodeFromTree(Object tree, String nodeId, String parentNodeId) {
			List children = new ArrayList(adapt.getChildren(tree));
			for (Iterator it = children.iterator(); it.hasNext();) {
				Object child = it.next();
				if (adapt.getNodeId(tree).equals(parentNodeId) && adapt.getNodeId(child).equals(nodeId))
					adapt.removeChild(tree, child);
				else
					removeNodeFromTree(child, nodeId, parentNodeId);
			}
		}

		/** Department nodes (all, or those above the leaves) with the leaves under them; one root. */
		private Object build(List leaves, boolean allDepartments) {
			Set used = new LinkedHashSet();
			for (Iterator it = leaves.iterator(); it.hasNext();) {
				Object leaf = it.next();
				Integer departmentId = leaf instanceof Person ? ((Person) leaf).getParentDepartmentId() : ((Post) leaf).getParentDepartmentId();
				used.addAll(getDepartmentPath(departmentId));
			}
			List nodes = new ArrayList();
			List tops = new ArrayList();
			for (int i = 0; i < departments.size(); i++) {
				Department d = (Department) departments.get(i);
				if (!allDepartments && !used.contains(d.getId()))
					continue;
				nodes.add(adapt.clone(new Node(d.getId().toString(), d.getName(), toString(d.getParentDepartmentId()), d, false, i)));
				if (byId(departments, d.getParentDepartmentId()) == null)
					tops.add(nodes.get(nodes.size() - 1));
			}
			for (int i = 0; i < nodes.size(); i++) {
				Object parent = nodeById(nodes, adapt.getParentNodeId(nodes.get(i)));
				if (parent != null)
					adapt.addChild(parent, nodes.get(i));
			}
			for (int i = 0; i < leaves.size(); i++) {
				Object leaf = leaves.get(i);
				Node node;
				if (leaf instanceof Person) {
					Person p = (Person) leaf;
					node = new Node(p.getLogName(), p.getName(), p.getParentDepartmentId().toString(), p, true, persons.indexOf(p));
				} else {
					Post p = (Post) leaf;
					node = new Node(p.getId().toString(), p.getName(), p.getParentDepartmentId().toString(), p, true, posts.indexOf(p));
				}
				adapt.addChild(nodeById(nodes, node.getParentNodeID()), adapt.clone(node));
			}
			if (tops.size() == 1)
				return tops.get(0);
			Object root = adapt.clone(new Node("0", "组织机构", null, null, false, 0));
			for (Iterator it = tops.iterator(); it.hasNext();)
				adapt.addChild(root, it.next());
			return root;
		}

		private Object nodeById(List nodes, String id) {
			for (Iterator it = nodes.iterator(); id != null && it.hasNext();) {
				Object node = it.next();
				if (id.equals(adapt.getNodeId(node)))
					return node;
			}
			return null;
		}

		private String toString(Integer id) {
			return id == null ? null : id.toString();
		}
	}

	private static class Node implements ITreeNode {
		private String id;
		private String display;
		private String parentId;
		private Object model;
		private boolean leaf;
		private int order;

		Node(String id, String display, String parentId, Object model, boolean leaf, int order) {
			this.id = id;
			this.display = display;
			this.parentId = parentId;
			this.model = model;
			this.leaf = leaf;
			this.order = order;
		}

		public String getID() {
			return id;
		}

		public String getDisplay() {
			return display;
		}

		public String getParentNodeID() {
			return parentId;
		}

		public Object getModel() {
			return model;
		}

		public boolean isLeaf() {
			return leaf;
		}

		public int getOrder() {
			return order;
		}
	}
}
