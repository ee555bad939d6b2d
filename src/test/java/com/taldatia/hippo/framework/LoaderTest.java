/*
 * Writes one system.xml holding an admin server and a managed server in a new domain, then starts
 * each through Loader inside this JVM. The tests check the outcome from outside: attributes
 * applied from the file, the admin's HTML console, the managed server taking its configuration and
 * admin link, the server lists, console edits written back to the file, and published properties.
 * The lifecycle is PER_CLASS, so both servers are started once and shared by every test, and
 * stopBothServers stops them after the last one.
 */
package com.taldatia.hippo.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** An admin server and a managed server started by Loader, in this JVM. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LoaderTest
{
    Path conf;
    String domain = "loader-test-" + System.nanoTime();
    int adminPort;
    int managedPort;
    MBeanServer admin;
    MBeanServer managed;

    private MBeanServer load(String serverName)
    {
        // Loader gets the config folder with a trailing slash plus the domain and server name. The
        // new MBeanServer is then found by its default domain. Both servers share that domain, so
        // admin is excluded: null on the first call, set on the second, which then finds managed.
        new Loader(conf.toString() + "/", new String[]{domain, serverName});
        for (Object server : MBeanServerFactory.findMBeanServer(null)) {
            MBeanServer mbs = (MBeanServer) server;
            if (domain.equals(mbs.getDefaultDomain()) && !mbs.equals(admin)) {
                return mbs;
            }
        }
        throw new IllegalStateException("no MBeanServer for " + serverName);
    }

    @BeforeAll
    void startBothServers(@TempDir Path dir) throws Exception
    {
        conf = dir;
        // Sets the property Log4jService reads. The name is looked up on the class path, and no
        // DOM configuration happens if it is absent.
        System.setProperty("com.taldatia.hippo.framework.logging.Log4jService.configfile", "log4j.xml");
        // freeBase returns p with p, p + 1 and p + 2 all free; the tests reach each server's HTML
        // console at p + 1.
        adminPort = TestPorts.freeBase();
        managedPort = TestPorts.freeBase();
        Files.writeString(conf.resolve("system.xml"), "<system><domain name='" + domain + "'>"
                + "<server name='admin' host='localhost' port='" + adminPort + "'>"
                + "<service code='com.taldatia.hippo.framework.admin.AdminService' name='Framework:service=Administrator'/>"
                + "<service code='com.taldatia.hippo.framework.admin.Simple' name='Framework:service=Simple'>"
                + "<attribute name='BeanState'>configured</attribute><attribute name='Test'>3</attribute></service>"
                + "<service code='com.taldatia.hippo.framework.admin.UserService' name='Framework:service=UserService'>"
                + "<attribute name='UserInfo'>Admin=hippo</attribute></service></server>"
                + "<server name='managed' host='localhost' port='" + managedPort + "'>"
                + "<service code='com.taldatia.hippo.framework.admin.Simple' name='Framework:service=Simple'>"
                + "<attribute name='BeanState'>from admin</attribute><attribute name='Color'>red</attribute></service></server>"
                + "</domain></system>");
        admin = load("admin");
        managed = load("managed");
    }

    @AfterAll
    void stopBothServers() throws Exception
    {
        // Managed is stopped before admin, and a null server is skipped if startup failed partway.
        for (MBeanServer server : new MBeanServer[]{managed, admin}) {
            if (server == null) {
                continue;
            }
            // The HTML adaptor and the JMX RMI connector are stopped before the Bootstrap
            // shutdown.
            server.invoke(new ObjectName("Adaptor:name=html"), "stop", null, null);
            server.invoke(new ObjectName("Framework:service=JmxRmi,server=localhost"), "stop", null, null);
            server.invoke(new ObjectName(BootstrapMBean.OBJECT_NAME), "shutdown", null, null);
        }
    }

    private String get(String url) throws Exception
    {
        // try-with-resources closes the connection; the whole body is read and decoded with the
        // platform charset.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void aServerAloneStartsFromItsSystemFile() throws Exception
    {
        ObjectName simple = new ObjectName("Framework:service=Simple");
        // The file gives Test as the text 3, and the test expects it back as the integer 3.
        assertEquals(3, admin.getAttribute(simple, "State"));
        assertEquals("configured", admin.getAttribute(simple, "BeanState"));
        assertEquals(3, admin.getAttribute(simple, "Test"));
        assertTrue(admin.isRegistered(new ObjectName("Framework:service=UserService")));
        // The console is at adminPort + 1, with the object name URL-encoded in the path; the page
        // must show the value from the file.
        assertTrue(get("http://localhost:" + (adminPort + 1) + "/ViewObjectRes//Framework%3Aservice%3DSimple")
                .contains("VALUE=\"configured\""));
    }

    @Test
    void aSecondServerLoadsItsConfigurationFromTheAdmin() throws Exception
    {
        // A non-null AdminServer property shows that the managed server found the admin.
        assertNotNull(managed.invoke(new ObjectName(BootstrapMBean.OBJECT_NAME), "getProperty",
                new Object[]{"AdminServer"}, new String[]{"java.lang.String"}));
        // BeanState must match the managed server's entry in the file, which is not the admin's
        // "configured".
        assertEquals("from admin", managed.getAttribute(new ObjectName("Framework:service=Simple"), "BeanState"));
        assertEquals(3, managed.getAttribute(new ObjectName("Framework:service=Simple"), "State"));
    }

    @Test
    void theAdminListsTheRegisteredServerAndItLinksBack() throws Exception
    {
        String list = (String) admin.invoke(new ObjectName("Framework:service=Administrator"),
                "listServers", null, null);
        // The admin's list must link to managedPort + 1 with the label managed; the message is the
        // list itself, for easier diagnosis.
        assertTrue(list.contains(":" + (managedPort + 1) + "/\">managed</A>"), list);
        String back = (String) managed.invoke(new ObjectName(ManagedAgentMBean.OBJECT_NAME), "listAdmin", null, null);
        assertTrue(back.contains(":" + (adminPort + 1) + "/\"> Admin Server"), back);
    }

    @Test
    void anAttributeSetInTheAdminConsoleIsSaved() throws Exception
    {
        get("http://localhost:" + (adminPort + 1)
                + "/SetForm//Framework%3Aservice%3DSimple?BeanState%2Bjava.lang.String=from+console");
        // The SetForm query names the attribute together with its type, and the test polls the
        // file for up to five seconds until the new value appears.
        String saved = "";
        for (int i = 0; i < 50 && !saved.contains(">from console<"); i++) {
            Thread.sleep(100);
            saved = Files.readString(conf.resolve("system.xml"));
        }
        assertTrue(saved.contains("<attribute name=\"BeanState\">from console</attribute>"), saved);
    }

    @Test
    void aPublishedPropertyReachesTheOtherMember() throws Exception
    {
        // publish goes through the Bootstrap MBean on the admin, and getProperty is polled on the
        // managed server, because delivery is not assumed to be immediate.
        ObjectName bootstrap = new ObjectName(BootstrapMBean.OBJECT_NAME);
        admin.invoke(bootstrap, "publish", new Object[]{"motd", "hello"},
                new String[]{"java.lang.String", "java.lang.String"});
        Object seen = null;
        for (int i = 0; i < 50 && seen == null; i++) {
            Thread.sleep(100);
            seen = managed.invoke(bootstrap, "getProperty", new Object[]{"motd"}, new String[]{"java.lang.String"});
        }
        assertEquals("hello", seen);
    }
}
