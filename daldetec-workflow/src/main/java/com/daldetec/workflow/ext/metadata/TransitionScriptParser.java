/*
 * Loads transition condition expressions from an XML resource into a static map keyed by script
 * id, and serves them by id. The whole map is reloaded when the resource file on disk is newer
 * than the last load. The map is filled once at class initialization, and lastLoad records when it
 * was last built. getExpression is synchronized, so a reload and the lookups that go through it do
 * not interleave.
 */
package com.daldetec.workflow.ext.metadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 迁移配置规则信息处理<BR>
 */
public class TransitionScriptParser {

	public static final String SCRIPT = "script"; 
	public static final String SCRIPT_ID = "id"; 
	public static final String SCRIPT_CONDITION = "condition";
	public static final String SCRIPT_EXPRESSION = "expression";
	
	
	private static final String configFile = "/WEB-INF/wf-configs/TransitionScript.xml";
	private static long lastLoad = 0L;
	/**
	 * Replaced as a whole on reload rather than updated in place.
	 */
	private static Map map;
	
	private static Logger logger = Logger.getLogger(TransitionScriptParser.class);
	
	
	static { map = loadTransitionScript(); }
	
	
	/**
	 * 加载全部迁移配置规则信息
	 * 
	 * @return
	 */
	public static Map loadTransitionScript()
  {
    // Parse failures are caught and printed, so the caller gets whatever entries were read before
    // the error, possibly none.
    Map map = new HashMap();

     DocumentBuilderFactory domfactory = DocumentBuilderFactory.newInstance();
     try
     {
      // 不解析外部实体
      domfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      domfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder dombuilder = domfactory.newDocumentBuilder();
      InputStream is = 
        TransitionScriptParser.class.getResourceAsStream(
        		configFile);
      Document doc = dombuilder.parse(is);
      NodeList scriptList = doc.getElementsByTagName(SCRIPT);

      for (int i = 0; i < scriptList.getLength(); i++) {
        Node scriptNode = scriptList.item(i);
        // Each script element needs an id attribute. Expressions are read only from expression
        // elements nested directly in condition elements directly under the script; all other
        // nodes are skipped.
        String id = scriptNode.getAttributes().getNamedItem(SCRIPT_ID).getNodeValue();
        for (int j = 0; j < scriptNode.getChildNodes().getLength(); j++) {
          Node conditionNode = scriptNode.getChildNodes().item(j);
          if ((conditionNode.getNodeType() != Node.ELEMENT_NODE) || (!conditionNode.getNodeName().equals(SCRIPT_CONDITION)))
          {
            continue;
          }
          for (int k = 0; k < conditionNode.getChildNodes().getLength(); k++) {
            Node expressionNode = conditionNode.getChildNodes().item(k);
            if ((expressionNode.getNodeType() != Node.ELEMENT_NODE) || (!expressionNode.getNodeName().equals(SCRIPT_EXPRESSION)))
            {
              continue;
            }
            String expression = expressionNode.getFirstChild().getNodeValue();
            
            // Keyed by id alone, so when one script has several expressions, or several scripts
            // share an id, the last one in document order wins.
            map.put(id, new TransitionConditionBean(id, expression));
          }
        }
      }
    }
     catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
     catch (SAXException e) {
      e.printStackTrace();
    }
    // Set even when parsing failed, so a broken file is not read again until its modification time
    // moves past this value.
    lastLoad = new Date().getTime();
    return map;
  }

	/**
	 * 是否修改
	 * 
	 * @return
	 */
	private static boolean isModified()
	{
		try {
			URL fileURL = TransitionScriptParser.class.getResource(configFile);
			File file = new File(fileURL.getPath());
			// A missing file has lastModified 0, which is never newer than lastLoad, so it counts
			// as unmodified. A null resource URL falls into the catch and also gives false.
			if (file.lastModified() <= lastLoad) {
				return false;
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 构造的路径未被使用，原样返回参数
	 * 
	 * @param clsPath
	 * @return
	 */
	private static String translatePath(String clsPath)
	{
		int index = clsPath.indexOf("classes");
		if (index >= 0) {
			new StringBuilder(String.valueOf(clsPath.substring(0, index)))
			.append("wf-configs/TransitionScript.xml").toString();
		}
		return clsPath;
	}

	public static synchronized String getExpression(String id) {
		if (isModified())
		{
			logger.info("Condition config xml file has been modified, reload it!");

			map = loadTransitionScript();
		}
		try {
			// An unknown id makes map.get return null, and the exception from calling toString on
			// it is swallowed, so the caller gets an empty string.
			return map.get(id).toString();
		}
		catch (Exception e)
		{
		}return "";
	}
}
