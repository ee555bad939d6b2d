/*
 * RMI client socket factory that opens plain TCP sockets, and is Serializable because RMI sends
 * client factories along with stubs.
 */
package com.taldatia.hippo.framework.socket;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class HippoClientSocketFactory implements RMIClientSocketFactory, Serializable {
 /**
  * Shared instance returned by getInstance.
  */
 static HippoClientSocketFactory factory = new HippoClientSocketFactory();
    public static HippoClientSocketFactory getInstance(){

        return factory;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new Socket( host, port );
    }
}
