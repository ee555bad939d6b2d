/*
 * Starts the management side of one named server inside the given MBeanServer. Every constructor
 * stores its arguments and then runs init(). init() sets system properties and registers an MLet
 * MBean. An admin server then creates and starts an Admin MBean and a local AdminProxy; a managed
 * server wraps the JMX connection it opened in its AdminProxy instead. The proxy looks up the
 * server's BServer record, whose address and port drive the RMI connector, the HTML adaptor on the
 * next port and the ServiceController. On an admin server, init() finally asks the Admin MBean to
 * start every remote server. Most setup failures print a trace and end the JVM.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.logging.Log4jService;
import com.taldatia.hippo.framework.util.Context;
import com.taldatia.hippo.framework.util.ServerLogUtil;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class ServerManager {
    /**
     * Only the constructor that takes a JMXServiceURL changes this to MANAGED_SERVER_TYPE, which
     * decides which branches init() takes.
     */
    private int serverType = ADMIN_SERVER_TYPE;
    private MBeanServer mbeanServer;
    private String domainName;
    private String serverName;
    private JMXServiceURL address = null;
    private JMXConnector connectorClient = null;
    /**
     * Static, so it is shared by every instance: each init() replaces it. getAdminProxy() and
     * createServiceController read whichever proxy was set last.
     */
    private static AdminProxy adminProxy = null;

    private String configFile = "admin.xml";
    final static int ADMIN_SERVER_TYPE = 0;
    final static int MANAGED_SERVER_TYPE = 1;
    public final static String SERVERNAME_PROP_KEY = "com.taldatia.hippo.framework.admin.serverName";
    public final static String GXLU_SYSTEM_HOME = "com.taldatia.hippo.system.home";
    public final static String SERVER_JMX_URL = "server.jmx.url";

    public ServerManager(MBeanServer _mbeanServer, String _domainName, String _serverName) {
        mbeanServer = _mbeanServer;
        domainName = _domainName;
        serverName = _serverName;
        init();
    }

    public ServerManager(MBeanServer _mbeanServer, String _domainName, String _serverName, String configFile) {
        mbeanServer = _mbeanServer;
        domainName = _domainName;
        serverName = _serverName;
        this.configFile = configFile;
        init();
    }

    public ServerManager(MBeanServer _mbeanServer, String _domainName, String _serverName,
                         JMXServiceURL _address) {
        // The type is set before init() runs, so init() builds a proxy over connectorClient
        // instead of creating an Admin MBean.
        serverType = MANAGED_SERVER_TYPE;
        mbeanServer = _mbeanServer;
        domainName = _domainName;
        serverName = _serverName;
        address = _address;

        try {
            connectorClient = JMXConnectorFactory.connect(address);
        } catch (Exception ex) {
            // When the connection fails, only a message is printed. connectorClient stays null and
            // init() still runs.
            echo("cannot connect the server which address is " + address.toString());
        }

        init();
    }

    /**
     * create an admin service MBean in the server
     */
    public Admin createAdminMBean() {
        Admin adminService = new Admin(serverName);
        try {
            ObjectName objectName = AdminUtil.getAdminName(mbeanServer);
            // The MBean is registered before init and start, so it is already visible in the
            // server while it reads its configuration file.
            ObjectInstance instance = mbeanServer.registerMBean(adminService, objectName);
            ServerLogUtil.debug("the admin service name is " + instance.getObjectName());

            Context context = new Context();
            context.setObject("CONFIGURATION_FILE", configFile);
            adminService.init(context);
            adminService.start();

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure in registering, initialising or starting ends the JVM with status 1. A
            // return therefore means the service was registered and started.
            System.exit(1);
        }
        return adminService;
    }

    /**
     * create a service controller MBean to manage server process
     *
     * @param bserver
     */
    public void createServiceController(BServer bserver) {
        ServiceController controller = new ServiceController();
        try {
            ObjectName objectName = AdminUtil.getServiceControllerName(mbeanServer);
            mbeanServer.registerMBean(controller, objectName);

            Context context = new Context();
            context.setObject(BServer.class.getName(), bserver);
            // The static adminProxy is passed on here. init() sets it before this method is
            // called.
            context.setObject(AdminProxy.class.getName(), adminProxy);
            controller.init(context);
            controller.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    private static void backUpOld(String fileName) {
        try {
            File old = new File(fileName);
            if (old.exists()) {
                FileInputStream fis = new FileInputStream(old);
                // The copy sits beside the original, named with the current millisecond time; for
                // example, a.log becomes a.log.1700000000000. The original file is left unchanged.
                FileOutputStream fos = new FileOutputStream(fileName + "." + System.currentTimeMillis());
                try {
                    int length;
                    do {
                        byte[] buffer = new byte[1024];
                        // read returns -1 at end of file. Only a positive count is written, and
                        // the loop stops at -1, so a 2500-byte file is copied in chunks of 1024,
                        // 1024 and 452 bytes.
                        length = fis.read(buffer);
                        if (length > 0) {
                            fos.write(buffer, 0, length);
                        }
                    } while (length != -1);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    fos.close();
                    fis.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        AdminUtil.setSystemProperty(SERVERNAME_PROP_KEY, serverName);

        // The home directory is the path returned for this class with "../" appended. If that path
        // is "/srv/app/lib/", the home is "/srv/app/lib/../". The log path below is built from
        // this home plus the server name.
        String systemHomeDir = AdminUtil.getPathOfClass(ServerManager.class) + "../";
        AdminUtil.setSystemProperty(GXLU_SYSTEM_HOME, systemHomeDir);

        String errFileName = systemHomeDir + "log/" + serverName + "/system_err.log";
        AdminUtil.getFileByName(errFileName);

        createMletMBean();
        Admin adminService = null;
        if (serverType == ADMIN_SERVER_TYPE) {
            // The Admin MBean must exist before the proxy is built over the same MBeanServer with
            // no connector, because the getServerInfo lookup that follows goes through that proxy.
            adminService = createAdminMBean();
            adminProxy = new AdminProxy(mbeanServer, null);
        } else {
            adminProxy = new AdminProxy(mbeanServer, connectorClient);
        }


        BServer bserver = null;
        try {
            bserver = adminProxy.getServerInfo(domainName, serverName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A failed lookup and a missing record both end here, since the exception above leaves
        // bserver null. The JVM then exits with status 1.
        if (bserver == null) {
            echo("Don't find out the specified server " + serverName);
            System.exit(1);
        }

        if (bserver.getAddress().compareTo("localhost") != 0 &&
                bserver.getAddress().compareTo("127.0.0.1") != 0) {
            System.setProperty("java.rmi.server.hostname", bserver.getAddress());
            System.out.println("java.rmi.server.hostname : " + bserver.getAddress());
        }
        // These three steps use the port string from the BServer record. The HTML adaptor takes
        // that port plus one, so the two listeners do not share a port.
        createRemoteConnector(bserver.getAddress(), bserver.getPort());
        createHtmlAdaptor(bserver.getPort());
        createServiceController(bserver);
        if (serverType == ADMIN_SERVER_TYPE) {
            try {
                // adminService is non-null here, because this branch matches the one that called
                // createAdminMBean. A failure here is printed but does not stop the server.
                adminService.startAllRemoteServer();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * createMletMBean  create mlet mbean
     */
    private void createMletMBean() {
        try {
            String mletClass = "javax.management.loading.MLet";
            ObjectName mletName = AdminUtil.getMletName(mbeanServer);
            mbeanServer.createMBean(mletClass, mletName);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * createRemoteConnector to create a rmi connector service
     *
     * @param address
     */
    private void createRemoteConnector(String address, String port) {
        // The anonymous shutdown-hook class can only capture a final local. The final copy is
        // assigned once the start has succeeded.
        final JMXConnectorServer rmiConnectorTemp;
        JMXConnectorServer rmiConnector = null;
        // Create an RMI connector server
        try {
            System.out.println("\nCreate an RMI connector server " + address + " port=" + port);
            // A non-numeric port makes Integer.parseInt throw inside this try, so it leads to the
            // same message, wait and exit as a failed start.
            JMXServiceURL url = AdminUtil.createServiceURL(address, Integer.parseInt(port));
            // The service URL is stored under SERVER_JMX_URL before the connector starts, so it is
            // registered even if the start then fails and the JVM exits.
            ObjectRegistry.getInstance().registerObject(SERVER_JMX_URL, url);
            Map environment = new HashMap();
            // listen on the configured address only, not on every interface
            environment.put("jmx.remote.server.address.wildcard", "false");
            rmiConnector = JMXConnectorServerFactory.newJMXConnectorServer(url, environment, mbeanServer);
            rmiConnector.start();
        } catch (Exception ex) {
            echo("Cannot start the RMI connector server");
            try {
                // Waits ten seconds, then prints the trace and ends the JVM with status 1. An
                // interrupt only cuts the wait short.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }

            ex.printStackTrace();
            System.exit(1);
        }

        // After the try block, rmiConnector is non-null only if the connector was created and
        // started, because any failure exits first.
        if (rmiConnector != null) {
            rmiConnectorTemp = rmiConnector;
            // The hook stops the connector server when the JVM shuts down. This includes the
            // System.exit calls elsewhere in this class.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                public void run() {
                    System.out.println("release rmiConnector");
                    try {
                        rmiConnectorTemp.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }));
        }
    }


    /**
     * createHtmlAdaptor to create html adaptor mbean
     *
     * @param port
     */
    private void createHtmlAdaptor(String port) {
        // Create an HTML adaptor.
        System.out.println("\n\tCREATE, REGISTER and START a new HTML adaptor:");
        // The adaptor listens one port above the RMI connector. For example, a port of "9000"
        // gives an adaptor on 9001, named "Adaptor:name=html,port=9001".
        int portinterval = 1;
        // This parse sits outside the try block, so a non-numeric port throws from this method
        // instead of reaching the catches below.
        HtmlAdaptorServer html = new HtmlAdaptorServer(Integer.parseInt(port) + portinterval);
        ObjectName html_name = null;
        try {
            html_name = new ObjectName("Adaptor:name=html,port=" + (Integer.parseInt(port) + portinterval));
            System.out.println("\tOBJECT NAME = " + html_name);
            mbeanServer.registerMBean(html, html_name);
        } catch (MalformedObjectNameException e) {
            System.out.println("\t!!! Could not create the HTML adaptor, bad object name !!!");
            e.printStackTrace();
            // Each registration failure prints a message and returns without starting the adaptor.
            // Unlike the other setup steps, the JVM keeps running.
            return;
        } catch (InstanceAlreadyExistsException e) {
            System.out.println("\t!!! Could not create the HTML adaptor, already exists !!!");
            e.printStackTrace();
            return;
        } catch (MBeanRegistrationException e) {
            System.out.println("\t!!! Could not create the HTML adaptor, registration problems !!!");
            e.printStackTrace();
            return;
        } catch (NotCompliantMBeanException e) {
            System.out.println("\t!!! Could not create the HTML adaptor, not compliant MBean !!!");
            e.printStackTrace();
            return;
        }
        // The adaptor is started only after it has been registered in the MBeanServer.
        html.start();
    }

    private void createLogService() {
        String jarDir = AdminUtil.getPathOfClass(ServerManager.class);
        // The property is set before the Log4jService is constructed. Any failure below ends the
        // JVM with status -1.
        System.setProperty("com.taldatia.hippo.framework.logging.Log4jService.configfile", "log4j.xml");
        try {
            Log4jService logService = new Log4jService();
            // The log file goes under the server's own folder, next to the system_err.log path
            // that init() builds.
            logService.setLogFileName(jarDir + "../log/" + serverName + "/server.log");
            ObjectName logServiceName = AdminUtil.getLogServiceName(mbeanServer);
            mbeanServer.registerMBean(logService, logServiceName);
            System.out.println("Log4j Created and started");
        } catch (Exception ex) {
            System.out.println("Could not create Log4j Service!");
            ex.printStackTrace();
            System.exit(-1);
        }
    }


    private static void echo(String msg) {
        System.out.println(msg);
    }


    /**
     * Returns null until some ServerManager has run init(); after that, it returns the proxy from
     * the most recent init().
     */
    public static AdminProxy getAdminProxy() {
        return adminProxy;
    }

    public static void main(String[] args) {
        // Calls only backUpOld on a fixed path, so no server is started here.
        ServerManager.backUpOld("c:\\alarm.log");
    }
}
