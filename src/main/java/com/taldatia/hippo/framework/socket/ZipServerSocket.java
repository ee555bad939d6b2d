/*
 * Server socket whose accept yields ZipSocket instances instead of plain sockets.
 */
package com.taldatia.hippo.framework.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ZipServerSocket extends ServerSocket {

    public ZipServerSocket(int port) throws IOException {
        super(port);
    }

    public Socket accept() throws IOException {
        Socket s = new ZipSocket();
        // implAccept fills the unconnected ZipSocket with the incoming connection.
        implAccept(s);
        return s;
    }
}
