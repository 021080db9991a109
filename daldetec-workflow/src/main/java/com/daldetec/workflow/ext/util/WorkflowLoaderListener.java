/*
 * At web application start, reads the comma-separated locations in the WorkFlowExtConfigLocation
 * init parameter and resolves each to a file path. It gathers every .xml file under those
 * locations and registers each with WFDefinitions. It then initialises CommonConfig from the
 * location whose directory holds CommonConfig.FILE_NAME.
 */
package com.daldetec.workflow.ext.util;

import com.daldetec.workflow.ext.metadata.WFDefinitions;
import com.daldetec.workflow.util.CommonConfig;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * WebApplication的启动自动加载监听器，加载流程定义和初始化引擎配置CommonConfig.xml
 * 如果应用是在服务器启动的时候自动加载就需要将其配置在web.xml
 */
public class WorkflowLoaderListener implements ServletContextListener{

    private static String WORKFLOWEXTCONFIGLACATION = "WorkFlowExtConfigLocation";
    
    @SuppressWarnings("unchecked")
    public void contextInitialized(ServletContextEvent event) {
        ServletContext servletContext = event.getServletContext();
        
        String processDeployPath = servletContext.getInitParameter(WORKFLOWEXTCONFIGLACATION);
        // The init parameter must be present; a missing one leaves processDeployPath null and
        // split fails.
        String[] paths = processDeployPath.split(",");
        List fileLists = new ArrayList();
        String configPath = null;
        if(paths!=null&&paths.length>0){
            for(int i=0;i<paths.length;i++){
                String path = paths[i];
                String realPath = servletContext.getRealPath(path);
                // getRealPath returns null when the location cannot be mapped to a file. The
                // class-loader root is used instead: if it contains /WEB-INF, the location is
                // appended under it, otherwise the root itself is scanned.
                if (realPath==null){
                    //加入对单元测试和在war包根目录之外的加载路径的判断,则需要采用另外方法获取跟路径
                    URL url=this.getClass().getClassLoader().getResource("/");
                    realPath=url.getPath();
                    int index=realPath.indexOf("/WEB-INF");
                    if(index>=0){
                        realPath=realPath.substring(0,index)+"/WEB-INF/"+path;
                    }
                }
                File f = new File(realPath);
                getFiles(f,fileLists);
                // When several locations hold the config file, the last one wins; with none,
                // configPath is still null when passed to CommonConfig.initialize.
                if(new File(f, CommonConfig.FILE_NAME).isFile())
                    configPath = realPath;
            }
        }
        for(int i=0;i<fileLists.size();i++){
            // A definition file that fails to load is printed and skipped, so later files still
            // register.
            try{
                WFDefinitions.addConfigFile(fileLists.get(i).toString(), true);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        //加载引擎配置文件：配置目录中的CommonConfig.xml
        CommonConfig.initialize(configPath);            
    }

    /**
     * 得到目录下的所有xml文件
     * @param f
     * @param lists
     */
    public static void getFiles(File f , List lists){
       if(!f.exists()){
           return;
       }
       
       // listFiles returns null for a plain file, so a location naming one file is scanned as that
       // file alone.
       File[] fs=f.listFiles();
       if(fs==null){
           //配置的是单个文件
           fs=new File[]{f};
       }

       for(int i=0;i<fs.length;i++){
           File f1=fs[i];
           if(f1.isFile()){
               // The extension match ignores case, so .XML files count too.
               if(f1.getName().toLowerCase().endsWith(".xml")){
                   lists.add(f1.getPath());
               }
           }else if(f1.isDirectory()){
               //目录递归
               getFiles(f1, lists);
           }
       }
       
       return ;
    }
    @Override
    public void contextDestroyed(ServletContextEvent event) {
        
    }
}
