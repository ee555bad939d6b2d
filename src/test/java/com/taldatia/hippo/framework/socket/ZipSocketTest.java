/*
 * Checks the compressing socket pair: text crosses ZipServerSocket and ZipSocket unchanged in both
 * directions, and flush and close pass through to the stream and socket beneath. It also checks
 * that HippoSocketEnv reads its settings from a socket.properties file found through the context
 * class loader.
 */
package com.taldatia.hippo.framework.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipSocketTest
{
    @Test
    void textCrossesAZipSocketPairUnchanged() throws Exception
    {
        // The text mixes non-ASCII, markup and quote characters, all of which must arrive
        // unchanged.
        String text = "Hello, World! 42 <tags> & \u00e9t\u00e9 \"quoted\" (done)";
        // Port 0 lets the system pick a free port, which getLocalPort then reads back.
        try (ZipServerSocket serverSocket = new ZipServerSocket(0);
             ZipSocket client = new ZipSocket()) {
            client.connect(new InetSocketAddress("localhost", serverSocket.getLocalPort()));
            try (Socket accepted = serverSocket.accept()) {
                Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
                out.write(text + "\n");
                // flush makes the compressed bytes leave the client before the server blocks in
                // readLine.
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
    void flushAndCloseReachTheUnderlyingStreamAndSocket() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CompressionOutputStream out = new CompressionOutputStream(new BufferedOutputStream(bytes));
        out.write('a');
        out.flush();
        // After flush the single written byte shows up as four bytes in the array, which proves
        // the flush went through the BufferedOutputStream.
        assertEquals(4, bytes.size());

        try (ZipServerSocket serverSocket = new ZipServerSocket(0)) {
            ZipSocket client = new ZipSocket();
            client.connect(new InetSocketAddress("localhost", serverSocket.getLocalPort()));
            Socket accepted = serverSocket.accept();
            // Linger on with a zero timeout makes close reset the connection, so the client's read
            // fails with IOException rather than seeing end of stream.
            accepted.setSoLinger(true, 0);
            accepted.close();
            assertThrows(IOException.class, () -> client.getInputStream().read());
            client.getOutputStream().write('a');
            // The byte written after the reset cannot be sent when close flushes, so close throws,
            // yet the socket must still count as closed.
            assertThrows(IOException.class, client::close);
            assertTrue(client.isClosed());
        }
    }

    @Test
    void socketEnvironmentIsReadFromSocketProperties(@TempDir Path dir) throws Exception
    {
        HippoSocketEnv env = HippoSocketEnv.getInstance();
        // These values come through the normal classpath.
        assertTrue(env.isShouldSetMtuSize());
        assertEquals(1200, env.getMtuSize());
        assertTrue(env.isZippedTransfer());

        // The folder name contains a space, so its URL holds an escaped character that the lookup
        // must handle.
        Path folder = Files.createDirectories(dir.resolve("socket conf"));
        Files.writeString(folder.resolve("socket.properties"), "MTUSIZE=1300\n");
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // With a null parent, this loader sees only this folder. A fresh HippoSocketEnv is built
        // while it is the context loader and must read 1300; finally restores the old loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{folder.toUri().toURL()}, null)) {
            thread.setContextClassLoader(loader);
            assertEquals(1300, new HippoSocketEnv().getMtuSize());
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}
