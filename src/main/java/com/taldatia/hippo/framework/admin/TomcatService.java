/*
 * Starts and stops Tomcat by loading its Bootstrap class reflectively and calling its static main
 * with "start" or "stop". startService runs main on a new thread, so it returns while Tomcat keeps
 * running, whereas stopService calls main on the caller's thread. Both methods print a message and
 * return without throwing when Bootstrap cannot be loaded. The web server home lives in the
 * catalina.home system property, which the getter reads and the setter writes.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.ServiceMBeanSupport;

import java.lang.reflect.Method;

public class TomcatService
    extends ServiceMBeanSupport
    implements TomcatServiceMBean {

  org.jnp.server.Main naming;

  public TomcatService() {
  }

  public String getName() {
    return "Tomcat";
  }

  public void startService() throws Exception{
    //定义Tomcat相关的类
    Class tomcatClass;
    System.out.println("Loading Tomcat Class ...");
    //从系统变量中读取环境变更:
    log.info("The path of web server is " +
                       System.getProperty("catalina.home"));
    try {
		// Class.forName uses this class's loader, so Bootstrap must be visible on that classpath.
		tomcatClass = Class.forName("org.apache.catalina.startup.Bootstrap");
		System.out.println("OK");
	} catch (Exception e) { 
		System.out.println("failed");
	  System.out.println("Tomcat wasn't found. Be sure to have your CLASSPATH correctly set");
	  // Returning here leaves Tomcat unstarted, and the caller sees no exception.
	  return;
	}
    //定义Tomcat:Tomcat(args)相关的类的参数
    Class[] tomcatArgsClasses = new Class[1];
    String[] args = new String[1];
    args[0] = "start";
    tomcatArgsClasses[0] = args.getClass();
    // Declared as Object so invoke wraps it in a one-element array; a String[] variable would be
    // spread into separate arguments instead.
    Object tomcatArgs = args;
    //现在把Tomcat装到内存中然后启动它.
    try{
      System.out.println("Starting Tomcat...");
      //通过类对象得到方法对象：
      final Method mainMethod = tomcatClass.getMethod("main", tomcatArgsClasses);
      System.out.println(mainMethod.getName() );
      //新建一个线程，用于启动Tomcat:
      Runnable r = new Runnable()
      {
        public void run() {
          try {
        	  // The receiver is null because main is static.
        	  mainMethod.invoke(null, tomcatArgs);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      };
      // The thread lets startService return at once; any failure inside main is only printed from
      // that thread.
      Thread t = new Thread(r);
      t.start();
    }catch(Exception e){
      System.out.println("failed");
      e.printStackTrace();
    }
  }

  public void stopService() {
    //定义Tomcat相关的类
    Class tomcatClass;
    System.out.println("Loading Tomcat Class ...");
    try { 
		tomcatClass =Class.forName("org.apache.catalina.startup.Bootstrap");
		System.out.println("OK");
	} catch (Exception e) {
		System.out.println("failed");
	  System.out.println("Tomcat wasn't found. Be sure to have your CLASSPATH correctly set");
	  return;
	}
    //定义Tomcat(args)相关的类的参数
    Class[] tomcatArgsClasses = new Class[1];
    String[] args = new String[1];
    args[0] = "stop";
    tomcatArgsClasses[0] = args.getClass();
    // Wrapped explicitly so invoke passes exactly one argument, the String array for main.
    Object[] tomcatArgs = new Object[1];
    tomcatArgs[0] = args;
    // Unlike startService, this call blocks until Bootstrap's main returns.
    try{
      System.out.println("Stopping Tomcat...");
      //通过类对象得到方法对象：
      Method mainMethod = tomcatClass.getMethod("main", tomcatArgsClasses);
      //停止Tomcat:
      mainMethod.invoke(null, tomcatArgs);
    }catch(Exception e){
      System.out.println("failed");
      e.printStackTrace();
    }
  }

  public String getWebServerHome(){
    return System.getProperty("catalina.home");
  }
  /**
   * catalina.base gets the same path, so home and base point to one directory.
   */
  public void setWebServerHome(String path){
    System.setProperty("catalina.home",path);
    System.setProperty("catalina.base",path);
  }
}
