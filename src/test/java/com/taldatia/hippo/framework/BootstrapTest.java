/*
 * Starts two Bootstrap members in one freshly named domain. It checks that a property set on one
 * is answered at once by the other and that a published value arrives within about five seconds.
 * The nanoTime suffix keeps the domain apart from any other run.
 */
package com.taldatia.hippo.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BootstrapTest
{
    @Test
    void membersSeePublishedPropertiesAndAnswerExistQueries() throws Exception
    {
        String domain = "bootstrap-test-" + System.nanoTime();
        Bootstrap admin = new Bootstrap(domain, "admin");
        Bootstrap managed = new Bootstrap(domain, "managed");
        admin.start();
        managed.start();
        try {
            assertFalse(managed.existParter("NoSuchKey"));
            admin.setProperty("AdminServer", "localhost:9010/?Framework:service=JmxRmi");
            assertTrue(managed.existParter("AdminServer"));
            assertEquals("localhost:9010/?Framework:service=JmxRmi", managed.getProperty("AdminServer"));
            assertTrue(managed.existParters());

            admin.publish("greeting", "hello=world");
            // The loop tries up to 50 times at 100 ms each, since the test does not count on
            // publish arriving at once.
            for (int i = 0; i < 50 && managed.getProperty("greeting") == null; i++) {
                Thread.sleep(100);
            }
            assertEquals("hello=world", managed.getProperty("greeting"));
        } finally {
            // This runs in finally so a failed assertion still stops both members, managed first.
            managed.shutdown();
            admin.shutdown();
        }
    }
}
