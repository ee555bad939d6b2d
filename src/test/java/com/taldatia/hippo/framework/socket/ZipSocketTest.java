package com.taldatia.hippo.framework.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class ZipSocketTest
{
    @Test
    void textCrossesAZipSocketPairUnchanged() throws Exception
    {
        String text = "Hello, World! 42 <tags> & \u00e9t\u00e9 \"quoted\" (done)";
        try (ZipServerSocket serverSocket = new ZipServerSocket(0);
             ZipSocket client = new ZipSocket()) {
            client.connect(new InetSocketAddress("localhost", serverSocket.getLocalPort()));
            try (Socket accepted = serverSocket.accept()) {
                Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
                out.write(text + "\n");
                out.flush();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(accepted.getInputStream(), "UTF-8"));
                assertEquals(text, in.readLine());

                Writer back = new OutputStreamWriter(accepted.getOutputStream(), "UTF-8");
                back.write("reply\n");
                back.flush();
                assertEquals("reply", new BufferedReader(
                        new InputStreamReader(client.getInputStream(), "UTF-8")).readLine());
            }
        }
    }

    @Test
    void socketEnvironmentIsReadFromSocketProperties()
    {
        HippoSocketEnv env = HippoSocketEnv.getInstance();
        assertTrue(env.isShouldSetMtuSize());
        assertEquals(1200, env.getMtuSize());
        assertTrue(env.isZippedTransfer());
    }
}
