package com.taldatia.hippo.framework;

import java.net.ServerSocket;

/** Finds loopback ports for the servers a test starts. */
public class TestPorts
{
    /** A port p such that p, p + 1 and p + 2 are all free. */
    public static int freeBase() throws Exception
    {
        for (int tries = 0; tries < 200; tries++) {
            // A random base from 20000 to 49999, so repeated calls seldom collide; 200 tries
            // before giving up.
            int base = 20000 + (int) (Math.random() * 30000);
            // All three sockets close when the try block ends, so another process may take a port
            // before the caller binds it.
            try (ServerSocket a = new ServerSocket(base);
                 ServerSocket b = new ServerSocket(base + 1);
                 ServerSocket c = new ServerSocket(base + 2)) {
                return base;
            } catch (Exception busy) {
                // try another
            }
        }
        throw new IllegalStateException("no free ports");
    }
}
