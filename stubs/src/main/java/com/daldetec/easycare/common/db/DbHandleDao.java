// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.common.db;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.hibernate.metadata.ClassMetadata;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * The platform's data access object over Spring's HibernateTemplate: loads, saves and deletes mapped
 * objects, runs HQL queries and bulk updates, and runs native SQL on the session's own connection.
 * Inside a Spring transaction everything works in that transaction's session.
 */
public class DbHandleDao {
	private HibernateTemplate hibernateTemplate;

	public HibernateTemplate getHibernateTemplate() {
		return hibernateTemplate;
	}

	public void setHibernateTemplate(HibernateTemplate hibernateTemplate) {
		this.hibernateTemplate = hibernateTemplate;
	}

	/** The object of the class with the id (String, Integer or Long, converted to the mapped id type); null if none. */
	public Object load(Class clazz, Serializable id) {
		return hibernateTemplate.get(clazz, toIdentifier(clazz, id));
	}

	public void saveOrUpdate(Object obj) {
		hibernateTemplate.saveOrUpdate(obj);
	}

	public void delete(Object obj) {
		hibernateTemplate.delete(obj);
	}

	public List viewList(String hql) {
		return hibernateTemplate.find(hql);
	}

	/** Runs the HQL with the positional (?) parameters. */
	public List viewList(String hql, Object[] params) {
		return hibernateTemplate.find(hql, params);
	}

	/** Runs an HQL update or delete (after flushing the session if flush); answers the number of rows. */
	public int executeSQLUpdate(final String hql, final boolean flush) {
		Integer count = (Integer) hibernateTemplate.execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException {
				if (flush)
					session.flush();
				return new Integer(session.createQuery(hql).executeUpdate());
			}
		});
		return count.intValue();
	}

	/**
	 * Runs native SQL on the session's connection (after flushing the session if flush). A query answers
	 * its rows as a ResultSet that stays readable after the connection is given back; other statements null.
	 */
	public ResultSet executeSQL(final String sql, final boolean flush) {
		return executeSQL(sql, new Object[0], flush);
	}

	/** Runs native SQL with the positional (?) parameters, as executeSQL(sql, flush). */
	public ResultSet executeSQL(final String sql, final Object[] params, final boolean flush) {
		return (ResultSet) hibernateTemplate.execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException {
				if (flush)
					session.flush();
				final ResultSet[] result = new ResultSet[1];
				session.doWork(new Work() {
					public void execute(Connection connection) throws SQLException {
						PreparedStatement statement = connection.prepareStatement(sql);
						try {
							for (int i = 0; i < params.length; i++)
								statement.setObject(i + 1, params[i]);
							if (statement.execute()) {
								CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
								rows.populate(statement.getResultSet());
								result[0] = rows;
							}
						} finally {
							statement.close();
						}
					}
				});
				return result[0];
			}
		});
	}

	private Serializable toIdentifier(Class clazz, Serializable id) {
		ClassMetadata meta = hibernateTemplate.getSessionFactory().getClassMetadata(clazz);
		if (meta == null || id == null)
			return id;
		Class type = meta.getIdentifierType().getReturnedClass();
		if (type.isInstance(id))
			return id;
		String value = id.toString().trim();
		if (type == Long.class)
			return Long.valueOf(value);
		if (type == Integer.class)
			return Integer.valueOf(value);
		if (type == BigDecimal.class)
			return new BigDecimal(value);
		if (type == String.class)
			return value;
		return id;
	}
}
