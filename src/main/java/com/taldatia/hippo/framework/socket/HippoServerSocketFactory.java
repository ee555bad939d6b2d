/*
 * RMI server socket factory that binds a plain ServerSocket on the requested port, with
 * getInstance handing out one shared instance.
 */
package com.taldatia.hippo.framework.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class HippoServerSocketFactory implements RMIServerSocketFactory {
    private static HippoServerSocketFactory instance = new HippoServerSocketFactory();
    public static HippoServerSocketFactory getInstance() {
        return instance;
    }

    /**
     * Port 0 lets the system pick a free port.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
         return(new ServerSocket(port)) ;
    }
}
