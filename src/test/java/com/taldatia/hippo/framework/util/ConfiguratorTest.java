/*
 * Checks that Configurator.loadByServerName finds a server element by domain and server name and
 * returns null when either name is absent. It also checks that the method reads a document whose
 * root is a single server element.
 */
package com.taldatia.hippo.framework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ConfiguratorTest
{
    private static final String SYSTEM =
            "<system>"
            + "<domain name='other'><server name='admin' host='h0' port='1'/></domain>"
            + "<domain name='hippo'>"
            + "<server name='managed' host='h1' port='2'/>"
            + "<server name='admin' host='h2' port='3'>"
            + "<service code='c' name='Framework:service=Simple'><attribute name='BeanState'>x</attribute></service>"
            + "</server></domain></system>";

    @Test
    void picksTheServerOfTheDomain(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("system.xml").toFile();
        Files.writeString(file.toPath(), SYSTEM);
        // The name admin exists in both domains; host h2 shows the hippo domain was chosen, and
        // the element keeps its nested attribute.
        Element admin = Configurator.loadByServerName(file.toURI().toURL(), "hippo", "admin");
        assertEquals("h2", admin.getAttribute("host"));
        assertEquals(1, admin.getElementsByTagName("attribute").getLength());
        assertNull(Configurator.loadByServerName(file.toURI().toURL(), "hippo", "nobody"));
        assertNull(Configurator.loadByServerName(file.toURI().toURL(), "nodomain", "admin"));
    }

    @Test
    void readsALoneServerElement() throws Exception
    {
        String lone = "<server name='managed' host='h1' port='2'><service code='c' name='n'/></server>";
        // With the final true, the stream's root is read as the server element itself, together
        // with its nested service.
        Element server = Configurator.loadByServerName(
                new ByteArrayInputStream(lone.getBytes()), "hippo", "managed", true);
        assertEquals("2", server.getAttribute("port"));
        assertEquals(1, server.getElementsByTagName("service").getLength());
    }
}
