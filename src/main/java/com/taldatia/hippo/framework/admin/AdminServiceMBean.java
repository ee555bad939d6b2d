/*
 * Declares an interface, under a fully qualified object name, for fetching per-server
 * configuration text and registering agents by connector URL.
 */
package com.taldatia.hippo.framework.admin;

public interface AdminServiceMBean {
    String OBJECT_NAME = "Framework:service=Administrator";
    String getConfigData(String domainName, String serverName);
    void registerAgent(String serverName, String connectorUrl) throws Exception;
    void unregisterAgent(String serverName);
    String listServers();
    void start();
}
