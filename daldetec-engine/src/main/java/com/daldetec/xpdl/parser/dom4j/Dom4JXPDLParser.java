/*
 * Turns an XPDL package document into the XPDLPackage object graph with dom4j. parse reads the
 * package header and extended attributes, then hands each WorkflowProcess element to process.
 * process builds the header, data fields, activities and transitions in that order: activities
 * must be set on the process before transitions can resolve their From and To ids through
 * activity. readExtendedAttributes fills the same kind of name-to-object map for packages,
 * processes, activities and transitions. The process's daldetec configuration is read first, so
 * that each activity's configuration can be attached to it as the activities are parsed.
 */
package com.daldetec.xpdl.parser.dom4j;

import com.daldetec.workflow.ext.metadata.WFActivityConfig;
import com.daldetec.workflow.ext.metadata.WFConfigReader;
import com.daldetec.workflow.ext.metadata.WFProcessConfig;
import com.daldetec.xpdl.model.activity.Activity;
import com.daldetec.xpdl.model.misc.ExtendedAttributes;
import com.daldetec.xpdl.model.misc.PublicationStatus;
import com.daldetec.xpdl.model.misc.RedefinableHeader;
import com.daldetec.xpdl.model.pkg.XPDLPackage;
import com.daldetec.xpdl.model.transition.Transition;
import com.daldetec.xpdl.model.workflow.DataField;
import com.daldetec.xpdl.model.workflow.ProcessHeader;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XPDL 1.0 包的解析器（命名空间 http://www.wfmc.org/2002/XPDL1.0，或无命名空间）。
 * 扩展属性：名为 daldetec 的取其唯一子元素读出的工作流配置，其它有子元素的（如 daldetec.CreateTimers）
 * 取子元素对象的 List，没有子元素的取 Value。
 */
public class Dom4JXPDLParser {

	/**
	 * Tried in this order by date. DateFormat.parse accepts a matching prefix and ignores the
	 * rest, so the date-only pattern comes last. Placed first, it would accept a full timestamp
	 * and silently drop its time of day.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

	/**
	 * Reads the whole stream into a dom4j document and builds one XPDLPackage whose processes keep
	 * their document order. It fails with an Exception when the root is not Package, when a date
	 * is malformed, or when a transition names an unknown activity.
	 */
	public XPDLPackage parse(InputStream in) throws Exception {
		SAXReader reader = new SAXReader();
		// 不解析外部实体，不接受文档类型声明(DTD及其实体)
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The features above must be set before read, because they only affect documents parsed
		// after they are set.
		Element root = reader.read(in).getRootElement();
		if (!root.getName().equals("Package"))
			throw new Exception("not an XPDL package: <" + root.getName() + ">");
		// The description comes from PackageHeader and may be null, because text tolerates a
		// missing header. The redefinable header is null when its element is absent.
		XPDLPackage pkg = new XPDLPackage(root.attributeValue("Id"), root.attributeValue("Name"), text(
				root.element("PackageHeader"), "Description"), redefinableHeader(root.element("RedefinableHeader")));
		readExtendedAttributes(root, pkg.getExtendedAttributes());
		List processes = new ArrayList();
		// elements returns an empty list when WorkflowProcesses is absent, so a package without it
		// ends up with an empty process array rather than null.
		for (Iterator i = elements(root, "WorkflowProcesses").iterator(); i.hasNext();)
			processes.add(process(pkg, (Element) i.next()));
		pkg.setWorkflowProcess((WorkflowProcess[]) processes.toArray(new WorkflowProcess[processes.size()]));
		return pkg;
	}

