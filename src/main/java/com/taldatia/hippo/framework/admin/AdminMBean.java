/*
 * Declares the administrative operations for a domain: adding, modifying and deleting servers,
 * machines and services, binding servers to machines, starting and stopping them, and querying
 * domain and server details. It extends ServiceMBean and inherits its members.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.ServiceMBean;

public interface AdminMBean extends ServiceMBean
{
    /**
     * Begins with a colon and names no domain, unlike AdminServiceMBean's full name; in JMX an
     * empty domain means the MBean server's default domain.
     */
    String OBJECT_NAME = ":service=Admin";
    void addServer(BServer server)throws Exception;
    /**
     * Modify methods take the replacement value first and the current value second.
     */
    void modifyServer(BServer newServer, BServer oldServer)throws Exception;
    void deleteServer(BServer server)throws Exception;
    void addMachine(BMachine machine)throws Exception;
    void modifyMachine(BMachine newMachine, BMachine oldMachine)throws Exception;
    void deleteMachine(BMachine machine)throws Exception;
    void bindServerToMachine(BServer server, BMachine machine)throws Exception;
    void unbindServerFromMachine(BServer server, BMachine machine)throws Exception;
    void addService(BServer server, BService service)throws Exception;
    void deployService(BService service)throws Exception;
    void addService(String serverName,String code,
                    String pwd,
                    String serviceClass)throws Exception;
    void modifyService(BService newService, BService oldService)throws Exception;
    void deleteService(BService service)throws Exception;
    void startService(BService service)throws Exception;
    void startService(String serverName, String serviceName)throws Exception;
    void stopService(BService service)throws Exception;
    
    BService serviceUpdate(BService service, boolean saveConfig)throws Exception;

    void startServer(BServer server)throws Exception;

    void stopServer(BServer server)throws Exception;
    void registServer(BServer server);
    void unRegistServer(BServer server);
    BDomain getDomainInfo();
    BServer getServerInfo(String domainName, String serverName);
    /**
     * Takes an untyped Object like stopAllServer and stopAll, but declares no checked exception.
     */
    void stopAllRemoteServer(Object obj);
    String listServers();

    void stopAllServer(Object obj)throws Exception;
    void stopAll(Object obj)throws Exception;

}
