package com.taldatia.hippo.framework.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class AdminUtilTest {
    @Test
    void userInfoStringsParseAndPrintBack() {
        Properties users = AdminUtil.parseString("Admin=hippo; u1 = p1,\n\tu3=x");
        assertEquals("hippo", users.getProperty("Admin"));
        assertEquals("p1", users.getProperty("u1"));
        assertEquals("x", users.getProperty("u3"));
        assertEquals(users, AdminUtil.parseString(AdminUtil.propertysToString(users)));
        assertEquals(1, AdminUtil.parseString("a=1;b;c=3").size());
        assertNull(AdminUtil.parseString(""));
    }

    @Test
    void serversSortBySequence() {
        Vector servers = new Vector();
        for (int sequence : new int[]{9, 1, 5}) {
            BServer server = new BServer();
            server.setSequence(sequence);
            servers.add(server);
        }
        Vector sorted = AdminUtil.sort(servers, "getSequence");
        assertEquals(1, ((BServer) sorted.get(0)).getSequence());
        assertEquals(9, ((BServer) sorted.get(2)).getSequence());
    }

    @Test
    void propertyReferencesResolveFromSystemProperties() {
        assertEquals("127.0.0.1", AdminUtil.findPropertyValue("${test.address}"));
        assertEquals("${unknown.key}", AdminUtil.findPropertyValue("${unknown.key}"));
        assertEquals("localhost", AdminUtil.findPropertyValue("localhost"));
    }
}
