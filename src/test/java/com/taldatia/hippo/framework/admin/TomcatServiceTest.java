package com.taldatia.hippo.framework.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TomcatServiceTest {
    /**
     * Any failure to connect or read, such as a refused connection, is reported as -1 so that
     * polling can go on.
     */
    private int status() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080/").openConnection();
            return connection.getResponseCode();
        } catch (Exception refused) {
            return -1;
        }
    }

    private int awaitStatus(boolean up) throws Exception {
        // Polls every 100 ms, at most 300 times, until the up-or-down condition holds, then
        // returns a fresh status for the caller to assert.
        for (int i = 0; i < 300 && (status() == 200) != up; i++) {
            Thread.sleep(100);
        }
        return status();
    }

    @Test
    void tomcatStartsAndStopsFromItsHome() throws Exception {
        // Tomcat points the JVM's JNDI properties at its own naming: keep the tests' naming
        Properties saved = (Properties) System.getProperties().clone();
        try {
            TomcatService tomcat = new TomcatService();
            tomcat.setWebServerHome(new File("target/apache-tomcat-9.0.98").getAbsolutePath());
            tomcat.start();
            assertEquals(200, awaitStatus(true));
            tomcat.stop();
            assertTrue(awaitStatus(false) != 200);
        } finally {
            // Sits in finally so the saved properties come back even when an assertion fails.
            System.setProperties(saved);
        }
    }
}
