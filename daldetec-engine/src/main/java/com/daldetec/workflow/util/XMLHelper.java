/*
 * Provides shared XML tooling. Default JAXP implementation classes are pinned first, then one SAX,
 * two DOM and one XSLT factory are built at class load, and parsers, builders, transformers and
 * templates are handed out from them under the class lock. Reading goes through dom4j: getFile
 * parses a URL with external entities off, getElement takes a direct child of the root and may
 * cache it, and getContent reads one child's text from that element.
 */
package com.daldetec.workflow.util;

import com.daldetec.engine.exception.ECRuntimeException;

import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * XML处理的辅助工具类,提供统一的访问API
 */
public class XMLHelper {

    /**
     * Maps file URL text plus node name to a parsed Element. Only getElement touches it, under the
     * class lock, and a cached element is the same instance for every caller.
     */
    private static HashMap elementCache = new HashMap();

    /**
     * Each row pairs a JAXP factory property with an implementation class. A row is applied only
     * when the property is unset, so a value given at startup still wins. This block must run
     * before the factory block, because newInstance consults these properties.
     */
    private static final String[][] JAXP_CONFIGURATION = {
            {
                    "javax.xml.parsers.SAXParserFactory",
                    "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl"
            },

            {
                    "javax.xml.parsers.DocumentBuilderFactory",
                    "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl"
            },

            {
                    "javax.xml.transform.TransformerFactory",
                    "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl"
            }
    };

    static {
        int n = JAXP_CONFIGURATION.length;
        for (int i = 0; i < n; ++i)
            if (System.getProperty(JAXP_CONFIGURATION[i][0]) == null)
                System.setProperty(JAXP_CONFIGURATION[i][0],
                        JAXP_CONFIGURATION[i][1]);
    }

    private static final SAXParserFactory saxFactory;
    private static final DocumentBuilderFactory domFactory;
    private static final DocumentBuilderFactory vDomFactory;
    private static final TransformerFactory tFactory;

    static {
        // A static initializer cannot throw checked exceptions, so each setup failure is wrapped
        // in ECRuntimeException and loading the class fails outright instead of leaving a factory
        // null.
        try {
            saxFactory = SAXParserFactory.newInstance();
            // Parsers report namespace URIs but do not pass xmlns declarations through as ordinary
            // attributes.
            saxFactory.setFeature("http://xml.org/sax/features/namespaces", true);
            saxFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

            domFactory = DocumentBuilderFactory.newInstance();
            domFactory.setNamespaceAware(true);

            vDomFactory = DocumentBuilderFactory.newInstance();
            vDomFactory.setNamespaceAware(true);
            // Builders from this factory validate while parsing; getDocumentBuilder(true) is the
            // only way to reach it.
            vDomFactory.setValidating(true);

            tFactory = TransformerFactory.newInstance();
        } catch (SAXNotSupportedException sx) {
            throw new ECRuntimeException(sx);
        } catch (ParserConfigurationException pce) {
            throw new ECRuntimeException(pce);
        } catch (SAXNotRecognizedException snr) {
            throw new ECRuntimeException(snr);
        }
    }

    /**
     * These methods lock on the class because JAXP factories need not be thread-safe and every
     * caller shares these single instances.
     */
    public static synchronized SAXParser getSAXParser()
            throws ParserConfigurationException, SAXException {
        return saxFactory.newSAXParser();
    }

    public static synchronized DocumentBuilder getDocumentBuilder()
            throws ParserConfigurationException {
        return getDocumentBuilder(false);
    }

    public static synchronized DocumentBuilder getDocumentBuilder(boolean
                                                                          validating) throws ParserConfigurationException {
        return (validating ? vDomFactory : domFactory).newDocumentBuilder();
    }

    public static synchronized Transformer getTransformer(URIResolver
                                                                  uriResolver) throws TransformerConfigurationException {
        // The resolver is factory state shared by all callers; setting it and creating the
        // transformer under one lock keeps another thread's resolver out.
        tFactory.setURIResolver(uriResolver);
        return tFactory.newTransformer();
    }

    public static synchronized Transformer getTransformer(Source src)
            throws TransformerConfigurationException {
        // Clears a resolver left by an earlier call, so this stylesheet is resolved with the
        // factory default.
        tFactory.setURIResolver(null);
        return tFactory.newTransformer(src);
    }

    public static synchronized Transformer getTransformer(URIResolver
                                                                  uriResolver, Source src) throws
            TransformerConfigurationException {
        tFactory.setURIResolver(uriResolver);
        return tFactory.newTransformer(src);
    }

    public static synchronized Templates getTemplates(URIResolver uriResolver,
                                                      Source src)
            throws TransformerConfigurationException {
        tFactory.setURIResolver(uriResolver);
        return tFactory.newTemplates(src);
    }

    protected XMLHelper() {
    }

    public static Document getFile(URL file) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not support these features; read with its defaults
        }
        return reader.read(file);
    }

    public static synchronized Element getElement(URL file, String nodeName)
            throws DocumentException {
        Element result = (Element) elementCache.get(file.toString() + nodeName);

        // On a miss, for example for a node without cache="true", the whole file is parsed again
        // on every call.
        if (result == null) {
            Document doc = getFile(file);
            Element root = doc.getRootElement();
            result = root.element(nodeName);

            // Only children marked cache="true" are stored; a null result, meaning the root has no
            // such child, is never cached.
            if (result != null && "true".equals(result.attributeValue("cache"))) {
                elementCache.put(file.toString() + nodeName, result);
            }
        }

        return result;
    }

    public static String getContent(URL file, String nodeName, String name)
            throws DocumentException {
        Element element = getElement(file, nodeName);
        // elementText gives the text of the first child called name, or null if there is none;
        // whatever ToolsUtilities.isEmpty reports as empty then becomes "".
        String content = element == null ? null : element.elementText(name);
        if (ToolsUtilities.isEmpty(content)) {
            content = "";
        }
        return content;
    }
}
