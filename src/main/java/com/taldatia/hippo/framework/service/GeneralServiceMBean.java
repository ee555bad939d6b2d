/*
 * Management interface for a service, adding a log file name, console output, an implementation
 * object name, an attributes string and the RMI port, which is carried here as a String.
 */
package com.taldatia.hippo.framework.service;

import com.taldatia.hippo.framework.common.ServiceWithJNDIMBean;

public interface GeneralServiceMBean extends ServiceWithJNDIMBean {

    /**
     * Has no domain before the colon.
     */
    public static final String OBJECT_NAME = ":type=DefaultService";

    public void setLogFileName(String filename);
    public String getLogFileName();

    public void setToConsole(boolean b);
    public boolean isToConsole();
    public void setImplObjectName(String objectName);

    public String getImplObjectName();


    public void setAttributes(String attributes);

    public String getAttributes();

    public void setRmiPort(String rmiPort);

    public String getRmiPort();
}
