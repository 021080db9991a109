/*
 * Stores XPDL packages through Hibernate: each package becomes a Package row holding the whole
 * package in Java-serialized form, plus one ProcessDefinition row for each of its workflow
 * processes. createPackage handles three cases. With multi-version mode and bNewVersion both on,
 * it adds a new "_vv_<n>" copy and renumbers the process ids the same way. Otherwise it updates
 * the existing row after a version check, or inserts a fresh one. The read methods turn the stored
 * bytes back into package objects. Reads and deletes open their own transaction only when no
 * Spring transaction synchronization is active, and every failure reaches callers as a
 * StoreException.
 */
package com.daldetec.workflow.service.persistence.hibernate;

import com.daldetec.engine.exception.StoreException;
import com.daldetec.engine.service.ServerConfig;
import com.daldetec.workflow.model.ProcessDefinition;
import com.daldetec.workflow.util.StringComparator;
import com.daldetec.xpdl.model.misc.PublicationStatus;
import com.daldetec.xpdl.model.misc.RedefinableHeader;
import com.daldetec.xpdl.model.pkg.XPDLPackage;
import com.daldetec.xpdl.model.workflow.ProcessHeader;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.wfmc.wapi.WMFilter;

/**
 * 流程包信息保存接口实现类
 */
public class PackageStoreImpl extends StoreImpl {

	private static Logger logger = Logger.getLogger(PackageStoreImpl.class);

	/**
	 * 根据xpdl包创建流程信息，以及流程版本
	 */
	@Override
	public Object createEntity(Object newObject, boolean bNewVersion) throws StoreException {
		// Only XPDLPackage arguments are accepted; anything else, including null, fails before any
		// database work.
		if (newObject instanceof XPDLPackage)
			return createPackage((XPDLPackage) newObject, bNewVersion);
		else {
			throw new StoreException("create package argement error.");
		}
	}

