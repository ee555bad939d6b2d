/*
 * Boots one server process: main derives the install home from the location of the running code
 * and passes the conf directory, domain name and server name to the constructor, which does all
 * the work. The constructor creates an MBean server, a Log4j service and the group-aware
 * Bootstrap, then polls the group for a member publishing AdminServer. If an admin answers, the
 * configuration is fetched from it over an RMI connector; otherwise conf/system.xml is read. A
 * configuration element starts a ManagedAgent MBean with it, while a null one shuts down and
 * unregisters the Bootstrap.
 */
package com.taldatia.hippo.framework;

import com.taldatia.hippo.framework.util.Configurator;
import com.sun.jdmk.comm.ConnectorAddress;
import com.sun.jdmk.comm.RmiConnectorAddress;
import com.sun.jdmk.comm.RmiConnectorClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.w3c.dom.Element;

public class Loader
{
    public Loader(String confDir, String[] cmdArgs)
    {
        String domainName = cmdArgs[0].trim();
        String serverName = cmdArgs[1].trim();
        System.out.println("Running server [" + serverName
                + "] within domain [" + domainName + "].");
        // The MBean server's default domain is the domain name given on the command line.
        MBeanServer server = MBeanServerFactory.createMBeanServer(domainName);
        Bootstrap bs = new Bootstrap(domainName, serverName);
        try {
            server.createMBean("com.taldatia.hippo.framework.logging.Log4jService",
                    new ObjectName("Framework:service=Logging,type=Log4J"));
            System.out.println("Log4j Created and started");
            // Registering Bootstrap runs its preRegister, which joins the group channel; any
            // failure in this block aborts the process with exit status -1.
            server.registerMBean(bs, new ObjectName(BootstrapMBean.OBJECT_NAME));
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Could not establish connection, system abort");
            System.exit(-1);
        }
        boolean hasAdmin = false;
        boolean hasPeers = false;
        System.out.print("Discovering other servers");
        // Runs up to five rounds, and each existParter call waits about two seconds, so a domain
        // without an admin costs roughly ten seconds. hasPeers is refreshed only when no admin
        // answered, so if an admin is found in the first round it stays false.
        for (int trycnt = 0; trycnt < 5; trycnt++) {
            System.out.print(".");
            hasAdmin = bs.existParter("AdminServer");
            if (hasAdmin) {
                break;
            }
            hasPeers = bs.existParters();
        }
        System.out.println("");
        if (hasPeers) {
            System.out.println("Found peers server");
        }
        Element configData = null;
        if (hasAdmin) {
            // This value was filled in by a REPLY message that Bootstrap.Receive handled during
            // discovery.
            String rmiUrl = bs.getProperty("AdminServer");
            System.out.println("Get the admin service: " + rmiUrl);
            configData = loadConfigFromUrl(rmiUrl, domainName, serverName);
        } else {
            System.out.println("Not found admin, we will try "
                    + "to look for local config file (system.xml)");
            // confDir already ends with a separator, as built in main; the path is also recorded
            // in Bootstrap as config.file.
            String cfgFile = confDir + "system.xml";
            bs.setProperty("config.file", cfgFile);
            try {
                configData = Configurator.loadByServerName(
                        new File(cfgFile).toURL(),
                        domainName, serverName);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A local file that cannot be read or parsed ends the process with status -2.
                System.exit(-2);
            }
        }
        if (configData == null) {
            System.out.println("No configuration data, "
                    + "destroy the Bootstrap and exit");
            try {
                // shutdown leaves the group channel before the MBean is unregistered.
                server.invoke(new ObjectName(BootstrapMBean.OBJECT_NAME),
                        "shutdown", new Object[]{}, new String[]{});
                server.unregisterMBean(new ObjectName(BootstrapMBean.OBJECT_NAME));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            startServer(configData, server);
        }
    }

    private Element loadConfigFromUrl(String purl, String dname, String svname)
    {
        try {
            // The admin address has the form host:port/?service, and the http prefix only lets URL
            // split it; for example "adm:9000/?Framework:service=JmxRmi" gives host adm, port 9000
            // and query Framework:service=JmxRmi.
            URL url = new URL("http://" + purl);
            String host = url.getHost();
            int port = url.getPort();
            String sname = url.getQuery();
            ConnectorAddress addr = new RmiConnectorAddress(host, port, sname);
            RmiConnectorClient rclient = new RmiConnectorClient();
            rclient.connect(addr);
            String confBuff;
            try {
                confBuff = (String) rclient.invoke(
                        new ObjectName("Framework:service=Administrator"),
                        "getConfigData",
                        new Object[]{dname, svname},
                        new String[]{"java.lang.String",
                                     "java.lang.String"});
            } finally {
                // The connection is closed even when the remote call throws.
                rclient.disconnect();
            }
            // Null means the admin returned no configuration for this domain and server; the
            // constructor then shuts the Bootstrap down.
            if(confBuff == null){
                return null;
            }
            // getBytes uses the platform default charset, so the text is encoded with it before
            // the parser reads it.
            InputStream ins = new ByteArrayInputStream(confBuff.getBytes());
            return Configurator.loadByServerName(ins, dname, svname, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void startServer(Element conf, MBeanServer server)
    {
        try {
            ObjectName agent = new ObjectName(ManagedAgentMBean.OBJECT_NAME);
            // Registration runs ManagedAgent.preRegister, which stores the MBean server; start
            // relies on that server, so the MBean must be created first.
            server.createMBean("com.taldatia.hippo.framework.ManagedAgent", agent);
            server.invoke(agent, "start", new Object[]{conf},
                    new String[]{"org.w3c.dom.Element"});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception
    {
        // With fewer than two arguments the process prints usage and exits with status 0.
        if (args.length < 2) {
            System.out.println("Usage: Loader <domain name> <server name>");
            System.exit(0);
        }
        String path = Loader.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        File runJar = new File(path);
        // The code location is the jar file, and the parent of its directory is taken as home;
        // with the jar in home/lib, for example, the config directory becomes home/conf/.
        File homeDir = new File(runJar.getParent(), "..");
        String home = homeDir.getCanonicalPath();
        final String cfgDir = home + File.separatorChar + "conf" + File.separatorChar;
        // Set before the constructor creates the Log4j service MBean, whose class name forms this
        // property's key.
        System.setProperty("com.taldatia.hippo.framework.logging.Log4jService.configfile", "log4j.xml");
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                new Loader(cfgDir, args);
                return null;
            }

        }
);

    }
}
