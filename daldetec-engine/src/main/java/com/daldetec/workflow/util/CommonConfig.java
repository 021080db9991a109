/*
 * Process-wide holder of engine settings, read from an XML file whose root children become
 * name/value pairs. Until initialize has loaded a file, every getValue call returns the caller's
 * default. The settings live in one static Properties that initialize replaces as a whole, so
 * lookups see either the earlier set or the fully loaded new one.
 */
package com.daldetec.workflow.util;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 引擎配置文件CommonConfig.xml的读取：根元素CommonConfig下每个子元素是一项配置(元素名=值)。
 * 未初始化或文件不存在时各项取ServerConfig中的缺省值。
 */
public class CommonConfig {
	public static final String FILE_NAME = "CommonConfig.xml";

	private static Properties values = new Properties();

	private static final Logger logger = Logger.getLogger(CommonConfig.class);

	/**
	 * 读取引擎配置
	 * @param path 配置文件所在目录，或配置文件本身
	 */
	public static void initialize(String path) {
		// A null path, a missing file, or a directory without CommonConfig.xml only logs a warning
		// and keeps the current values.
		File file = path == null ? null : new File(path);
		if (file != null && file.isDirectory())
			file = new File(file, FILE_NAME);
		if (file == null || !file.isFile()) {
			logger.warn("引擎配置文件[" + path + "]不存在，使用缺省配置.");
			return;
		}
		try {
			Properties props = new Properties();
			Element root = new SAXReader().read(file).getRootElement();
			for (Iterator it = root.elementIterator(); it.hasNext();) {
				Element e = (Element) it.next();
				// Repeated element names keep the last value. Text is trimmed, so <timeout> 30
				// </timeout> stores 30.
				props.setProperty(e.getName(), e.getTextTrim());
			}
			// Assigned only after the whole file has been parsed, so a read error leaves the
			// previous values in place and is rethrown as IllegalArgumentException.
			values = props;
			logger.info("引擎配置文件[" + file + "]已加载: " + props);
		} catch (Exception e) {
			throw new IllegalArgumentException("引擎配置文件[" + file + "]读取错误: " + e.getMessage(), e);
		}
	}

	public static String getValue(String name, String defaultValue) {
		return values.getProperty(name, defaultValue);
	}
}
