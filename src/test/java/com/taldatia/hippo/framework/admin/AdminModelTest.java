/*
 * Tests pieces of the admin model in isolation. They cover ServiceConfiguration on a bare Simple
 * MBean, and ConfigurationHelper saving attribute changes to system.xml only from a
 * RemoteChangeNotification whose agent matches. They also cover AdminService returning one
 * server's element as XML, and a BDomain surviving a round trip through AdminUtil's XML
 * conversion.
 */
package com.taldatia.hippo.framework.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldatia.hippo.framework.jmx.RemoteChangeNotification;
import com.taldatia.hippo.framework.util.Configurator;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class AdminModelTest {
    /**
     * One domain, one server and one Simple service whose BeanState is initial. One test compares
     * the file text to this string character for character.
     */
    static final String SYSTEM = "<system><domain name='hippo'>"
            + "<server name='admin' host='localhost' port='9010'>"
            + "<service code='com.taldatia.hippo.framework.admin.Simple' name='Framework:service=Simple'>"
            + "<attribute name='BeanState'>initial</attribute></service>"
            + "</server></domain></system>";

    @Test
    void serviceConfigurationSetsWritableAttributesAndKeepsTheOthers() throws Exception {
        MBeanServer server = MBeanServerFactory.newMBeanServer("m");
        ObjectName name = new ObjectName("m:service=Simple");
        server.registerMBean(new Simple(), name);
        BService bservice = new BService();
        // The spaces around 42 test the trim, and the test expects serviceFactory to be skipped on
        // the MBean while staying in the BService.
        bservice.setAttribute("Test", " 42 ");
        bservice.setAttribute("BeanState", "configured");
        bservice.setAttribute("serviceFactory", "com.example.Factory");
        assertEquals(bservice, ServiceConfiguration.configuration(server, name, bservice));
        assertEquals(42, server.getAttribute(name, "Test"));
        assertEquals("configured", server.getAttribute(name, "BeanState"));
        assertEquals("com.example.Factory", bservice.getAttribute("serviceFactory"));
    }

    @Test
    void configurationHelperSavesAReportedChange(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("system.xml");
        Files.writeString(file, SYSTEM);
        ConfigurationHelper helper = new ConfigurationHelper(file.toString());
        helper.start();
        // Neither a plain AttributeChangeNotification nor a remote one from agent "managed" may
        // change the file at all.
        helper.postNotification(new AttributeChangeNotification("x", 1, 0, "m", "BeanState", "String", "a", "b"));
        RemoteChangeNotification elsewhere = new RemoteChangeNotification("Framework:service=Simple", "BeanState", "initial", "lost");
        elsewhere.setAgent("managed");
        helper.postNotification(elsewhere);
        assertEquals(SYSTEM, Files.readString(file));

        // A change from agent "admin" replaces BeanState. A new attribute with a null old value is
        // added as a second attribute element, with Integer 5 saved as the text "5".
        RemoteChangeNotification change = new RemoteChangeNotification("Framework:service=Simple", "BeanState", "initial", "changed");
        change.setAgent("admin");
        helper.postNotification(change);
        RemoteChangeNotification added = new RemoteChangeNotification("Framework:service=Simple", "Test", null, Integer.valueOf(5));
        added.setAgent("admin");
        helper.postNotification(added);

        // A second helper reads the file back, showing that the changes reached disk and not only
        // memory.
        ConfigurationHelper reloaded = new ConfigurationHelper(file.toString());
        reloaded.start();
        Element admin = reloaded.getConfig("hippo", "admin");
        assertEquals("changed", admin.getElementsByTagName("attribute").item(0).getTextContent());
        assertEquals("5", admin.getElementsByTagName("attribute").item(1).getTextContent());
        assertNull(reloaded.getConfig("hippo", "nobody"));
    }

    @Test
    void configDataIsTheServerElementAsXml(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("system.xml");
        Files.writeString(file, SYSTEM);
        AdminService service = new AdminService();
        // The helper is set directly on the field and started by hand, without going through the
        // service's own lifecycle.
        service.configHelper = new ConfigurationHelper(file.toString());
        service.configHelper.start();
        String xml = service.getConfigData("hippo", "admin");
        // The returned string is parsed again by server name to prove it holds the whole server
        // element with its services.
        Element server = Configurator.loadByServerName(new ByteArrayInputStream(xml.getBytes()), "hippo", "admin", true);
        assertEquals("admin", server.getAttribute("name"));
        assertEquals("9010", server.getAttribute("port"));
        assertEquals("initial", server.getElementsByTagName("attribute").item(0).getTextContent());
        assertNull(service.getConfigData("hippo", "nobody"));
    }

    @Test
    void domainSurvivesObjectToXmlAndBack() throws Exception {
        // The input covers a ${...} address, a machineRef, a service with no attributes, and an
        // attribute with empty text.
        String xml = "<domain name='d1'>"
                + "<server name='s1' address='${test.address}' port='8081' sequence='2' machineRef='m1'>"
                + "<service code='c.Bare' name='Bare' sequence='1'/>"
                + "<service code='c.Full' name='Full' sequence='2'><attribute name='UserInfo'>Admin=pw</attribute><attribute name='Empty'></attribute></service>"
                + "</server><machine name='m1' host='h' port='1'/></domain>";
        BDomain domain = AdminUtil.xmlToObject(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes())));
        BDomain again = AdminUtil.xmlToObject(AdminUtil.objectToXml(domain));
        BServer s1 = again.findServerByName("s1");
        assertEquals("127.0.0.1", s1.getAddress());
        assertEquals("m1", s1.getMachine().getName());
        assertEquals(2, s1.getSequence());
        assertFalse(s1.findServiceByName("Bare").getAttributes().hasNext());
        assertEquals("Admin=pw", s1.findServiceByName("Full").getAttribute("UserInfo"));
        assertEquals("", s1.findServiceByName("Full").getAttribute("Empty"));
        assertEquals(2, s1.findServiceByName("Full").getSequence());
        // Identity is checked, not equality: the machine must point at the very BServer object
        // held by the domain.
        assertTrue(again.findMachineByName("m1").findServerByName("s1") == s1);
    }
}
