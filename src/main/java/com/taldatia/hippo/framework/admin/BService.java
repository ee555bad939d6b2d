/*
 * Holds one service entry of a server's configuration: its name, its implementing class in code,
 * an optional url, a sequence, its runtime state and named attributes. The back reference to its
 * BServer lets Admin find the owning server by name.
 */
package com.taldatia.hippo.framework.admin;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
   A JAVA object, corresponding to the service element in the configuration XML.
   */
public class BService implements Serializable {
    /**
     * Name and code start as empty strings, so they are non-null until a setter is given null.
     */
    private String name = "";
    private String code = "";
    private String url = null;
    private int sequence = 0; //default 0;
    /**
     * A service state code, which Admin.serviceUpdate copies from the running service.
     */
    private int state = 0;
    private BServer server = null;
    private ConstructorInfo constructorInfo = null;

    //the attribute elements of the service, in their order
    private LinkedHashMap attributes = new LinkedHashMap();

    public BService() {
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    public void setCode(String aCode) {
        code = aCode;
    }

    public String getCode() {
        return code;
    }

    public void setUrl(String aUrl) {
        url = aUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setState(int aState) {
        state = aState;
    }

    public int getState() {
        return state;
    }

    public void setServer(BServer aServer) {
        server = aServer;
    }

    public BServer getServer() {
        return server;
    }

    public ConstructorInfo getConstructorInfo() {
        return constructorInfo;
    }

    /**
       the names of the attributes
       */
    public Iterator getAttributes() {
        // Names come back in the order they were first set; setting an existing name again keeps
        // its place.
        return attributes.keySet().iterator();
    }

    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    /**
     * A later value for the same key replaces the earlier one.
     */
    public void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    public String toString() {
        return getName();
    }
}
