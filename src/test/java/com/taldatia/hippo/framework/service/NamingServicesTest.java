/*
 * Runs the naming service and the services that bind into it inside one Framework MBean server
 * shared by all tests. deploy() creates, configures and starts each service. runJava() launches a
 * separate JVM whose output shows what a remote client sees. The tests need the naming port 1099
 * free and a PostgreSQL database on localhost, and @AfterAll stops every service that was
 * deployed.
 */
package com.taldatia.hippo.framework.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldatia.hippo.framework.admin.BService;
import com.taldatia.hippo.framework.admin.ServiceConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The naming service, with the services that bind into it, in one MBeanServer. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NamingServicesTest {
    MBeanServer server = MBeanServerFactory.newMBeanServer("Framework");

    /** Run in a child JVM: calls the remote service bound under args[0]. */
    public static void main(String[] args) throws Exception {
        // The lookup runs in a separate JVM, so the service must be reachable through the naming
        // service rather than through this process's memory.
        DefaultServiceIFC service = (DefaultServiceIFC) new InitialContext().lookup(args[0]);
        System.out.println("rmiPort=" + service.getRmiPort());
    }

    /**
     * Creates the MBean as Framework:service=<name>, copies the name/value pairs into a BService,
     * applies them through ServiceConfiguration, then starts it. An odd number of attribute
     * strings fails with an index error on the last pair.
     */
    private ObjectName deploy(String code, String name, String... attributes) throws Exception {
        ObjectName objectName = new ObjectName("Framework:service=" + name);
        server.createMBean(code, objectName);
        BService bservice = new BService();
        for (int i = 0; i < attributes.length; i += 2) {
            bservice.setAttribute(attributes[i], attributes[i + 1]);
        }
        ServiceConfiguration.configuration(server, objectName, bservice);
        server.invoke(objectName, "start", null, null);
        return objectName;
    }

    private String runJava(String main, String... args) throws Exception {
        // The relative classpath entries resolve against the current directory, and test-classes
        // is included so that this class's own main can run in the child.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/classes" + File.pathSeparator + "target/test-classes" + File.pathSeparator + "target/lib/*", main);
        for (String arg : args) {
            pb.command().add(arg);
        }
        Process process = pb.redirectErrorStream(true).start();
        // Blocks until the child closes its output, normally on exit, and returns stdout and
        // stderr together.
        return new String(process.getInputStream().readAllBytes());
    }

    @BeforeAll
    void startNaming() throws Exception {
        // Every other service binds into this naming service, so it is deployed first, on port
        // 1099.
        deploy("org.jnp.server.Main", "Naming", "Port", "1099");
    }

    @AfterAll
    void stopAll() throws Exception {
        // Stops every Framework MBean, including those whose start failed and the naming service
        // itself, in whatever order queryNames returns them.
        for (Object name : server.queryNames(new ObjectName("Framework:*"), null)) {
            server.invoke((ObjectName) name, "stop", null, null);
        }
    }

    @Test
    void dataSourceIsBoundAndJdbcTestPrintsTheTable() throws Exception {
        // Needs PostgreSQL on localhost:5432 with the hippo database; the connection properties
        // use both spaces and a newline as separators.
        ObjectName datasource = deploy("com.taldatia.hippo.framework.jdbc.JDBCProvider", "Datasource",
                "DataSourceClass", "org.postgresql.ds.PGSimpleDataSource",
                "ConnectionProperties", "ServerName=localhost PortNumber=5432\n DatabaseName=hippo User=hippo Password=hippo",
                "ReconnectProperties", "retries=3",
                "JndiName", "DefaultDS");
        // Both property sets are bound under their attribute name followed by the JNDI name, for
        // example ConnectionPropertiesDefaultDS.
        Properties props = (Properties) new InitialContext().lookup("ConnectionPropertiesDefaultDS");
        assertEquals("hippo", props.getProperty("DatabaseName"));
        assertEquals("3", ((Properties) new InitialContext().lookup("ReconnectPropertiesDefaultDS")).getProperty("retries"));
        // A stop followed by a start must leave the datasource in state 3, the value the started
        // services in these tests report.
        server.invoke(datasource, "stop", null, null);
        server.invoke(datasource, "start", null, null);
        assertEquals(3, server.getAttribute(datasource, "State"));

        // JdbcTest runs in its own JVM, reaches the datasource through naming, and must print the
        // first record of its table.
        String output = runJava("com.taldatia.hippo.framework.jdbc.JdbcTest");
        assertTrue(output.contains("--- Record 1 ------------"), output);
        assertTrue(output.contains("id: 1"), output);
    }

    @Test
    void malformedConnectionPropertiesStopTheStart() throws Exception {
        ObjectName name = new ObjectName("Framework:service=BadDatasource");
        // Deployed by hand so that a start can be attempted after each bad setting.
        server.createMBean("com.taldatia.hippo.framework.jdbc.JDBCProvider", name);
        ServiceConfiguration.configuration(server, name, new BService());
        server.setAttribute(name, new javax.management.Attribute("DataSourceClass", "org.postgresql.ds.PGSimpleDataSource"));
        // "ServerName localhost" has no = between key and value, so the start fails with an
        // IOException as its cause and the state stays 0.
        server.setAttribute(name, new javax.management.Attribute("ConnectionProperties", "ServerName localhost"));
        server.setAttribute(name, new javax.management.Attribute("JndiName", "BadDS"));
        Exception failure = assertThrows(Exception.class, () -> server.invoke(name, "start", null, null));
        assertTrue(failure.getCause() instanceof IOException, String.valueOf(failure.getCause()));
        assertEquals(0, server.getAttribute(name, "State"));
        // A non-numeric PortNumber must also stop the start.
        server.setAttribute(name, new javax.management.Attribute("ConnectionProperties", "ServerName=localhost PortNumber=abc"));
        assertThrows(Exception.class, () -> server.invoke(name, "start", null, null));
        assertEquals(0, server.getAttribute(name, "State"));
    }

    @Test
    void generalServiceExportsItsImplementationAndWritesItsLog() throws Exception {
        // The log is deleted first, so any matching line must come from this run.
        File log = new File("target/log/naming-test-service.log");
        log.delete();
        // The attribute entries are separated by semicolons or spaces, and ${test.address} is
        // expected to be replaced, here by 127.0.0.1.
        ObjectName service = deploy("com.taldatia.hippo.framework.service.GeneralService", "DefaultService",
                "ImplObjectName", DefaultServiceImpl.class.getName(),
                "JNDIName", "hippo.test.DefaultService",
                "Attributes", "color=blue; size=${test.address} shape=round",
                "LogFileName", "naming-test-service.log");
        DefaultServiceImpl impl = (DefaultServiceImpl) LocalServiceContainer.lookupService("");
        assertEquals("blue", impl.getProperty("color"));
        assertEquals("127.0.0.1", impl.getProperty("size"));
        assertEquals("round", impl.getProperty("shape"));
        impl.getLogger().info("written by the test");
        assertTrue(Files.readString(log.toPath()).contains("written by the test"));

        // The dotted JNDIName is looked up as hippo/test/DefaultService from a separate JVM, which
        // must reach the stub and print its RMI port.
        String output = runJava(NamingServicesTest.class.getName(), "hippo/test/DefaultService");
        assertTrue(output.contains("rmiPort=33299"), output);

        server.invoke(service, "stop", null, null);
        server.invoke(service, "start", null, null);
        assertEquals(3, server.getAttribute(service, "State"));
        // The key is built at run time, so nothing else refers to it; after a collection the entry
        // must still be found, and it is then removed.
        LocalServiceContainer.registerService(new StringBuffer("hippo/").append("built").toString(), impl);
        System.gc();
        assertSame(impl, LocalServiceContainer.lookupService("hippo/built"));
        LocalServiceContainer.unregisterService("hippo/built");

        // The open ServerSocket holds a port, so exporting on that RmiPort must fail and leave the
        // service in state 0; try-with-resources frees the port afterwards.
        try (ServerSocket busy = new ServerSocket(0)) {
            ObjectName name = new ObjectName("Framework:service=BusyService");
            server.createMBean("com.taldatia.hippo.framework.service.GeneralService", name);
            server.setAttribute(name, new javax.management.Attribute("ImplObjectName", DefaultServiceImpl.class.getName()));
            server.setAttribute(name, new javax.management.Attribute("RmiPort", String.valueOf(busy.getLocalPort())));
            assertThrows(Exception.class, () -> server.invoke(name, "start", null, null));
            assertEquals(0, server.getAttribute(name, "State"));
        }
    }
}
