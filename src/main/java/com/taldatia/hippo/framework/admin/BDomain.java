/*
 * Holds a named domain with two lazily created vectors, one of BServer entries and one of BMachine
 * entries. Each vector can be replaced whole by its setter or grown one entry at a time. Lookups
 * scan a vector from the start and return the first entry whose name matches exactly.
 */
package com.taldatia.hippo.framework.admin;

import java.io.Serializable;
import java.util.Vector;

/**
   A java object, corresponding to the domain element in the configuration XML.
   */
public class BDomain implements Serializable {
    private String name;
    /**
     * Stays null until addServer or setServers supplies a vector, so every reader must handle
     * null.
     */
    private Vector servers = null;
    private Vector machines = null;

    public BDomain() {
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    public void setServers(Vector aServers) {
        servers = aServers;
    }

    public Vector getServers() {
        return servers;
    }

    public void setMachines(Vector aMachines) {
        machines = aMachines;
    }

    public Vector getMachines() {
        return machines;
    }

    public void addServer(BServer server) {
        if (servers == null) {
            servers = new Vector();
        }
        servers.addElement(server);
    }

    public void removeServer(BServer server) {
        // Removing from a vector that was never created does nothing and does not create an empty
        // one.
        if (servers == null) {
            return;
        }
        servers.removeElement(server);
    }

    public void addMachine(BMachine machine) {
        if (machines == null) {
            machines = new Vector();
        }
        machines.addElement(machine);
    }

    public void removeMachine(BMachine machine) {
        if (machines == null) {
            return;
        }
        machines.removeElement(machine);
    }

    public BServer findServerByName(String serverName) {
        // This local shadows the field; reading through the getter gives the same vector.
        Vector servers = getServers();
        if (servers == null) {
            return null;
        }
        for (int i = 0; i < servers.size(); i++) {
            BServer serverTemp = (BServer) servers.elementAt(i);
            // compareTo returns 0 only for identical strings, so matching is case-sensitive and
            // the first duplicate wins. A null serverName, or a stored server with a null name,
            // throws NullPointerException.
            if (serverTemp.getName().compareTo(serverName) == 0) {
                return serverTemp;
            }
        }
        return null;
    }

    public BMachine findMachineByName(String machineName) {
        Vector machines = getMachines();
        if (machines == null) {
            return null;
        }
        for (int i = 0; i < machines.size(); i++) {
            BMachine machineTemp = (BMachine) machines.elementAt(i);
            if (machineTemp.getName().compareTo(machineName) == 0) {
                return machineTemp;
            }
        }
        return null;
    }

    /**
     * Returns the name, which is null until setName is called.
     */
    public String toString() {
        return getName();
    }
}
