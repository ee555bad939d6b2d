/*
 * Lets a client call the ServiceController MBean by typed methods, either through a remote JMX
 * connector or directly on a local MBean server. Each method issues one JMX invoke or attribute
 * read on the controller's ObjectName. It uses the connector's MBeanServerConnection when a
 * connector client was given and the local server otherwise. Errors are printed and rethrown,
 * except in serverShutdown, which only prints them.
 */
package com.taldatia.hippo.framework.admin;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

public class ServiceControllerProxy {

    MBeanServer mbeanServer = null;
    JMXConnector connectorClient = null;
    ObjectName objectName;

    /**
     * The controller's ObjectName is always looked up on the given MBeanServer, even when later
     * calls go through the connector. If the lookup fails, the error is printed and objectName
     * stays null.
     */
    public ServiceControllerProxy(MBeanServer _mbeanServer, JMXConnector _connectorClient) {
        mbeanServer = _mbeanServer;
        try {
            objectName = AdminUtil.getServiceControllerName(mbeanServer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        connectorClient = _connectorClient;
    }


    /**
     * Reads the controller's AdminProxy attribute, which the MBean exposes through getAdminProxy.
     */
    public AdminProxy getAdminProxy() throws Exception {
        AdminProxy result = null;

        try {
            if (connectorClient != null)
                result = (AdminProxy) connectorClient.getMBeanServerConnection().getAttribute(objectName, "AdminProxy");
            else
                result = (AdminProxy) mbeanServer.getAttribute(objectName, "AdminProxy");
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The full BService class name as signature selects the deploy(BService) operation, and the
     * result is the ObjectName the controller assigned to the new MBean.
     */
    public ObjectName deploy(BService bservice)
            throws Exception {
        ObjectName result = null;
        Object params[] = new Object[1];
        String signature[] = new String[1];

        params[0] = bservice;
        signature[0] = "com.taldatia.hippo.framework.admin.BService";
        try {
            if (connectorClient != null)
                result = (ObjectName) connectorClient.getMBeanServerConnection().invoke(objectName, "deploy", params, signature);
            else
                result = (ObjectName) mbeanServer.invoke(objectName, "deploy", params, signature);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The signature picks undeploy(BService) rather than undeploy(ObjectName), which the
     * controller also exposes.
     */
    public void undeploy(BService bservice)
            throws Exception {
        Object params[] = new Object[1];
        String signature[] = new String[1];

        params[0] = bservice;
        signature[0] = "com.taldatia.hippo.framework.admin.BService";
        try {
            if (connectorClient != null)
                connectorClient.getMBeanServerConnection().invoke(objectName, "undeploy", params, signature);
            else
                mbeanServer.invoke(objectName, "undeploy", params, signature);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The controller starts a service it already knows by name, and deploys first a name it has
     * not seen.
     */
    public void start(BService bservice)
            throws Exception {
        Object params[] = new Object[1];
        String signature[] = new String[1];

        params[0] = bservice;
        signature[0] = "com.taldatia.hippo.framework.admin.BService";
        try {
            if (connectorClient != null)
                connectorClient.getMBeanServerConnection().invoke(objectName, "start", params, signature);
            else
                mbeanServer.invoke(objectName, "start", params, signature);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The controller returns without error for a name it does not know.
     */
    public void stop(BService bservice)
            throws Exception {
        Object params[] = new Object[1];
        String signature[] = new String[1];

        params[0] = bservice;
        signature[0] = "com.taldatia.hippo.framework.admin.BService";
        try {
            if (connectorClient != null)
                connectorClient.getMBeanServerConnection().invoke(objectName, "stop", params, signature);
            else
                mbeanServer.invoke(objectName, "stop", params, signature);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The controller reconfigures only services it has already deployed and ignores the rest.
     */
    public void serviceUpdate(BService bservice)
            throws Exception {
        Object params[] = new Object[1];
        String signature[] = new String[1];

        params[0] = bservice;
        signature[0] = "com.taldatia.hippo.framework.admin.BService";
        try {
            if (connectorClient != null)
                connectorClient.getMBeanServerConnection().invoke(objectName, "serviceUpdate", params, signature);
            else
                mbeanServer.invoke(objectName, "serviceUpdate", params, signature);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Failures are printed and swallowed. The controller exits its JVM on a separate thread, so
     * this call can return before that exit.
     */
    public void serverShutdown() {
        Object params[] = new Object[0];
        String signature[] = new String[0];

        try {
            if (connectorClient != null)
                connectorClient.getMBeanServerConnection().invoke(objectName, "serverShutdown", new Object[0], new String[0]);
            else
                mbeanServer.invoke(objectName, "serverShutdown", params, signature);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Null when the controller finds no HTML adaptor registered on its port plus one.
     */
    public String getHttpUrl() throws Exception {
        String result = null;

        try {
            if (connectorClient != null)
                result = (String) connectorClient.getMBeanServerConnection().getAttribute(objectName, "HttpUrl");
            else
                result = (String) mbeanServer.getAttribute(objectName, "HttpUrl");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return result;
    }

    /**
     * The controller refreshes the thread count and memory figures each time ServerInfo is read.
     */
    public BServer getServerInfo() throws Exception {
        try {
            if (connectorClient != null)
                return (BServer) connectorClient.getMBeanServerConnection().getAttribute(objectName, "ServerInfo");
            else
                return (BServer) mbeanServer.getAttribute(objectName, "ServerInfo");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

    }

    /**
     * Null when calls go to the local MBean server.
     */
    public JMXConnector getConnectorClient() {
        return connectorClient;
    }
}
