/*
 * Keeps a static, program-wide registry of workflow process configurations keyed by process id. An
 * entry is either a bare WFProcessConfig, returned as stored, or a file-backed record holding the
 * source path, its modification time and the parsed config. For the latter, getProcessConfig
 * compares the stored time with the file's current one and reparses on any difference, which also
 * refreshes the cached record.
 */
package com.daldetec.workflow.ext.metadata;

import java.io.File;
import java.util.Hashtable;

public class WFDefinitions {

    private static Hashtable processDefTable = new Hashtable();

    /**
     * File-backed cache entry; time is File.lastModified at parse time, which is 0 when the file
     * does not exist or cannot be read.
     */
    private static class FileTimePared {
        String file;

        long time;

        WFProcessConfig config;

        FileTimePared(String f, long d, WFProcessConfig config) {
            this.file = f;
            this.time = d;
            this.config = config;
        }
    }

    public static void clear() {
        isInitialized = false;
        processDefTable.clear();
    }

    /**
     * parseOneFile already caches a file-backed entry. With isCheckUpdate false that entry is
     * overwritten by the bare config, so later lookups never check the file again; true keeps the
     * file check. Parse failures surface as IllegalArgumentException.
     */
    public static void addConfigFile(String filePath, boolean isCheckUpdate)
            throws Exception {
        WFProcessConfig config = parseOneFile(filePath);
        if (!isCheckUpdate) addWFConfig(config);
    }

    public static void addWFConfig(WFProcessConfig wfc) {
        if (wfc != null) {
            processDefTable.put(wfc.getWfpId(), wfc);
        }
    }

    public static void removeWFConfig(String defid) {
        processDefTable.remove(defid);
    }

    public static WFProcessConfig getProcessConfig(String id) {
        String configFile = null;

        if (processDefTable.containsKey(id)) {
            Object pf = processDefTable.get(id);
            if (pf instanceof FileTimePared) {
                FileTimePared f = (FileTimePared) pf;
                configFile = f.file;
                File file = new File(configFile);
                long m = file.lastModified();
                // Any mismatch triggers a reparse, older or newer, e.g. stored 1000 against
                // current 2000; a deleted file reads as 0 and is reparsed too.
                if (f.time != m) {
                    return parseOneFile(configFile);
                } else return f.config;
            } else return (WFProcessConfig) processDefTable.get(id);
        } else return null;
    }

    private static boolean isInitialized = true;
    
    // 读取配置文件，以(文件, 修改时间, 配置)缓存，文件改动后由getProcessConfig重读
    private static WFProcessConfig parseOneFile(String file){
    	File f = new File(file);
    	long time = f.lastModified();
    	try {
    		WFProcessConfig config = WFConfigReader.readFile(f);
    		if (config != null) processDefTable.put(config.getWfpId(), new FileTimePared(file, time, config));
    		return config;
    	} catch (Exception e) {
    		// Wraps every read failure with the file path so the message names which configuration
    		// broke; a null config is returned without being cached.
    		throw new IllegalArgumentException("workflow configuration " + file + ": " + e.getMessage(), e);
    	}
    } 

}
