/*
 * Builds configuration object trees from XML by reflection. Each element becomes an instance of
 * the class it names, and each attribute becomes a bean property. A child element either sets a
 * property or is attached to its parent. read recurses through the tree and uses newInstance to
 * resolve element names against a package list. It writes values through setProperty, and add
 * decides which of the parent's collections receives a child. An unknown element, an unwritable
 * property or an unsupported parent and child pair stops parsing with an exception.
 */
package com.daldetec.workflow.ext.metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 工作流配置的唯一读取处：XPDL 的 daldetec 扩展属性与 WFDefinitions 的独立配置文件都由此读取。
 * 元素名即类名（metadata 包中的短名，或带包名的全名），属性即 bean 属性；
 * 首字母小写的子元素是属性元素（有子元素时其对象列表作为该属性值，否则取其文本）；
 * 其它子元素按类型加入所属对象的集合（见 add）。
 */
public class WFConfigReader {

	/**
	 * Searched in order for short element names; the first package that contains the class wins.
	 */
	private static final String[] PACKAGES = { "com.daldetec.workflow.ext.metadata.",
			"com.daldetec.engine.repository.metadata." };

	/** 读取一个独立配置文件；根元素不是 WFProcessConfig 的（同目录下的其它xml）返回null */
	public static WFProcessConfig readFile(File file) throws Exception {
		Element root = new SAXReader().read(file).getRootElement();
		// Other root elements return null so the caller can skip them, but the whole file has
		// still been parsed first.
		return root.getName().equals("WFProcessConfig") ? (WFProcessConfig) read(root) : null;
	}

	/**
	 * Attributes are applied before child elements, so a property element with the same name as an
	 * attribute overwrites the attribute's value.
	 */
	public static Object read(Element e) throws Exception {
		Object o = newInstance(e.getName());
		for (Iterator i = e.attributeIterator(); i.hasNext();) {
			Attribute a = (Attribute) i.next();
			setProperty(o, a.getName(), a.getValue());
		}
		for (Iterator i = e.elementIterator(); i.hasNext();) {
			Element c = (Element) i.next();
			// A child is a property element only if its name starts lowercase and has no dot. So a
			// name element sets a property, while WFActivityConfig or a dotted name such as
			// a.b.Foo is read as a separate object.
			if (Character.isLowerCase(c.getName().charAt(0)) && c.getName().indexOf('.') < 0) {
				// A leaf property element passes its text as a String; one with children passes a
				// List built from each child.
				if (c.elements().isEmpty()) {
					setProperty(o, c.getName(), c.getText());
				} else {
					List list = new ArrayList();
					for (Iterator j = c.elementIterator(); j.hasNext();)
						list.add(read((Element) j.next()));
					setProperty(o, c.getName(), list);
				}
			} else
				add(o, read(c));
		}
		return o;
	}

	private static Object newInstance(String name) throws Exception {
		// A dot after the first character marks a fully qualified class name, which is loaded
		// directly without the package search.
		if (name.indexOf('.') > 0)
			return Class.forName(name).newInstance();
		for (int i = 0; i < PACKAGES.length; i++) {
			// ClassNotFoundException moves on to the next package; any other instantiation error
			// propagates at once.
			try {
				return Class.forName(PACKAGES[i] + name).newInstance();
			} catch (ClassNotFoundException ex) {
			}
		}
		throw new Exception("unknown workflow configuration element <" + name + ">");
	}

	private static void setProperty(Object o, String name, Object value) throws Exception {
		// Checked first, so an unknown attribute or property element fails with the class and
		// property named.
		if (!PropertyUtils.isWriteable(o, name))
			throw new Exception("<" + o.getClass().getName() + "> has no property " + name);
		// Strings go through BeanUtils, which converts them to the property's type, for example
		// "3" for an int property. Lists and objects are assigned as they are through
		// PropertyUtils.
		if (value instanceof String)
			BeanUtils.setProperty(o, name, value);
		else
			PropertyUtils.setProperty(o, name, value);
	}

	/** 子对象按类型加入所属对象 */
	private static void add(Object owner, Object child) throws Exception {
		// The tests run in order and the first match wins. An activity is registered twice, by
		// collection and by name. WFAShowCondition extends WFAPersonCondition, so under a
		// WFActivityConfig it goes to the person-condition list.
		if (owner instanceof WFProcessConfig && child instanceof WFActivityConfig) {
			((WFProcessConfig) owner).addActivityCollection((WFActivityConfig) child);
			((WFProcessConfig) owner).addActivityCollectionByName((WFActivityConfig) child);
		} else if (owner instanceof WFProcessConfig && child instanceof WFAuthority)
			((WFProcessConfig) owner).authorityDefTable.put(((WFAuthority) child).getId(), child);
		else if (owner instanceof WFAuthority && child instanceof WFSearchCondition)
			((WFAuthority) owner).getSearchCondition().add(child);
		else if (owner instanceof WFActivityConfig && child instanceof WFAFormControl)
			((WFActivityConfig) owner).getWfaFormControlCollection().add(child);
		else if (owner instanceof WFActivityConfig && child instanceof WFAPersonCondition)
			((WFActivityConfig) owner).getWfaPersonConditions().add(child);
		else if (owner instanceof WFActivityConfig && child instanceof WFActivityDataField)
			((WFActivityConfig) owner).getWfaDataFieldCollection().add(child);
		else if (owner instanceof WFAShowConditions && child instanceof WFAShowCondition) {
			WFAShowConditions conditions = (WFAShowConditions) owner;
			// The show-condition set is created on first use as a LinkedHashSet, which keeps the
			// order of the document.
			if (conditions.getShowConditions() == null)
				conditions.setShowConditions(new LinkedHashSet());
			conditions.getShowConditions().add(child);
		} else
			throw new Exception("<" + owner.getClass().getName() + "> cannot hold <" + child.getClass().getName() + ">");
	}
}
