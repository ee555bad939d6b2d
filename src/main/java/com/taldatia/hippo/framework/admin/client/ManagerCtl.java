/*
 * Client-side controller: the setters supply the admin server's address and port, creatAdminProxy
 * opens a JMX connection and builds an AdminProxy, and the other methods forward through that
 * proxy. creatAdminProxy must succeed first, because adminProxy stays null when connecting fails.
 * startServer and stopServer report any failure as false instead of throwing.
 */
package com.taldatia.hippo.framework.admin.client;

import com.taldatia.hippo.framework.admin.AdminProxy;
import com.taldatia.hippo.framework.admin.AdminUtil;
import com.taldatia.hippo.framework.admin.BDomain;
import com.taldatia.hippo.framework.admin.BServer;
import com.taldatia.hippo.framework.admin.BService;
import com.taldatia.hippo.framework.admin.UserService;

import java.util.Vector;

import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

/**
 * Drives the servers of a domain through its admin server, reached by JMXMP.
 */
public class ManagerCtl {
    /**
     * Address defaults to localhost, while the port stays 0 until set.
     */
    private String serverAddress = "localhost";
    private int serverPort;
    private String userName;
    private AdminProxy adminProxy;

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Connects to the admin server; the proxy's own MBeanServer takes the
     * admin's default domain, so that the Admin MBean's name resolves.
     */
    public void creatAdminProxy() {
        try {
            JMXConnector connector = JMXConnectorFactory.connect(
                    AdminUtil.createServiceURL(serverAddress, serverPort));
            // The remote MBeanServer's default domain is read over the new connection before the
            // local MBeanServer is created with it.
            String domain = connector.getMBeanServerConnection().getDefaultDomain();
            adminProxy = new AdminProxy(MBeanServerFactory.newMBeanServer(domain), connector);
        } catch (Exception ex) {
            // A failure is printed, not thrown, and leaves adminProxy null.
            System.out.println("Cannot connect to the admin server at "
                    + serverAddress + ":" + serverPort);
            ex.printStackTrace();
        }
    }

    public BDomain getDomainInfo() throws Exception {
        return adminProxy.getDomainInfo();
    }

    /**
     * Returns the first service, in server order, whose code equals the UserService class name, or
     * null; it searches only the given domain object and makes no remote call.
     */
    public BService getUserService(BDomain domain) {
        Vector servers = domain.getServers();
        for (int i = 0; servers != null && i < servers.size(); i++) {
            Vector services = ((BServer) servers.elementAt(i)).getServices();
            for (int j = 0; services != null && j < services.size(); j++) {
                BService service = (BService) services.elementAt(j);
                if (UserService.class.getName().equals(service.getCode())) {
                    return service;
                }
            }
        }
        return null;
    }

    public boolean startServer(BServer server) {
        try {
            adminProxy.startServer(server);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean stopServer(BServer server) {
        try {
            adminProxy.stopServer(server);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