	/**
	 * Builds one WorkflowProcess from its element in a fixed order: header, extended attributes,
	 * data fields, activities, then transitions. Transitions look their activities up on p, so
	 * they must come after setActivity.
	 */
	private WorkflowProcess process(XPDLPackage pkg, Element e) throws Exception {
		Element h = e.element("ProcessHeader");
		// A missing ProcessHeader or Created element yields null here, and the creation time then
		// defaults to the current time. For example, SMALL in the parser test has no ProcessHeader
		// at all, yet getCreated is non-null.
		Date created = date(text(h, "Created"));
		WorkflowProcess p = new WorkflowProcess(pkg, e.attributeValue("Id"), e.attributeValue("Name"),
				new ProcessHeader(text(h, "Description"), created == null ? new Date() : created, date(text(h,
						"ValidFrom")), date(text(h, "ValidTo"))), redefinableHeader(e.element("RedefinableHeader")));
		// The attributes are read into a fresh object and put on the process only when at least
		// one was found. A process without any keeps whatever the WorkflowProcess constructor gave
		// it.
		ExtendedAttributes atts = new ExtendedAttributes();
		readExtendedAttributes(e, atts);
		if (!atts.getParsedObjs().isEmpty())
			p.setExtendedAttributes(atts);
		// The daldetec entry of a process is expected to be a WFProcessConfig; the cast fails for
		// anything else. A config without its own wfpId takes the process Id.
		WFProcessConfig processConfig = (WFProcessConfig) atts.getDaldetecExtension();
		if (processConfig != null && processConfig.getWfpId() == null)
			processConfig.setWfpId(p.getId());

		List dataFields = new ArrayList();
		for (Iterator i = elements(e, "DataFields").iterator(); i.hasNext();) {
			Element d = (Element) i.next();
			// Only DataType/BasicType is read. Any other data type, or a missing one, leaves the
			// field's type null.
			Element type = d.element("DataType") == null ? null : d.element("DataType").element("BasicType");
			dataFields.add(new DataField(d.attributeValue("Id"), d.attributeValue("Name"), type == null ? null : type
					.attributeValue("Type"), text(d, "InitialValue")));
		}
		p.setDataField((DataField[]) dataFields.toArray(new DataField[dataFields.size()]));

		List activities = new ArrayList();
		// The activity configurations attached in this loop land in processConfig, which is why
		// the process attributes had to be read first.
		for (Iterator i = elements(e, "Activities").iterator(); i.hasNext();) {
			Element a = (Element) i.next();
			Element impl = a.element("Implementation");
			Element subFlow = impl == null ? null : impl.element("SubFlow");
			// Only the first TransitionRestriction counts. Its Join and Split children become the
			// join and split types through type, and each is null when absent.
			Element restriction = a.element("TransitionRestrictions") == null ? null : a.element(
					"TransitionRestrictions").element("TransitionRestriction");
			// The route value is just the marker string "Route" when a Route child exists, and
			// null otherwise.
			Activity activity = new Activity(p, a.attributeValue("Id"), a.attributeValue("Name"),
					a.element("Route") == null ? null : "Route", type(restriction, "Join"), type(restriction, "Split"),
					subFlow == null ? null : subFlow.attributeValue("Id"));
			readExtendedAttributes(a, activity.getExtendedAttributes());
			// 活动配置以活动名为 wfaId（与 ExtDefinitionService 一致），并归入流程配置
			WFActivityConfig ac = (WFActivityConfig) activity.getExtendedAttributes().getDaldetecExtension();
			if (ac != null) {
				ac.setWfaId(activity.getName());
				if (ac.getWfaName() == null || ac.getWfaName().length() == 0)
					ac.setWfaName(activity.getName());
				ac.setWfaLinkId(activity.getName());
				// An activity configuration is registered on the process configuration through
				// both calls only when the process has one. Otherwise it stays reachable only from
				// the activity.
				if (processConfig != null) {
					processConfig.addActivityCollection(ac);
					processConfig.addActivityCollectionByName(ac);
				}
			}
			activities.add(activity);
		}
		p.setActivity((Activity[]) activities.toArray(new Activity[activities.size()]));

		List transitions = new ArrayList();
		for (Iterator i = elements(e, "Transitions").iterator(); i.hasNext();) {
			Element t = (Element) i.next();
			Element c = t.element("Condition");
			// Whitespace-only condition text is stored as null while the Type attribute is kept.
			// For example, <Condition Type='OTHERWISE'/> gives a null condition and the type
			// OTHERWISE.
			String condition = c == null ? null : c.getStringValue().trim();
			// activity throws when From or To names no parsed activity, so a dangling transition
			// aborts the whole parse.
			Transition transition = new Transition(t.attributeValue("Id"), t.attributeValue("Name"), activity(p, t,
					"From"), activity(p, t, "To"), condition == null || condition.length() == 0 ? null : condition,
					c == null ? null : c.attributeValue("Type"));
			readExtendedAttributes(t, transition.getExtendedAttributes());
			// Each transition is registered under its Id on both ends: outgoing on the From
			// activity and incoming on the To activity. A duplicate transition Id replaces the
			// earlier entry in these maps but not in the transitions array.
			transition.getFromActivity().getEfferentTransitions().put(transition.getId(), transition);
			transition.getToActivity().getAfferentTransitions().put(transition.getId(), transition);
			transitions.add(transition);
		}
		p.setTransition((Transition[]) transitions.toArray(new Transition[transitions.size()]));
		return p;
	}

