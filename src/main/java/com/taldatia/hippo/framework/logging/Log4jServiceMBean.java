/*
 * Management interface exposing only the log file name setter.
 */
package com.taldatia.hippo.framework.logging;

public interface Log4jServiceMBean
{
    public void setLogFileName(String fileName);
}
