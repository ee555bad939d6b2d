/*
 * Declares operations to start a managed agent from a DOM element, stop it and list admins.
 */
package com.taldatia.hippo.framework;

import org.w3c.dom.Element;

public interface ManagedAgentMBean {
    public final static String OBJECT_NAME = "Framework:server=ManagedAgent";
    public void start(Element conf);
    public void stop();
    public String listAdmin();
}
