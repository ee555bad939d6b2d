/*
 * Base service that combines the remote port contract with the local lifecycle, holding a port, a
 * logger and a Properties set, and resolving single properties through AdminUtil. init and start
 * do nothing here, while stop clears the logger and the properties.
 */
package com.taldatia.hippo.framework.service;

import com.taldatia.hippo.framework.admin.AdminUtil;
import com.taldatia.hippo.framework.logging.Logger;

import java.rmi.RemoteException;
import java.util.Properties;

public class DefaultServiceImpl implements DefaultServiceIFC,DefaultLocalServiceIFC {

    /**
     * Stays 0 until setRmiPort is called.
     */
    protected int rmiPort = 0;

    /**
     * The logger is looked up by runtime class, so a subclass gets a logger under its own class.
     */
    public DefaultServiceImpl() throws RemoteException {
        logger = Logger.getLogger(this.getClass());
    }

    public int getRmiPort() throws RemoteException {
        return rmiPort;
    }

    public void setRmiPort(int rmiPort) throws RemoteException {
        this.rmiPort = rmiPort;
    }

    public DefaultServiceImpl(Logger _logger) throws RemoteException {
        this.logger = _logger;
    }

    public String getJndiNamePrefix() {
        return "";
    }

    protected Logger logger = null;
    protected Properties properties = null;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public void init() throws Exception {
    }

    public void start() throws Exception {
    }

    /**
     * After stop, getLogger and getProperties return null, and getProperty returns null for every
     * name until the setters run again.
     */
    public void stop() throws Exception {
        this.logger = null;
        properties = null;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        if(properties==null)
            return null;
        String value = properties.getProperty(name);
        return AdminUtil.findPropertyValue(value);
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
