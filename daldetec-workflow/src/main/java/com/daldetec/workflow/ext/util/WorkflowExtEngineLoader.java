/*
 * Initialises CommonConfig from the given path at construction and records that path.
 */
package com.daldetec.workflow.ext.util;

import com.daldetec.workflow.util.CommonConfig;

/**
 * 引擎扩展的配置加载器
 */
public class WorkflowExtEngineLoader {
    //CommonConfig配置文件路径
    private String configPath;
    
    public WorkflowExtEngineLoader(String configPath){
        // A null or empty path skips initialisation and leaves configPath null.
        if(configPath==null||configPath.length()==0){
            return;
        }
        CommonConfig.initialize(configPath);
        this.configPath = configPath;
    }


    public String getConfigPath() {
        return configPath;
    }
    /**
     * Only stores the path; it does not reinitialise CommonConfig.
     */
    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

}
