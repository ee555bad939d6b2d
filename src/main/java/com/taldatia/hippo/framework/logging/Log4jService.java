package com.taldatia.hippo.framework.logging;

import java.net.URL;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures log4j when it is registered: from the file named by the system
 * property CONFIG_FILE_PROPERTY, looked up on the class path, and into the
 * log file when one is set.
 */
public class Log4jService implements Log4jServiceMBean, MBeanRegistration
{
    public static final String CONFIG_FILE_PROPERTY =
            "com.taldatia.hippo.framework.logging.Log4jService.configfile";
    private String logFileName;

    public void setLogFileName(String fileName)
    {
        logFileName = fileName;
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
    {
        String configFile = System.getProperty(CONFIG_FILE_PROPERTY);
        if (configFile != null) {
            URL url = Thread.currentThread().getContextClassLoader().getResource(configFile);
            if (url != null) {
                DOMConfigurator.configure(url);
            }
        }
        if (logFileName != null) {
            org.apache.log4j.Logger.getRootLogger().addAppender(new FileAppender(
                    new PatternLayout("%d %-5p [%c] %m%n"), logFileName));
        }
        return name;
    }

    public void postRegister(Boolean registrationDone)
    {
    }

    public void preDeregister() throws Exception
    {
    }

    public void postDeregister()
    {
    }
}
