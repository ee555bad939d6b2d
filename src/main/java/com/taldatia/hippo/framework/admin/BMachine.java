/*
 * Holds a machine's name, host, port, owning BDomain and a lazily created vector of BServer
 * entries, plus an integer key. The key is the object's hash code at construction and is returned
 * boxed by getIdKey.
 */
package com.taldatia.hippo.framework.admin;

import java.io.Serializable;
import java.util.Vector;

/**
   A java object, corresponding to the machine element in the configuration XML.
   */
public class BMachine implements Serializable {
    private String name;
    private String host;
    private String port;
    private BDomain domain = null;
    private Vector servers = null;
    /**
     * Set once in the constructor and overwritten only by copyShallow.
     */
    private int oid;

    public BMachine() {
        oid = this.hashCode();
    }

    public void setName(String aName) {
        name = aName;
    }

    public void setServers(Vector aServers) {
        servers = aServers;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public Integer getIdKey() {
        return new Integer(oid);
    }

    public String getName() {
        return name;
    }

    public Vector getServers() {
        return servers;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public void addServer(BServer server) {
        if (servers == null) {
            servers = new Vector();
        }
        servers.addElement(server);
    }

    public void removeServer(BServer server) {
        if (servers == null) {
            return;
        }
        servers.removeElement(server);
    }

    public BDomain getDomain() {
        return domain;
    }

    public void setDomain(BDomain domain) {
        this.domain = domain;
    }

    /**
     * Copies name, host, port and the key from _machine, but leaves domain and servers as they
     * were.
     */
    public void copyShallow(BMachine _machine) {
        setName(_machine.getName());
        setHost(_machine.getHost());
        setPort(_machine.getPort());
        // After this, both objects return equal getIdKey values.
        oid = _machine.getIdKey().intValue();
    }

    public BServer findServerByName(String serverName) {
        Vector servers = getServers();
        if (servers == null) {
            return null;
        }
        for (int i = 0; i < servers.size(); i++) {
            BServer serverTemp = (BServer) servers.elementAt(i);
            // Matching is exact and case-sensitive, and the first match wins. A null name on
            // either side throws NullPointerException.
            if (serverTemp.getName().compareTo(serverName) == 0) {
                return serverTemp;
            }
        }
        return null;
    }

    public String toString() {
        return getName();
    }
}