	/**
	 * 根据xpdl包创建流程信息，以及流程版本
	 */
	public Object createPackage(XPDLPackage pkg, boolean bNewVersion) throws StoreException {
		logger.debug("beging create package[" + pkg + "]");
		try {
			// The whole save runs in one HibernateTemplate callback, so the Package row and all
			// its ProcessDefinition rows go through the same session; any exception inside is
			// rethrown as HibernateException and turned into a StoreException below.
			return HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {

				public Object doInHibernate(Session session) throws HibernateException {
					try {
						String packid = pkg.getPackageId();
						WorkflowProcess[] workflows = pkg.getWorkflowProcess();
						// The existing row is looked up by the incoming id; in the new-version
						// branch this lookup result is replaced, so it only matters for the update
						// and insert cases.
						com.daldetec.workflow.model.Package p = (com.daldetec.workflow.model.Package) session.get(com.daldetec.workflow.model.Package.class, packid);
						// multi version: build a new package with the next version suffix
						if (ServerConfig.getMultiVersionType() && bNewVersion) {
							// Strips an existing version suffix so the id prefix is shared by
							// every version, e.g. "order_vv_3" becomes "order"; an index of 0 (id
							// starting with "_vv_") is left as is.
							int vIndex = packid.indexOf("_vv_");
							if (vIndex > 0) {
								packid = packid.substring(0, vIndex);
							}
							// Collects every stored package id of the form
							// "<prefix>_vv_<something>" as candidates for the latest version.
							Query query = session.createQuery("select pkg.packageId from Package pkg where pkg.packageId like :prefix");
							query.setParameter("prefix", packid + "_vv_%");
							List list = query.list();
							int newVersion = 1;
							if (list.size() > 0) {
								// The entry the StringComparator sorts last is taken as the
								// previous version; e.g. if that is "order_vv_3", the suffix "3"
								// gives newVersion 4.
								Collections.sort(list, new StringComparator());
								String prevPackid = list.get(list.size() - 1).toString();
								vIndex = prevPackid.indexOf("_vv_");
								if (vIndex > 0) {
									// A suffix that is not an integer is ignored and newVersion
									// stays 1.
									try {
										newVersion = Integer.parseInt(prevPackid.substring(vIndex + 4)) + 1;
									} catch (Exception e) {
									}
								}
							}
							// create new package
							p = new com.daldetec.workflow.model.Package();
							// The incoming XPDLPackage is given the new id too, so the serialized
							// copy stored below carries it.
							p.setPackageId(packid + "_vv_" + newVersion);
							pkg.setPackageId(p.getPackageId());
						} else if (p != null) {
							RedefinableHeader newHeader = pkg.getRedefinableHeader();
							String oldHeader = p.getVersion();
							// The version check runs only when the stored row has a version. An
							// incoming package without a header or with a non-numeric version is
							// then rejected, while a non-numeric stored version counts as 0.
							if (oldHeader != null) {
								if (newHeader == null) {
									throw new HibernateException("The version is too old.");
								}

								double oldVer = 0;
								double newVer = 0;

								try {
									newVer = Double.parseDouble(newHeader.getVersion());

								} catch (Exception e) {
									throw new HibernateException("The version is too old.");
								}

								try {
									oldVer = Double.parseDouble(oldHeader);
								} catch (Exception e) {
									oldVer = 0;
								}
								// Versions compare as doubles, e.g. stored "1.2" rejects incoming
								// "1.1" but accepts "1.2" or "1.3".
								if (oldVer > newVer) {
									throw new HibernateException("The version is too old.");
								}
							}
							// Any stored process definition whose id is not among the incoming
							// package's workflow processes is deleted and also dropped from the
							// package's collection.
							Iterator itor = p.getProcessDefinitionEntity().iterator();
							while (itor.hasNext()) {
								com.daldetec.workflow.model.ProcessDefinition process = (com.daldetec.workflow.model.ProcessDefinition) itor.next();
								boolean isFound = false;
								for (int i = 0; i < workflows.length; i++) {
									WorkflowProcess workflow = workflows[i];
									if (process.getId().equals(workflow.getId())) {
										isFound = true;
										break;
									}
								}
								if (!isFound) {
									session.delete(process);
									itor.remove();
								}
							}
						} else { // create new package information
							p = new com.daldetec.workflow.model.Package();
							p.setPackageId(packid);
						}

						// Name, description, author and version are copied over on every path;
						// author and version stay unchanged when the incoming package has no
						// header.
						p.setName(pkg.getName());
						p.setDescription(pkg.getDescription());
						RedefinableHeader rhdr = pkg.getRedefinableHeader();
						if (rhdr != null) {
							p.setAuthor(rhdr.getAuthor());
							p.setVersion(rhdr.getVersion());
						}
						// when multi version
						if (ServerConfig.getMultiVersionType() && bNewVersion) {
							// In the new-version case each workflow process gets its own next
							// number, found the same way as the package's. A non-integer suffix
							// here is not caught and fails the whole save.
							for (int i = 0; i < workflows.length; i++) {
								WorkflowProcess workflow = workflows[i];
								String wfid = workflow.getId();
								int vwIndex = wfid.indexOf("_vv_");
								if (vwIndex > 0) {
									wfid = wfid.substring(0, vwIndex);
								}
								Query wfquery = session.createQuery("select def.id from ProcessDefinition def where def.id like :prefix");
								wfquery.setParameter("prefix", wfid + "_vv_%");
								List wflist = wfquery.list();
								int newWfVersion = 1;
								if (wflist.size() > 0) {
									Collections.sort(wflist, new StringComparator());
									String defid = wflist.get(wflist.size() - 1).toString();
									vwIndex = defid.indexOf("_vv_");
									if (vwIndex > 0) {
										newWfVersion = Integer.parseInt(defid.substring(vwIndex + 4)) + 1;
									}
								}
								// The id is rewritten on the XPDLPackage's own process object,
								// before serialization, so the stored bytes and the
								// ProcessDefinition rows below use the same versioned id.
								workflow.setId(wfid + "_vv_" + newWfVersion);
							}
						}
						// The complete package object, with any rewritten ids, is stored as a byte
						// array; findAll, findByFilter and getEntity read it back with
						// ObjectInputStream.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(baos);
						oos.writeObject(pkg);
						p.setXpdlPackage(baos.toByteArray());
						oos.close();

						logger.debug("save package start.......");
						// The flush writes the package row before the process definition rows that
						// follow.
						session.save(p);
						session.flush();
						logger.debug("save package OK.");

						for (int i = 0; i < workflows.length; i++) {
							WorkflowProcess workflow = workflows[i];
							logger.debug("构造WorkflowProcess:" + workflow);

							// An existing definition with the same id is updated in place;
							// otherwise a new one is created.
							ProcessDefinition pd = (ProcessDefinition) session.get(ProcessDefinition.class, workflow.getId());
							if (pd == null) {
								pd = new ProcessDefinition();
							}
							// Author and publication status come from the process's own header
							// first, and the package header fills in whichever is still null.
							RedefinableHeader redefHdr = workflow.getRedefinableHeader();
							String author = null;
							String pubStat = null;
							if (redefHdr != null) {
								author = redefHdr.getAuthor();
								PublicationStatus ps = redefHdr.getPublicationStatus();
								if (ps != null)
									pubStat = ps.toString();
							}
							redefHdr = pkg.getRedefinableHeader();
							if (redefHdr != null) {
								if (author == null)
									author = redefHdr.getAuthor();
								if (pubStat == null) {
									PublicationStatus ps = redefHdr.getPublicationStatus();
									if (ps != null)
										pubStat = ps.toString();
								}
							}
							ProcessHeader hdr = workflow.getProcessHeader();
							pd.setId(workflow.getId());
							pd.setName(workflow.getName());
							// The process header and its created date must be present; if either
							// is missing the exception aborts the whole save.
							pd.setDescription(hdr.getDescription());
							pd.setAuthor(author);
							pd.setStatus(pubStat);
							pd.setCreatedDate(new Timestamp(hdr.getCreated().getTime()));
							if (hdr.getValidFrom() != null) {
								pd.setValidFromDate(new Timestamp(hdr.getValidFrom().getTime()));
							}
							if (hdr.getValidTo() != null) {
								pd.setValidToDate(new Timestamp(hdr.getValidTo().getTime()));
							}
							pd.setState(workflow.getState());
							pd.setPackageId(pkg.getId());

							logger.debug("save WorkflowProcess start.......");
							session.saveOrUpdate(pd);
							session.flush();
							logger.debug("save WorkflowProcess OK.");
						}
						return p;
					} catch (Exception e) {
						e.printStackTrace();
						// Wrapping keeps the callback's HibernateException signature; the outer
						// catch turns it into a StoreException carrying only the message.
						throw new HibernateException(e);
					}
				}
			});
		} catch (Exception ex) {
			logger.debug("get xpdlpackage error: " + ex.getMessage());
			throw new StoreException(ex.getMessage());
		}
	}

	/**
	 * 更新流程包信息
	 */
	@Override
	public void updateEntity(Object newObject) throws StoreException {
		// Updating is a save with bNewVersion false, so it never creates a new "_vv_" version; it
		// updates the row or inserts it when absent.
		createEntity(newObject, false);
	}

	/**
	 * 查询所有的流程包信息
	 */
	@Override
	public List findAll() throws StoreException {
		logger.debug("查询所有包开始[]");
		List result = new ArrayList();
		TransactionStatus transaction = null;
		try {
			// The transaction variable stays null when the caller already has synchronization
			// active, and it is passed to commit or rollback either way.
			if (TransactionSynchronizationManager.isSynchronizationActive() == false)
				transaction = HibernateSpringTools.createTransaction();
			List list = HibernateSpringTools.getHibernateTemplate().find("from Package");
			for (int i = 0; i < list.size(); i++) {
				com.daldetec.workflow.model.Package pkgE = (com.daldetec.workflow.model.Package) list.get(i);
				// Each row's stored bytes are deserialized into a package object; one unreadable
				// row fails the whole listing.
				InputStream in = new ByteArrayInputStream(pkgE.getXpdlPackage());
				ObjectInputStream ois = new ObjectInputStream(in);
				Object pkg = ois.readObject();
				ois.close();
				result.add(pkg);
			}
			HibernateSpringTools.commitTransaction(transaction);
			return result;
		} catch (Exception ex) {
			// Any failure rolls back and is rethrown as a StoreException.
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}

	}

	/**
	 * 查询包信息
	 */
	@Override
	public List findByFilter(final WMFilter filter) throws StoreException {
		final List result = new ArrayList();
		// A null filter is rejected before any transaction is opened.
		if (filter == null)
			throw new StoreException("查询条件不能为空.");
		TransactionStatus transaction = null;
		if (TransactionSynchronizationManager.isSynchronizationActive() == false)
			transaction = HibernateSpringTools.createTransaction();
		try {

			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {

				public Object doInHibernate(Session session) throws HibernateException {
					try {
						// filter type 2: the filter string is a query
						if (filter.getFilterType() == WMFilter.SQL_TYPE) {
							// Only SQL_TYPE filters produce results, and their filter string runs
							// as a Hibernate query whose rows must be Package entities; any other
							// filter type returns an empty list.
							List list = session.createQuery(filter.getFilterString()).list();
							for (int i = 0; i < list.size(); i++) {

								com.daldetec.workflow.model.Package pkgE = (com.daldetec.workflow.model.Package) list.get(i);
								if (pkgE != null) {
									InputStream in = new ByteArrayInputStream(pkgE.getXpdlPackage());
									try {
										ObjectInputStream ois = new ObjectInputStream(in);
										Object tmp = ois.readObject();
										ois.close();
										if (tmp instanceof XPDLPackage) {
											result.add(tmp);
										}
									} catch (Exception e) {
										// A row whose bytes cannot be deserialized is printed and
										// skipped, so the rest of the rows are still returned.
										e.printStackTrace();
									}
								}
							}
						}
						return null;
					} catch (Exception ex) {
						throw new HibernateException(ex);
					}
				}
			});
			HibernateSpringTools.commitTransaction(transaction);
			return result;
		} catch (Exception ex) {
			logger.debug("取流程定义错误" + ex.getMessage(), ex);
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex.getMessage());
		}
	}

	/**
	 * 获取包内容
	 */
	@Override
	public Object getEntity(final Object id, final boolean bNewVersion) throws StoreException {

		logger.debug("获取包[" + id + "]");
		TransactionStatus transaction = null;
		if (TransactionSynchronizationManager.isSynchronizationActive() == false) {
			transaction = HibernateSpringTools.createTransaction();
		}
		try {
			Object obj = HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(Session session) throws HibernateException {
					Object result = null;
					String idStr = (String) id;
					// With multi-version on, a plain id without "_vv_" is resolved to the greatest
					// stored version by the StringComparator; an id that already has a suffix is
					// used as given.
					if (ServerConfig.getMultiVersionType() && bNewVersion && idStr.indexOf("_vv_") == -1) {
						Query query = session.createQuery("select pkg.packageId from Package pkg where pkg.packageId like :prefix ORDER BY pkg.packageId desc ");
						query.setParameter("prefix", idStr + "_vv_%");
						List list = query.list();
						if (list.size() > 0) {
							// If no versioned id exists, the plain id is looked up unchanged.
							idStr = Collections.max(list, new StringComparator()).toString();
						}
					}
					try {
						com.daldetec.workflow.model.Package pkgE = (com.daldetec.workflow.model.Package) session.get(com.daldetec.workflow.model.Package.class, idStr);
						if (pkgE != null) {
							InputStream in = new ByteArrayInputStream(pkgE.getXpdlPackage());
							ObjectInputStream ois = new ObjectInputStream(in);
							result = ois.readObject();
							ois.close();
						}
						// Returns null when no row has the resolved id.
						return result;
					} catch (Exception ex) {
						throw new HibernateException(ex);
					}
				}
			});
			HibernateSpringTools.commitTransaction(transaction);
			return obj;
		} catch (Exception ex) {
			logger.debug("取流程定义错误" + ex.getMessage(), ex);
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex.getMessage());
		}
	}

	/**
	 * 删除包信息
	 */
	@Override
	public void removeEntity(final String id) throws StoreException {
		logger.debug("删除包[" + id + "]");
		TransactionStatus transaction = null;

		if (TransactionSynchronizationManager.isSynchronizationActive() == false)
			transaction = HibernateSpringTools.createTransaction();
		try {
			HibernateSpringTools.getHibernateTemplate().execute(new HibernateCallback() {

				public Object doInHibernate(Session session) throws HibernateException {
					com.daldetec.workflow.model.Package pkgE = (com.daldetec.workflow.model.Package) session.get(com.daldetec.workflow.model.Package.class, id);
					// Deleting an id that does not exist does nothing and raises no error.
					if (pkgE != null) {
						session.delete(pkgE);
						session.flush();
					}
					return null;
				}
			});
			HibernateSpringTools.commitTransaction(transaction);
		} catch (Exception ex) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw new StoreException(ex);
		}
	}
}
