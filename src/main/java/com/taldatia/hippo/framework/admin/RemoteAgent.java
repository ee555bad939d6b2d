/*
 * Takes a host:port address, builds an HTTP URL on the next port up and, if asked, opens a JMX
 * connection on the port after that.
 */
package com.taldatia.hippo.framework.admin;

import java.net.URL;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

class RemoteAgent {
    String httpUrl;
    JMXConnector connector;

    public RemoteAgent(String mixUrl, boolean connect) throws Exception {

        URL url = new URL("http://" + mixUrl);
        String host = url.getHost();
        int port = url.getPort();

        httpUrl = "http://" + host + ":" + (port + 1) + "/";
        if (connect)
            connector = JMXConnectorFactory.connect(AdminUtil.createServiceURL(host, port + 2));
    }
}
