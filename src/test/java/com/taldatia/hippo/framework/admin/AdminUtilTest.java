/*
 * Unit checks on AdminUtil helpers. They cover parsing user=password strings and printing them
 * back, sorting a Vector by a named getter, and finding the on-disk class folder of a loaded
 * class. They also cover creating a file together with its folders and resolving ${...} references
 * from system properties.
 */
package com.taldatia.hippo.framework.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminUtilTest {
    @Test
    void userInfoStringsParseAndPrintBack() {
        // Semicolons, commas, newlines, tabs and spaces around the equals sign are all accepted as
        // shown.
        Properties users = AdminUtil.parseString("Admin=hippo; u1 = p1,\n\tu3=x");
        assertEquals("hippo", users.getProperty("Admin"));
        assertEquals("p1", users.getProperty("u1"));
        assertEquals("x", users.getProperty("u3"));
        assertEquals(users, AdminUtil.parseString(AdminUtil.propertysToString(users)));
        // The test expects a single entry from this input, an empty string for a key with nothing
        // after its equals sign, and null rather than an empty Properties for empty input.
        assertEquals(1, AdminUtil.parseString("a=1;b;c=3").size());
        assertEquals("", AdminUtil.parseString("u2=;u3=x").getProperty("u2"));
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
        // The getter is passed by name, and the result must be ascending: 1, 5, 9.
        Vector sorted = AdminUtil.sort(servers, "getSequence");
        assertEquals(1, ((BServer) sorted.get(0)).getSequence());
        assertEquals(9, ((BServer) sorted.get(2)).getSequence());
    }

    @Test
    void classFolderWithASpaceIsFoundOnDisk(@TempDir Path dir) throws Exception {
        // The space in the folder name checks that the URL path is decoded. The null parent loader
        // forces the class to come from the copy, which needs target/classes built first.
        Path folder = dir.resolve("hippo home/classes");
        Path copy = folder.resolve("com/taldatia/hippo/framework/admin/BMachine.class");
        Files.createDirectories(copy.getParent());
        Files.copy(Path.of("target/classes/com/taldatia/hippo/framework/admin/BMachine.class"), copy);
        try (URLClassLoader loader = new URLClassLoader(new URL[]{folder.toUri().toURL()}, null)) {
            String path = AdminUtil.getPathOfClass(loader.loadClass(BMachine.class.getName()));
            assertTrue(new File(path).isDirectory(), path);
        }
    }

    @Test
    void fileIsCreatedWithItsFolderOrNotReturned(@TempDir Path dir) throws Exception {
        // Missing folders on the path are created. When a path component is an ordinary file, the
        // result is null.
        assertTrue(AdminUtil.getFileByName(dir + "/log/s1/system_err.log").isFile());
        Files.createFile(dir.resolve("plain"));
        assertNull(AdminUtil.getFileByName(dir + "/plain/system_err.log"));
    }

    @Test
    void propertyReferencesResolveFromSystemProperties() {
        // The test expects test.address to be set to 127.0.0.1. An unknown key is returned
        // unchanged, braces included, and a plain value passes through as it is.
        assertEquals("127.0.0.1", AdminUtil.findPropertyValue("${test.address}"));
        assertEquals("${unknown.key}", AdminUtil.findPropertyValue("${unknown.key}"));
        assertEquals("localhost", AdminUtil.findPropertyValue("localhost"));
    }
}
