package com.daldetec.easycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.easycare.org.service.impl.OrganizationServiceImpl;
import com.daldetec.easycare.org.tree.ITreeNode;
import com.daldetec.easycare.org.tree.ITreeNodeAdapt;
import com.daldetec.easycare.org.tree.ITreeService;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.junit.Test;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class StandInsTest {
	public static class Item {
		private Long id;
		private String name;
		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	@Test
	public void daoConvertsIdsAndKeepsQueryRowsAfterClose() throws Exception {
		Configuration cfg = new Configuration()
			.setProperty("hibernate.connection.url", "jdbc:h2:mem:stubs;MODE=Oracle;DB_CLOSE_DELAY=-1")
			.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
			.setProperty("hibernate.dialect", "org.hibernate.dialect.Oracle10gDialect")
			.addXML("<!DOCTYPE hibernate-mapping PUBLIC '-//Hibernate/Hibernate Mapping DTD 3.0//EN' "
				+ "'http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd'><hibernate-mapping><class name='" + Item.class.getName() + "' table='item' lazy='false'>"
				+ "<id name='id' column='id'><generator class='assigned'/></id><property name='name'/></class></hibernate-mapping>");
		DbHandleDao dao = new DbHandleDao();
		dao.setHibernateTemplate(new HibernateTemplate(cfg.buildSessionFactory()));
		assertNull(dao.executeSQL("create table item (id NUMBER primary key, name VARCHAR2(20))", true));
		Item item = new Item();
		item.setId(new Long(7));
		item.setName("a");
		dao.saveOrUpdate(item);
		assertEquals("a", ((Item) dao.load(Item.class, " 7")).getName());
		assertEquals("a", ((Item) dao.load(Item.class, new Integer(7))).getName());
		assertEquals(1, dao.executeSQLUpdate("update " + Item.class.getName() + " i set i.name = 'b' where i.id = 7", true));
		assertEquals(1, dao.viewList("from " + Item.class.getName() + " i where i.name = ?", new Object[] { "b" }).size());
		ResultSet rs = dao.executeSQL("select id, name from item", true);
		assertTrue(rs.next());
		assertEquals(new BigDecimal(7), rs.getBigDecimal(1));
		assertEquals("b", rs.getString(2));
	}

	/** Tree node of the test: id, parent id, children. */
	static class N {
		String id, parent;
		List children = new ArrayList();
	}

	@Test
	public void personTreeKeepsDepartmentsAbovePeople() throws Exception {
		OrganizationServiceImpl org = new OrganizationServiceImpl();
		org.setDataFile("classpath:org-data.xml");
		ITreeService trees = org.getTreeService(new ITreeNodeAdapt() {
			public Object clone(ITreeNode t) { N n = new N(); n.id = t.getID(); n.parent = t.getParentNodeID(); return n; }
			public String getNodeId(Object node) { return ((N) node).id; }
			public String getParentNodeId(Object node) { return ((N) node).parent; }
			public List getChildren(Object node) { return ((N) node).children; }
			public void addChild(Object parent, Object child) { ((N) parent).children.add(child); }
			public void removeChild(Object parent, Object child) { ((N) parent).children.remove(child); }
		});
		N root = (N) trees.getPersonTree("wangwu,lisi,zhangsan");
		assertEquals("1", root.id);
		assertEquals(2, root.children.size());
		N office = (N) root.children.get(0);
		assertEquals("2", office.id);
		assertEquals("zhangsan", ((N) office.children.get(0)).id);
		trees.removeNodeFromTree(root, "zhangsan", "2");
		assertEquals(1, office.children.size());
		assertEquals("lisi", ((N) office.children.get(0)).id);
		assertEquals(Arrays.asList(new Integer[] { new Integer(3), new Integer(1) }), org.getDepartmentPath(new Integer(3)));
		assertEquals(2, org.getRolePersonsInDepartment("部门领导", "2,3").size());
	}
}
