/*
 * Static readers for engine settings from CommonConfig, each with a default for a missing key.
 * Values are parsed on every call and are not cached here.
 */
package com.daldetec.engine.service;

import com.daldetec.workflow.util.CommonConfig;

/**
 * 引擎的运行配置，取自CommonConfig.xml，未配置时取缺省值。
 */
public class ServerConfig {

	/** multiVersion：部署时是否为流程建立新版本(id后缀_vv_n)，缺省false */
	public static boolean getMultiVersionType() {
		// Boolean.valueOf returns true only for the text "true" in any letter case, so any other
		// value reads as false.
		return Boolean.valueOf(CommonConfig.getValue("multiVersion", "false")).booleanValue();
	}

	/** dbSyncInterval：流程库两次从数据库同步的最小间隔(毫秒)，缺省15000 */
	public static long getDbSyncInterval() {
		// A value that is not a decimal number makes parseLong throw NumberFormatException; the
		// same holds for schedulerInterval.
		return Long.parseLong(CommonConfig.getValue("dbSyncInterval", "15000"));
	}

	/** schedulerThread：是否启动定时器线程，缺省true */
	public static boolean getScheculerThread() {
		return Boolean.valueOf(CommonConfig.getValue("schedulerThread", "true")).booleanValue();
	}

	/** schedulerInterval：定时器线程两次扫描的间隔(毫秒)，缺省60000 */
	public static int getSchedulerInterval() {
		return Integer.parseInt(CommonConfig.getValue("schedulerInterval", "60000"));
	}

	/** defaultDateFormat：日期格式，缺省yyyy-MM-dd HH:mm:ss */
	public static String getDefaultDateFormat() {
		return CommonConfig.getValue("defaultDateFormat", "yyyy-MM-dd HH:mm:ss");
	}
}
