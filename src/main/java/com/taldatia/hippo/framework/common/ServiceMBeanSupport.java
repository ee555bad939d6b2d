/*
 * Subclasses put their work in startService and stopService, and start and stop wrap those calls
 * with state checks and transitions. The MBeanServer and ObjectName are set only when registration
 * calls preRegister, so both are null before that.
 */
package com.taldatia.hippo.framework.common;

import com.taldatia.hippo.framework.logging.Logger;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * Base of the framework's services: keeps the MBeanServer and the name the
 * service is registered under, and moves the service through its states,
 * telling the listeners of each change with a "State" notification.
 */
public abstract class ServiceMBeanSupport extends NotificationBroadcasterSupport
        implements ServiceMBean, MBeanRegistration
{
    /**
     * Named after the runtime subclass, not this base class.
     */
    protected Logger log = Logger.getLogger(getClass());
    private MBeanServer server;
    private ObjectName serviceName;
    private int state = STOPPED;
    /**
     * Incremented before each send, so the first notification carries 1.
     */
    private long sequence = 0;

    public ObjectName getServiceName()
    {
        return serviceName;
    }

    public MBeanServer getServer()
    {
        return server;
    }

    public MBeanServer getMBeanServer()
    {
        return server;
    }

    public int getState()
    {
        return state;
    }

    public void start() throws Exception
    {
        // A call while STARTING or STARTED does nothing, while a call while STOPPING goes ahead.
        if (state == STARTED || state == STARTING) {
            return;
        }
        setState(STARTING);
        try {
            startService();
        } catch (Exception ex) {
            log.error("Starting " + getName() + " failed", ex);
            setState(STOPPED);
            throw ex;
        }
        setState(STARTED);
        log.info("Started " + getName());
    }

    public void stop() throws Exception
    {
        // Only a STARTED service is stopped. The finally sets STOPPED even when stopService
        // throws, but then "Stopped" is not logged.
        if (state != STARTED) {
            return;
        }
        setState(STOPPING);
        try {
            stopService();
        } finally {
            setState(STOPPED);
        }
        log.info("Stopped " + getName());
    }

    protected void startService() throws Exception
    {
    }

    protected void stopService() throws Exception
    {
    }

    /**
     * Each change sends one notification with the old and new values; a start from STOPPED sends 0
     * to 2 and then 2 to 3.
     */
    private void setState(int newState)
    {
        int oldState = state;
        state = newState;
        sendNotification(new AttributeChangeNotification(this, ++sequence,
                System.currentTimeMillis(), "State changed", "State",
                "java.lang.Integer", new Integer(oldState), new Integer(newState)));
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
    {
        this.server = server;
        this.serviceName = name;
        // Returning the given name unchanged keeps the caller's ObjectName.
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
