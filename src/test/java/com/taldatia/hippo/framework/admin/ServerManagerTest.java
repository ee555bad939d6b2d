/*
 * Runs an admin server for domain d1 in a child JVM and drives it end to end. The admin reads
 * admin.xml from a temporary work directory and starts managed server s2 in a JVM of its own, and
 * the tests reach both through JMX and ManagerCtl. One test instance is shared, and the methods
 * run in @Order sequence because each relies on the state the previous one left; the last one
 * stops the whole domain. Every connector opened through jmx() is kept so that @AfterAll can close
 * it, and that method then kills any process still running.
 */
package com.taldatia.hippo.framework.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldatia.hippo.framework.TestPorts;
import com.taldatia.hippo.framework.admin.client.ManagerCtl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** An admin server run by AdminTest in a child JVM, starting its managed server s2. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerManagerTest {
    /**
     * The trailing * is a classpath wildcard that the java launcher expands to every jar in
     * target/lib. The paths are absolute because the child JVMs run in the work directory.
     */
    static final String CLASSPATH = new File("target/classes").getAbsolutePath()
            + File.pathSeparator + new File("target/lib").getAbsolutePath() + File.separator + "*";
    Path work;
    int adminPort;
    int managedPort;
    Process admin;
    ManagerCtl ctl;
    List<JMXConnector> connectors = new ArrayList<JMXConnector>();

    /**
     * Starts nothing itself: it returns a builder for the java executable the tests run on, with
     * the extra arguments appended, the work directory as current directory, and stderr merged
     * into stdout so one stream carries all output.
     */
    private ProcessBuilder java(String main, String... args) {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", CLASSPATH, main);
        for (String arg : args) {
            pb.command().add(arg);
        }
        return pb.directory(work.toFile()).redirectErrorStream(true);
    }

    /**
     * Asks the admin for fresh domain info on every call, so repeated calls see state changes as
     * they happen.
     */
    private BServer server(String name) throws Exception {
        return ctl.getDomainInfo().findServerByName(name);
    }

    /**
     * Polls every 100 ms, at most 300 times (about 30 seconds), then asserts with the server name
     * as the failure message, so a server that never reaches the state fails here instead of
     * hanging.
     */
    private void awaitState(String name, int state) throws Exception {
        for (int i = 0; i < 300 && server(name).getState() != state; i++) {
            Thread.sleep(100);
        }
        assertEquals(state, server(name).getState(), name);
    }

    private MBeanServerConnection jmx(int port) throws Exception {
        JMXConnector connector = JMXConnectorFactory.connect(AdminUtil.createServiceURL("localhost", port));
        connectors.add(connector);
        return connector.getMBeanServerConnection();
    }

    @BeforeAll
    void startAdminServer(@TempDir Path dir) throws Exception {
        work = dir;
        // Each role gets its own free base port; later tests expect the HTML adaptor and the HTTP
        // URL one port above these.
        adminPort = TestPorts.freeBase();
        managedPort = TestPorts.freeBase();
        // The address of s1 is written as ${admin.address} in admin.xml, to be resolved from this
        // properties file in the admin's working directory.
        Files.writeString(work.resolve("system.properties"), "admin.address=localhost\n");
        // s1 is the server the admin runs as and carries the UserService with the Admin entry used
        // in the last test. s2 is marked automatic, and its Simple service begins with BeanState
        // "initial state".
        Files.writeString(work.resolve("admin.xml"), "<domain name='d1'>"
                + "<server name='s1' address='${admin.address}' port='" + adminPort + "' sequence='9'>"
                + "<service code='com.taldatia.hippo.framework.admin.UserService' name='UserService'>"
                + "<attribute name='UserInfo'>Admin=hippo</attribute></service></server>"
                + "<server name='s2' address='localhost' port='" + managedPort + "' startupType='automatic' sequence='1'>"
                + "<service code='com.taldatia.hippo.framework.admin.Simple' name='Simple'>"
                + "<attribute name='BeanState'>initial state</attribute></service></server></domain>");
        // Output goes to admin.log, which the wait loop below scans.
        admin = java(AdminTest.class.getName(), "d1", "s1")
                .redirectOutput(work.resolve("admin.log").toFile()).start();
        ctl = new ManagerCtl();
        ctl.setServerAddress("localhost");
        ctl.setServerPort(adminPort);
        // Waits about 30 seconds at most for the startup line and stops early if the child dies.
        // The loop never fails by itself: without the line the test continues and fails at the
        // first call that needs the admin.
        for (int i = 0; i < 300 && admin.isAlive(); i++) {
            Thread.sleep(100);
            if (Files.readString(work.resolve("admin.log")).contains("Started ServiceController")) {
                break;
            }
        }
        ctl.creatAdminProxy();
    }

    @AfterAll
    void stopAdminServer() {
        for (JMXConnector connector : connectors) {
            try {
                connector.close();
            } catch (Exception gone) {
                // its server has stopped
            }
        }
        if (admin != null) {
            // Descendants, such as the managed server's JVM, are collected while the admin still
            // runs; once it is gone they would no longer be listed under it.
            admin.descendants().forEach(ProcessHandle::destroyForcibly);
            admin.destroyForcibly();
        }
    }

    @Test
    @Order(1)
    void adminStartsItsConsoleServicesAndAutomaticServers() throws Exception {
        // s2 may still be starting when this test begins, so its state is polled; s1 answers the
        // query, so it is checked only once.
        awaitState("s2", BServer.STARTED);
        assertEquals(BServer.STARTED, server("s1").getState());
        assertEquals(BServer.STARTED, server("s2").findServiceByName("Simple").getState());
        MBeanServerConnection adminJmx = jmx(adminPort);
        assertTrue(adminJmx.isRegistered(new ObjectName("d1:service=javax.management.loading.MLet")));
        // The HTML adaptor is expected one port above the admin's JMX port.
        assertTrue(adminJmx.isRegistered(new ObjectName("Adaptor:name=html,port=" + (adminPort + 1))));
        assertThrows(IOException.class, () -> JMXConnectorFactory.connect(AdminUtil.createServiceURL("127.0.0.2", adminPort)));
        assertTrue(jmx(managedPort).isRegistered(new ObjectName("d1:service=Simple")));
    }

    @Test
    @Order(2)
    void aServiceChangeOnTheManagedServerReachesTheAdmin() throws Exception {
        // The change is made on s2 directly, not through the admin; the loop then gives the admin
        // up to 5 seconds (50 polls of 100 ms) to reflect it.
        jmx(managedPort).setAttribute(new ObjectName("d1:service=Simple"), new Attribute("BeanState", "changed on s2"));
        for (int i = 0; i < 50 && !"changed on s2".equals(
                server("s2").findServiceByName("Simple").getAttribute("BeanState")); i++) {
            Thread.sleep(100);
        }
        assertEquals("changed on s2", server("s2").findServiceByName("Simple").getAttribute("BeanState"));
    }

    @Test
    @Order(3)
    void servicesOfARunningServerAreDrivenThroughTheAdmin() throws Exception {
        // This connector is not added to the list, so the method closes it at its end.
        JMXConnector connector = JMXConnectorFactory.connect(AdminUtil.createServiceURL("localhost", adminPort));
        // The proxy gets a fresh local MBeanServer for d1 plus a remote connector to the admin.
        // stopService takes the BService, while startService takes the server and service names.
        AdminProxy proxy = new AdminProxy(javax.management.MBeanServerFactory.newMBeanServer("d1"), connector);
        MBeanServerConnection s2 = jmx(managedPort);
        ObjectName simple = new ObjectName("d1:service=Simple");
        BService service = server("s2").findServiceByName("Simple");
        proxy.stopService(service);
        // The states are read from s2 itself, which shows that the admin's calls reached the
        // managed server.
        assertEquals(BServer.STOPPED, s2.getAttribute(simple, "State"));
        proxy.startService("s2", "Simple");
        assertEquals(BServer.STARTED, s2.getAttribute(simple, "State"));

        // This proxy talks to s2's own JMX port rather than to the admin.
        ServiceControllerProxy controller = new ServiceControllerProxy(
                javax.management.MBeanServerFactory.newMBeanServer("d1"),
                JMXConnectorFactory.connect(AdminUtil.createServiceURL("localhost", managedPort)));
        assertTrue(((Long) controller.getServerInfo().getAttribute("FreeMemory")).longValue() > 0);
        // The HTTP URL of s2 must end with the port one above its JMX port.
        assertTrue(controller.getHttpUrl().endsWith(":" + (managedPort + 1) + "/"));
        // After undeploy the MBean is gone from s2; deployService through the admin must then
        // register and start it again.
        controller.undeploy(service);
        assertFalse(s2.isRegistered(simple));
        proxy.deployService(service);
        assertEquals(BServer.STARTED, s2.getAttribute(simple, "State"));
        // Once the proxy's connector is closed, later remote calls through it fail with
        // IOException.
        controller.getConnectorClient().close();
        assertThrows(IOException.class, controller::getHttpUrl);

        BMachine machine = new BMachine();
        machine.setName("m9");
        machine.setHost("localhost");
        machine.setPort("1");
        proxy.addMachine(machine);
        // addMachine writes the new machine back into admin.xml, so the file on disk is checked.
        assertTrue(Files.readString(work.resolve("admin.xml")).contains("<machine host=\"localhost\" name=\"m9\""));
        connector.close();
    }

    @Test
    @Order(4)
    void serviceManagerChecksThePasswordThenStopsAndStartsAServer() throws Exception {
        // The arguments are domain, server, admin host, admin port and user name; each call below
        // adds the password and the action.
        String[] args = {"d1", "s2", "localhost", String.valueOf(adminPort), "Admin"};
        Process denied = java(ServiceManager.class.getName(), args[0], args[1], args[2], args[3], args[4], "wrong", "-stop").start();
        // readAllBytes returns only once the child closes its output, normally on exit, so the
        // state checks run after the command has finished. A wrong password must leave s2 running.
        assertTrue(new String(denied.getInputStream().readAllBytes()).contains("Access denied"));
        assertEquals(BServer.STARTED, server("s2").getState());

        Process stop = java(ServiceManager.class.getName(), args[0], args[1], args[2], args[3], args[4], "hippo", "-stop").start();
        assertTrue(new String(stop.getInputStream().readAllBytes()).contains("s2 has stopped successfully."));
        assertEquals(BServer.STOPPED, server("s2").getState());

        Process start = java(ServiceManager.class.getName(), args[0], args[1], args[2], args[3], args[4], "hippo", "-start").start();
        assertTrue(new String(start.getInputStream().readAllBytes()).contains("s2 has started successfully."));
        assertEquals(BServer.STARTED, server("s2").getState());
    }

    @Test
    @Order(5)
    void userServiceManagesUsersAndStopsTheDomain() throws Exception {
        MBeanServerConnection adminJmx = jmx(adminPort);
        ObjectName users = new ObjectName("d1:service=UserService");
        String[] two = {"java.lang.String", "java.lang.String"};
        String[] three = {"java.lang.String", "java.lang.String", "java.lang.String"};
        // Each invoke needs the parameter type names in order. The first argument of addUser
        // matches the password of the Admin entry configured for s1.
        adminJmx.invoke(users, "addUser", new Object[]{"hippo", "u1", "p1"}, three);
        assertTrue(((String) adminJmx.invoke(users, "listAllUsers", null, null)).contains("<LI> u1"));
        // The new user also appears, as name=password, in the UserInfo attribute reported by the
        // admin's domain info.
        assertTrue(((String) server("s1").findServiceByName("UserService").getAttribute("UserInfo")).contains("u1=p1"));
        String[] four = {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
        adminJmx.invoke(users, "modifyUserPassword", new Object[]{"u1", "p1", "p2", "p2"}, four);
        // Fails because the two new passwords, p3 and p4, differ; u1 keeps p2, as the next check
        // shows.
        assertThrows(Exception.class, () -> adminJmx.invoke(users, "modifyUserPassword", new Object[]{"u1", "p2", "p3", "p4"}, four));
        assertEquals(Boolean.TRUE, adminJmx.invoke(users, "verifyUser", new Object[]{"u1", "p2"}, two));
        // An unknown user yields false rather than an exception.
        assertEquals(Boolean.FALSE, adminJmx.invoke(users, "verifyUser", new Object[]{"nobody", ""}, two));
        // The Admin entry cannot be removed through deleteUser, and deleteUserByAdmin rejects a
        // wrong admin password.
        assertThrows(Exception.class, () -> adminJmx.invoke(users, "deleteUser", new Object[]{"Admin", "hippo"}, two));
        assertThrows(Exception.class, () -> adminJmx.invoke(users, "deleteUserByAdmin", new Object[]{"bad", "u1"}, two));
        adminJmx.invoke(users, "deleteUser", new Object[]{"u1", "p2"}, two);
        assertEquals(Boolean.FALSE, adminJmx.invoke(users, "verifyUser", new Object[]{"u1", "p2"}, two));

        assertThrows(Exception.class, () -> adminJmx.invoke(users, "stopAllServer", new Object[]{"Admin", "bad"}, two));
        // stopAllServer stops the managed server only; the admin s1 stays started, as the next two
        // checks confirm.
        adminJmx.invoke(users, "stopAllServer", new Object[]{"Admin", "hippo"}, two);
        assertEquals(BServer.STOPPED, server("s2").getState());
        assertEquals(BServer.STARTED, server("s1").getState());
        try {
            adminJmx.invoke(users, "stopAll", new Object[]{"Admin", "hippo"}, two);
        } catch (Exception connectionLost) {
            // the admin server exits while it answers
        }
        // Being last in order, this test ends the shared admin process; waitFor returns true only
        // if the process exits within 30 seconds.
        assertTrue(admin.waitFor(30, TimeUnit.SECONDS));
    }
}
