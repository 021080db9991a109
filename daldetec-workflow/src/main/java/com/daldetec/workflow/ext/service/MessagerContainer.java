/*
 * Loads message texts once, at class initialisation, from messages.properties beside this class,
 * and returns them by key with optional positional parameters.
 */
package com.daldetec.workflow.ext.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * wfe信息提示容器，定位到messages.properties文件
 */
public class MessagerContainer {
    private static Logger logger = Logger.getLogger(MessagerContainer.class);

    private static long lastLoad;

    private static Properties properties = new Properties();
    
    private static final String propertiesFile = "messages.properties";

    static {
        load();
    }

    private static void load() {
        try {
            properties.clear();
            InputStream input = MessagerContainer.class.getResourceAsStream(propertiesFile);
            properties.load(input);
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        lastLoad = new Date().getTime();
    }
    
    /**
     * 根据配置文件取得提示信息
     * @param key key值
     * @return message
     */
    public static String getMessage(String key){
    	try {
			// Properties.load reads ISO-8859-1, so the bytes are reread as GBK to recover Chinese
			// text; a missing key fails on the null value and returns an empty string.
			return new String(properties.getProperty(key).getBytes("ISO8859-1"),"GBK");
		} catch (Exception e) {
			return "";
		}
    }
    
    /**
     * 根据配置文件取得提示信息，并将信息中的参数依次替换信息中的#p
     * @param key key值
     * @param parameters 参数集
     * @return message
     */
    public static String getMessage(String key, String[] parameters){
    	String message = getMessage(key);
    	if (parameters != null){
    		for (int i=0;i<parameters.length;i++){
    			String parameter = parameters[i];
    			if (parameter != null){
    				// Each non-null parameter replaces the next remaining #p, and quoteReplacement
    				// keeps $ and backslashes literal: "#p of #p" with {"3","5"} gives "3 of 5",
    				// while a null entry leaves its #p for the following parameter.
    				message = message.replaceFirst("#p", java.util.regex.Matcher.quoteReplacement(parameter));
    			}
    		}
    		return message;
    	}
    	return message;    	
    }
}
