/*
 * Acts as the admin MBean. It captures its MBean server at registration, and on start it publishes
 * its own agent URL through the Bootstrap MBean, loads the system configuration and listens for
 * notifications from the local managed agent. Remote agents are kept in a map keyed by server
 * name, each with a connector whose connection notifications also come back here. Every
 * notification is handed to the configuration helper. The configuration helper also answers
 * configuration queries as serialized XML. start must run after registration, because it uses the
 * server captured in preRegister.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.logging.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.w3c.dom.Element;

public class AdminService implements AdminServiceMBean, MBeanRegistration, NotificationListener
{
    MBeanServer server;
    ObjectName bootStrap;
    ObjectName localAgent;
    /**
     * Maps server name to RemoteAgent; a Hashtable rejects null keys and values, so a null
     * serverName throws NullPointerException.
     */
    Hashtable remoteAgents;
    String localAgentUrl;
    final Logger log = Logger.getLogger(AdminService.class);
    ConfigurationHelper configHelper;
    public AdminService() throws Exception
    {
        bootStrap =  new ObjectName("Framework:name=Bootstrap");
        localAgent = new ObjectName("Framework:server=ManagedAgent");
        remoteAgents = new Hashtable();
    }
    /**
     * Stores the server for later calls; with no name supplied, the name is built from
     * OBJECT_NAME.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
    {
        this.server = server;
        return (name==null)?new ObjectName(OBJECT_NAME):name;
    }
    public void postRegister(Boolean registrationDone)
    {
    }
    public void preDeregister() throws Exception
    {
    }
    public void postDeregister()
    {
    }
    /**
     * Local-agent notifications and remote connection events both land here and are passed to
     * configHelper, which is set only by start.
     */
    public void handleNotification(Notification notif, Object handback) {
        configHelper.postNotification(notif);
    }
    public void start()
    {
        try{
            //set the propert to the Bootstrap so you can find this server
            localAgentUrl = (String) server.invoke(bootStrap,"getProperty",new Object[]{"RemoteAgent"}, new String[]{"java.lang.String"});
            // Copies the value read from the "RemoteAgent" property into the "AdminServer"
            // property; a failure here is reported and the later steps still run.
            server.invoke(bootStrap,"setProperty", new Object[]{"AdminServer",localAgentUrl},new String[]{"java.lang.String","java.lang.String"});
        }catch(Exception ex)
        {
            System.out.println("Error when set the property in BootStrap");
            ex.printStackTrace();
        }

        try
        {
            //load the system configuration
            String cfgFile = (String) server.invoke(bootStrap,"getProperty", new Object[]{"config.file"},new String[]{"java.lang.String"});
            // If reading the path or building the helper fails, configHelper stays unset and the
            // error is only logged.
            configHelper = new ConfigurationHelper(cfgFile);
            log.debug("System configuration loaded");
            configHelper.start();
        }catch(Exception ex){
            ex.printStackTrace();
            log.error("Load system configuration error");
        }
        try
        {
            //listen to the server registration event
            server.addNotificationListener(localAgent, this,null,null);
            log.debug("Registered myself to the local managed agent to listen notification.");
        }catch(Exception ex)
        {
            ex.printStackTrace();
            log.error("Build listerner failed");
        }
    }
    /**
     * Returns null when the helper has no element for the domain/server pair; otherwise the
     * element is serialized with an identity transform.
     */
    public String getConfigData(String domainName, String serverName) {
        Element conf = configHelper.getConfig(domainName,serverName);
        if( conf != null)
        {
            try {
                java.io.StringWriter xml = new java.io.StringWriter();
                javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
                        new javax.xml.transform.dom.DOMSource(conf), new javax.xml.transform.stream.StreamResult(xml));
                return xml.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Serialization errors are wrapped so the unchecked exception reaches the caller
                // of this operation.
                throw new RuntimeException(ex);
            }
        }
        return null;
    }
    public void registerAgent(String serverName, String connectorUrl) throws Exception {
       // Removing any old entry first closes its connector, so re-registering a name replaces the
       // agent instead of leaking it.
       unregisterAgent(serverName);
       RemoteAgent agent  = null;
       try{
           agent = new RemoteAgent(connectorUrl,true);
       }catch(Exception ex)
       {
            throw ex;
       }
        // The agent is stored before its connection is probed, so it stays registered even if the
        // probe fails.
        remoteAgents.put(serverName,agent);
        try{
            // Used only as a probe: an exception means the connector is not usable yet, and that
            // outcome is merely logged at debug level.
            agent.connector.getConnectionId();
            log.debug("Connected to the remote agent: " + serverName);
        }catch(Exception ex)
        {
            log.debug("cannot Connect to the remote agent: " + serverName);
        }
        //listen to the connection events of the remote agent
        agent.connector.addConnectionNotificationListener(this,null,null);
    }
    /**
     * Does nothing for unknown names; listener-removal errors are ignored and close errors only
     * printed, so the map entry is always removed.
     */
    public void unregisterAgent(String serverName) {
        if( remoteAgents.containsKey(serverName))
        {
            RemoteAgent agent = (RemoteAgent) remoteAgents.get(serverName);
            try {
                agent.connector.removeConnectionNotificationListener(this);
            }catch(Exception ex){
            }
            try{
                agent.connector.close();
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
            remoteAgents.remove(serverName);
        }
    }
    /**
     * Builds an HTML list with one link per registered agent, in whatever order the Hashtable
     * enumerates its keys.
     */
    public String listServers() {
        StringBuffer sb = new StringBuffer();
        sb.append("<H2>The domain contains following servers:</H2><p><UL>");
        for( Enumeration e = remoteAgents.keys(); e.hasMoreElements();)
        {
            String serverName = (String) e.nextElement();
            RemoteAgent agent = (RemoteAgent)remoteAgents.get(serverName);
            sb.append("<LI><A HREF=\""+agent.httpUrl+"\">"+serverName+"</A>\n");
        }
        //include my local server if possible
        try{
            // Creates a temporary agent just to get the local HTTP URL; if that fails, the local
            // entry is silently left out.
            RemoteAgent lagent = new RemoteAgent(localAgentUrl,false);
            sb.append("<LI><A HREF=\""+lagent.httpUrl+"\"> <b>Local Server</b> </A>\n");
        }catch(Exception ex){}
        sb.append("</UL>");
        return sb.toString();
    }
}
