/*
 * Runs an Admin in its own MBeanServer for domain "dt", loaded before each test from a freshly
 * written admin.xml. The tests drive it through AdminProxy, ServiceController and ManagerCtl. They
 * check that configuration edits are saved and come back after a second Admin rereads the file,
 * and that server lookups honour the domain. They also check that registration changes server
 * state and that service updates land in the stored model. Finally they check that a failed deploy
 * leaves nothing registered and that the model can be read over a JMX connector.
 */
package com.taldatia.hippo.framework.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldatia.hippo.framework.TestPorts;
import com.taldatia.hippo.framework.admin.client.ManagerCtl;
import com.taldatia.hippo.framework.util.Context;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminMBeanTest {
    /**
     * s1 holds the UserService and Simple services, s2 has none, and m1 is the only machine; s1
     * has sequence 9 and s2 has sequence 1.
     */
    static final String ADMIN_XML = "<domain name='dt'>"
            + "<server name='s1' address='localhost' port='8081' sequence='9'>"
            + "<service code='com.taldatia.hippo.framework.admin.UserService' name='UserService'>"
            + "<attribute name='UserInfo'>Admin=hippo</attribute></service>"
            + "<service code='com.taldatia.hippo.framework.admin.Simple' name='Simple'/></server>"
            + "<server name='s2' address='localhost' port='8091' sequence='1'/>"
            + "<machine name='m1' host='localhost' port='8090'/></domain>";

    @TempDir
    Path dir;
    MBeanServer server;
    Admin admin;

    /**
     * Admin is registered under AdminUtil.getAdminName before init, and the context names the file
     * to read. Calling this again after unregistering the first Admin reloads the model from disk.
     */
    private Admin startAdmin() throws Exception {
        Admin started = new Admin("s1");
        server.registerMBean(started, AdminUtil.getAdminName(server));
        Context context = new Context();
        context.setObject("CONFIGURATION_FILE", dir.resolve("admin.xml").toString());
        started.init(context);
        started.start();
        return started;
    }

    @BeforeEach
    void startAdminFromItsFile() throws Exception {
        Files.writeString(dir.resolve("admin.xml"), ADMIN_XML);
        // MBeanServerFactory.newMBeanServer keeps no reference to the server, so a test's server
        // is not found through findMBeanServer and its MBeans do not carry over to the next test.
        server = MBeanServerFactory.newMBeanServer("dt");
        admin = startAdmin();
    }

    @Test
    void configurationEditsAreSavedAndSeenAfterAReload() throws Exception {
        // Every edit below goes through the proxy; the second constructor argument is null here.
        AdminProxy proxy = new AdminProxy(server, null);
        BServer s3 = new BServer();
        s3.setName("s3");
        s3.setAddress("localhost");
        s3.setPort("8095");
        proxy.addServer(s3);
        proxy.bindServerToMachine(s3, admin.getDomainInfo().findMachineByName("m1"));
        proxy.addService("s3", "Extra", "", "com.taldatia.hippo.framework.admin.Simple");
        BServer moved = new BServer();
        // modifyServer takes the new version and the stored one, so a shallow copy of s2 gets the
        // new port while the stored object is left to compare against.
        moved.copyShallow(admin.getDomainInfo().findServerByName("s2"));
        moved.setPort("9999");
        proxy.modifyServer(moved, admin.getDomainInfo().findServerByName("s2"));
        BService simple = admin.getDomainInfo().findServerByName("s1").findServiceByName("Simple");
        proxy.deleteService(simple);

        // The first Admin is unregistered so its name is free. The second one reads only the file,
        // so every assertion on reloaded proves that an edit was saved.
        server.unregisterMBean(AdminUtil.getAdminName(server));
        BDomain reloaded = startAdmin().getDomainInfo();
        BServer again = reloaded.findServerByName("s3");
        assertEquals("m1", again.getMachine().getName());
        assertEquals("com.taldatia.hippo.framework.admin.Simple", again.findServiceByName("Extra").getCode());
        assertEquals("9999", reloaded.findServerByName("s2").getPort());
        assertNull(reloaded.findServerByName("s1").findServiceByName("Simple"));

        // These calls use objects from the reloaded model, since that is the Admin now registered.
        proxy.unbindServerFromMachine(again, reloaded.findMachineByName("m1"));
        proxy.deleteMachine(reloaded.findMachineByName("m1"));
        proxy.deleteServer(again);
        String saved = Files.readString(dir.resolve("admin.xml"));
        // After unbinding, deleting the machine and deleting the server, neither name may remain
        // anywhere in the saved text.
        assertTrue(!saved.contains("s3") && !saved.contains("m1"), saved);
    }

    @Test
    void serverInfoIsFoundOnlyInItsDomain() {
        // Lookups take a domain and a server name; an unknown server or a wrong domain both give
        // null.
        assertEquals("8091", admin.getServerInfo("dt", "s2").getPort());
        assertTrue(admin.getServerInfo("dt", "s1").isAdminServer());
        assertNull(admin.getServerInfo("dt", "nobody"));
        assertNull(admin.getServerInfo("other", "s2"));
    }

    @Test
    void registrationAndServiceUpdatesReachTheDomainInfo() throws Exception {
        AdminProxy proxy = new AdminProxy(server, null);
        // registServer marks s2 STARTED, and listServers links it at port 8092, which is its port
        // 8091 plus one; unRegistServer sets STOPPED.
        proxy.registServer(admin.getServerInfo("dt", "s2"));
        assertEquals(BServer.STARTED, proxy.getDomainInfo().findServerByName("s2").getState());
        assertTrue(admin.listServers().contains("<A HREF=\"http://localhost:8092/\">s2</A> STARTED"));
        proxy.unRegistServer(admin.getServerInfo("dt", "s2"));
        assertEquals(BServer.STOPPED, proxy.getDomainInfo().findServerByName("s2").getState());

        BService running = new BService();
        running.setName("Simple");
        running.setServer(admin.getServerInfo("dt", "s1"));
        running.setAttribute("BeanState", "running");
        running.setState(BServer.STARTED);
        // The update names the existing Simple service on s1, so the stored service comes back
        // holding the new BeanState and state. An unknown service name gives null.
        BService stored = admin.serviceUpdate(running, false);
        assertEquals("running", stored.getAttribute("BeanState"));
        assertEquals(BServer.STARTED, stored.getState());
        running.setName("Unknown");
        assertNull(admin.serviceUpdate(running, true));
    }

    @Test
    void aFailedDeployIsReportedAndStrayNotificationsAreIgnored() throws Exception {
        // The controller's init needs an MLet and its own registration under the AdminUtil names,
        // plus a context keyed by the class names of BServer and AdminProxy.
        server.createMBean("javax.management.loading.MLet", AdminUtil.getMletName(server));
        ServiceController controller = new ServiceController();
        server.registerMBean(controller, AdminUtil.getServiceControllerName(server));
        Context context = new Context();
        context.setObject(BServer.class.getName(), admin.getServerInfo("dt", "s1"));
        context.setObject(AdminProxy.class.getName(), new AdminProxy(server, null));
        controller.init(context);
        BService broken = new BService();
        broken.setName("Broken");
        broken.setCode(Simple.class.getName());
        // A serviceFactory naming a missing class makes deploy throw ClassNotFoundException, and
        // the MBean name built from domain dt and the service name is left unregistered.
        broken.setAttribute("serviceFactory", "no.such.Factory");
        assertThrows(ClassNotFoundException.class, () -> controller.deploy(broken));
        ObjectName name = new ObjectName("dt:service=Broken");
        assertFalse(server.isRegistered(name));
        BService mended = new BService();
        mended.setName("Broken");
        mended.setCode(Simple.class.getName());
        // The same service without a factory attribute starts normally, proving the failed attempt
        // left nothing behind.
        controller.start(mended);
        assertEquals(BServer.STARTED, server.getAttribute(name, "State"));

        // One notification is for a name that was never registered and one has a null new value.
        // The MBean must survive both and still accept attribute changes afterwards.
        controller.handleNotification(new AttributeChangeNotification(
                new ObjectName("dt:service=Gone"), 1, 0, "m", "BeanState", "String", "a", "b"), null);
        controller.handleNotification(new AttributeChangeNotification(name, 2, 0, "m", "BeanState", "String", "a", null), null);
        assertTrue(server.isRegistered(name));
        server.setAttribute(name, new javax.management.Attribute("BeanState", null));
        server.setAttribute(name, new javax.management.Attribute("BeanState", "again"));
        assertEquals("again", server.getAttribute(name, "BeanState"));
    }

    @Test
    void managerCtlReachesTheAdminOverJmxmp() throws Exception {
        // The connector serves this test's MBeanServer at a free port, and ManagerCtl reaches it
        // by address and port alone. The finally block stops it so the port is released.
        int port = TestPorts.freeBase();
        JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
                AdminUtil.createServiceURL("localhost", port), null, server);
        connector.start();
        try {
            ManagerCtl ctl = new ManagerCtl();
            ctl.setServerAddress("localhost");
            ctl.setServerPort(port);
            ctl.creatAdminProxy();
            BDomain domain = ctl.getDomainInfo();
            assertEquals("dt", domain.getName());
            BService users = ctl.getUserService(domain);
            assertNotNull(users);
            assertEquals("Admin=hippo", users.getAttribute("UserInfo"));
        } finally {
            connector.stop();
        }
    }
}
