/*
 * Socket subclass that registers each instance with SystemInfo when it is built and removes it
 * after close.
 */
package com.taldatia.hippo.framework.socket;

import com.taldatia.hippo.framework.util.SystemInfo;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

class HippoSocket extends Socket {
    public HippoSocket(String host,int port)throws UnknownHostException,IOException {
        // If connecting throws, registerObject is never reached.
        super(host,port);
        SystemInfo.registerObject(this);
    }
    public HippoSocket() {
        super();
        SystemInfo.registerObject(this);
    }
    public void close() throws IOException {
        super.close();
        SystemInfo.removeObject(this);
    }
}
