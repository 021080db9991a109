/*
 * Sets up one H2 in-memory database per name in Oracle mode and loads the engine schema script
 * into it. It builds a Hibernate session factory over every mapping file in the model package and
 * hands a template and a transaction manager to HibernateSpringTools, from which the stores and
 * tests read them. Each test class passes its own name, so classes get separate databases.
 */
package com.daldetec.workflow.service.persistence;

import com.daldetec.workflow.service.persistence.hibernate.HibernateSpringTools;

import java.sql.Connection;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

/**
 * Tests' database: an H2 in-memory database in Oracle mode with the engine schema, the shipped mappings,
 * and HibernateSpringTools set up over it.
 */
public class TestDatabase {

	public static void setUp(String name) throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the last connection closes.
		// Without it, closing the connection after the script would discard the schema.
		ds.setURL("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		Connection con = ds.getConnection();
		ScriptUtils.executeSqlScript(con, new ClassPathResource("db/daldetec-engine.sql"));
		con.close();
		LocalSessionFactoryBean sfb = new LocalSessionFactoryBean();
		sfb.setDataSource(ds);
		sfb.setMappingLocations(new PathMatchingResourcePatternResolver()
				.getResources("classpath*:com/daldetec/workflow/model/*.hbm.xml"));
		Properties props = new Properties();
		props.setProperty("hibernate.dialect", "org.hibernate.dialect.Oracle10gDialect");
		sfb.setHibernateProperties(props);
		// Builds the session factory. It must be called after the data source, mappings and
		// properties are set, and before getObject.
		sfb.afterPropertiesSet();
		SessionFactory sf = sfb.getObject();
		HibernateSpringTools tools = new HibernateSpringTools() {
		};
		tools.setHibernateTemplate(new HibernateTemplate(sf));
		tools.setTransactionManager(new HibernateTransactionManager(sf));
	}
}