	/**
	 * Resolves the From or To attribute, chosen by end, to an activity of p. The error message
	 * carries the transition, the process and the missing id.
	 */
	private Activity activity(WorkflowProcess p, Element t, String end) throws Exception {
		Activity a = p.getActivityById(t.attributeValue(end));
		if (a == null)
			throw new Exception("transition " + t.attributeValue("Id") + " of process " + p.getId() + ": no activity "
					+ t.attributeValue(end));
		return a;
	}

	/**
	 * Maps each ExtendedAttribute Name to a parsed value. Under a repeated name, the later one
	 * wins. The name daldetec yields the object that WFConfigReader reads from the attribute's
	 * first child element. Any other name with children yields a List of those children read the
	 * same way, such as the SchedulerMetaData entries of daldetec.CreateTimers. A childless
	 * attribute yields its Value string.
	 */
	private void readExtendedAttributes(Element owner, ExtendedAttributes atts) throws Exception {
		for (Iterator i = elements(owner, "ExtendedAttributes").iterator(); i.hasNext();) {
			Element ea = (Element) i.next();
			String name = ea.attributeValue("Name");
			List children = ea.elements();
			// The daldetec attribute expects a child element; only the first one is read and any
			// further ones are ignored.
			if (name.equals(ExtendedAttributes.DALDETEC)) {
				atts.getParsedObjs().put(name, WFConfigReader.read((Element) children.get(0)));
			} else if (children.size() > 0) {
				List list = new ArrayList();
				for (Iterator j = children.iterator(); j.hasNext();)
					list.add(WFConfigReader.read((Element) j.next()));
				atts.getParsedObjs().put(name, list);
			} else
				atts.getParsedObjs().put(name, ea.attributeValue("Value"));
		}
	}

	/**
	 * Returns null for an absent header. The publication status is wrapped only when the attribute
	 * is present, so a missing one stays null instead of becoming a status built from null.
	 */
	private RedefinableHeader redefinableHeader(Element e) {
		if (e == null)
			return null;
		String status = e.attributeValue("PublicationStatus");
		return new RedefinableHeader(text(e, "Author"), text(e, "Version"), status == null ? null
				: new PublicationStatus(status));
	}

	/**
	 * Returns the Type attribute of the named child, or null when the restriction or the child is
	 * absent.
	 */
	private static String type(Element restriction, String name) {
		Element e = restriction == null ? null : restriction.element(name);
		return e == null ? null : e.attributeValue("Type");
	}

	/** 子元素 name 下的全部元素 */
	private static List elements(Element e, String name) {
		// Returns the children of the named container element. When the container is absent it
		// returns the shared immutable empty list, which callers here only iterate.
		Element c = e.element(name);
		return c == null ? Collections.EMPTY_LIST : c.elements();
	}

	/**
	 * Accepts a null parent so that optional headers can be read without checks. It returns null
	 * when the element is missing and the trimmed text otherwise, which may be empty.
	 */
	private static String text(Element e, String name) {
		Element c = e == null ? null : e.element(name);
		return c == null ? null : c.getTextTrim();
	}

	/**
	 * Null and empty strings mean no date. Otherwise the first pattern that parses wins, and a
	 * string no pattern accepts raises an Exception instead of being ignored. Each attempt uses a
	 * new SimpleDateFormat, since that class keeps parse state.
	 */
	private static Date date(String s) throws Exception {
		if (s == null || s.length() == 0)
			return null;
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			try {
				return new SimpleDateFormat(DATE_FORMATS[i]).parse(s);
			} catch (java.text.ParseException ex) {
			}
		}
		throw new Exception("bad XPDL date: " + s);
	}
}
