/*
 * Serializable holder for one server of the domain configuration. It keeps the connection fields
 * as strings, startup settings, a run state from the int constants, links to its domain and
 * machine, and a Vector of services and a map of custom attributes that are each created on first
 * add. AdminUtil.xmlToObject fills these fields from the XML and objectToXml writes them back.
 */
package com.taldatia.hippo.framework.admin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
   A JAVA object, corresponding to the server element in the configuration XML.
   */
public class BServer implements Serializable {
    public static final String STARTUP_TYPE_MANUAL = "manual";
    public static final String STARTUP_TYPE_AUTOMATIC = "automatic";

    private String name = "";
    private String port = "";
    private String address = "";
    /**
     * Kept as text so it round-trips through the XML unchanged; getRetryTimes parses it on each
     * call.
     */
    private String retryTimes = "20";
    private String isRemoteStart = Boolean.FALSE.toString();
    private String startupType = BServer.STARTUP_TYPE_MANUAL;
    private String classpath = null;
    private String arguments = null;
    private String policyFile = null;
    private int sequence = 0; //default 0;
    /**
     * Uses the constants below (0 to 3); a new server starts as STOPPED.
     */
    private int state = STOPPED;
    private BDomain domain = null;
    private BMachine machine = null;
    private Vector services = null;
    private boolean isAdminServer = false;
    private int oid;
    static final String OBJECT_NAME = "Server_Info";
    public static final int STOPPED = 0;
    public static final int STOPPING = 1;
    public static final int STARTING = 2;
    public static final int STARTED = 3;

    //custom defined attributes
    private HashMap attributes = null;

    public BServer() {
        // The identity hash code becomes the id key returned by getIdKey. copyShallow overwrites
        // it, so a copy shares its source's key.
        oid = this.hashCode();
    }

    public void setRetryTimesStr(String _retryTimes) {
        retryTimes = _retryTimes;
    }

    public int getRetryTimes() {
        // Negative counts are clamped to 0: "-3" gives 0, "5" gives 5. A non-numeric string throws
        // NumberFormatException.
        return Math.max(0, Integer.valueOf(retryTimes).intValue());
    }

    public String getRetryTimesStr() {
        return retryTimes;
    }

    public void setName(String aName) {
        name = aName;
    }

    public void setDomain(BDomain aDomain) {
        domain = aDomain;
    }

    public void setMachine(BMachine aMachine) {
        machine = aMachine;
    }

    public void setServices(Vector aServices) {
        services = aServices;
    }

    public void setPort(String aPort) {
        port = aPort;
    }

    public void setAddress(String aAddress) {
        address = aAddress;
    }

    public void setState(int aState) {
        state = aState;
    }

    public void setIsRemoteStart(String isRemoteStart) {
        this.isRemoteStart = isRemoteStart;
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public void setPolicyFile(String policyFile) {
        this.policyFile = policyFile;
    }

    public Integer getIdKey() {
        return new Integer(oid);
    }

    public String getName() {
        return name;
    }

    public BDomain getDomain() {
        return domain;
    }

    public BMachine getMachine() {
        return machine;
    }

    public Vector getServices() {
        return services;
    }

    public String getPort() {
        return port;
    }

    public String getAddress() {
        return address;
    }

    public int getState() {
        return state;
    }

    public String getIsRemoteStart() {
        return isRemoteStart;
    }

    public String getClasspath() {
        return classpath;
    }

    public String getArguments() {
        return arguments;
    }

    public String getPolicyFile() {
        return policyFile;
    }

    public void addService(BService service) {
        if (services == null) {
            services = new Vector();
        }
        services.addElement(service);
    }

    public void removeService(BService service) {
        if (services == null) {
            return;
        }
        services.removeElement(service);
    }

    /**
     * Copies only scalar settings and the id key. Domain, machine, services, attributes,
     * classpath, arguments, policyFile and isAdminServer keep their current values.
     */
    public void copyShallow(BServer _server) {
        setAddress(_server.getAddress());
        setName(_server.getName());
        setPort(_server.getPort());
        setState(_server.getState());
        setStartupType(_server.getStartupType());
        setSequence(_server.getSequence());
        setIsRemoteStart(_server.getIsRemoteStart());
        // Going through getRetryTimes turns a negative source value into "0", and a non-numeric
        // one throws here.
        setRetryTimesStr(String.valueOf(_server.getRetryTimes()));
        oid = _server.getIdKey().intValue();
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /*startup type has two value manual and automatic*/
    public String getStartupType() {
        return startupType;
    }

    public void setStartupType(String startupType) {
        this.startupType = startupType;
    }

    /**
     * Linear search that returns the first service whose name matches exactly, case included, or
     * null when none matches or there are no services. A null serviceName makes compareTo throw
     * NullPointerException.
     */
    public BService findServiceByName(String serviceName) {
        Vector services = getServices();
        if (services == null) {
            return null;
        }
        for (int i = 0; i < services.size(); i++) {
            BService serviceTemp = (BService) services.elementAt(i);
            if (serviceTemp.getName().compareTo(serviceName) == 0) {
                return serviceTemp;
            }
        }
        return null;
    }

    public boolean isAdminServer() {
        return isAdminServer;
    }

    public void setIsAdminServer(boolean isAdminServer) {
        this.isAdminServer = isAdminServer;
    }

    /**
     * Returns the live map, not a copy, and it stays null until setAttribute or setAttributes
     * stores one.
     */
    public HashMap getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap attributes) {
        this.attributes = attributes;
    }

    public Object getAttribute(Object key) {
        if (attributes == null) {
            return null;
        }
        return attributes.get(key);
    }

    public void setAttribute(Object key, Object value) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        attributes.put(key, value);
    }

    public String toString() {
        // Returns the name, which is "" until setName is called.
        return getName();
    }
}
