/*
 * Runs one server's management agent inside the MBean server built by Loader. preRegister keeps
 * that server and subscribes to the server delegate, so handleNotification records each later
 * MBean registration in startedBeans and drops each unregistration. start then opens the remote
 * endpoints around the configured port, publishes this agent's address to the Bootstrap as
 * RemoteAgent, and registers with the admin found through the Bootstrap's AdminServer property.
 * Last, it creates, configures and starts every service element of the configuration. The endpoint
 * step must come first because it sets agentUrl, which registerToAdmin compares and sends.
 */
package com.taldatia.hippo.framework;

import com.taldatia.hippo.framework.jmx.FireWallServer;
import com.taldatia.hippo.framework.jmx.RemoteChangeNotification;
import com.taldatia.hippo.framework.logging.Logger;
import com.sun.jdmk.comm.CommunicatorServer;
import com.sun.jdmk.comm.ConnectorAddress;
import com.sun.jdmk.comm.HtmlAdaptorServer;
import com.sun.jdmk.comm.RmiConnectorAddress;
import com.sun.jdmk.comm.RmiConnectorClient;
import com.sun.jdmk.comm.RmiConnectorServer;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.net.InetAddress;
import java.net.URL;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ManagedAgent extends NotificationBroadcasterSupport implements
        NotificationListener, MBeanRegistration, ManagedAgentMBean
{
    private MBeanServer server;
    private Logger log;
    /**
     * Maps ObjectName to ObjectInstance for MBeans registered after this agent's listener was
     * added; startServices consults it to refuse a second creation under the same name.
     */
    private Hashtable startedBeans;
    /**
     * Stays null if the name cannot be built, because the constructor ignores that failure.
     */
    ObjectName bootStrap;
    /**
     * The host:port/?service address of this agent's RMI connector, set by createRemoteAgent; it
     * is null until then.
     */
    String agentUrl;
    String agentName;
    /**
     * Browser address of the admin's HTML adaptor, set only when registering with a remote admin.
     */
    String adminHttpUrl;
    RmiConnectorServer rmiConnector = null;
    String rmiServiceName = "Framework:service=JmxRmi";
    HtmlAdaptorServer httpAdaptor = null;

    public ManagedAgent()
    {
        log = Logger.getLogger(ManagedAgent.class);
        startedBeans = new Hashtable();
        try {
            bootStrap = new ObjectName(BootstrapMBean.OBJECT_NAME);
        } catch (Exception ex) {

        }
        agentUrl = null;
    }

    /**
     * Builds an HTML fragment: a link to the admin when one is remote, otherwise a note that this
     * agent is the admin. The note also shows when no admin was found or registration has not run.
     */
    public String listAdmin()
    {
        StringBuffer sb = new StringBuffer();
        if (adminHttpUrl != null) {
            sb.append("<H2>The admin server locate at: </H2>");
            sb.append("<A HREF=\"" + adminHttpUrl + "\"> Admin Server </A>\n");
        } else {
            sb.append("<font size=\"+1\"><B>I am alreay Admin Server.</B></font>");
        }
        return sb.toString();
    }

    public void start(Element conf)
    {
        agentName = conf.getAttribute("name");
        String hostName = conf.getAttribute("host");
        // The configuration element carries name, host and port; a port that is not an int throws
        // NumberFormatException out of start.
        int rmiPort = Integer.parseInt(conf.getAttribute("port"));
        System.out.println("Server: " + agentName
                + ", host: " + hostName + ", port: " + rmiPort);
        // The RMI connector MBean is named per host, for example
        // Framework:service=JmxRmi,server=h1.
        String objName = rmiServiceName + ",server=" + hostName;
        createRemoteAgent(rmiPort, objName);
        try {
            // A failed registration is only printed, and services still start.
            registerToAdmin();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        startServices(conf);
    }

    protected void startServices(Element conf)
    {
        // getElementsByTagName searches all descendants, so nested service elements are started
        // too, in document order.
        NodeList nl = conf.getElementsByTagName("service");
        for (int i = 0; i < nl.getLength(); i++) {
            Element node = (Element) nl.item(i);
            String code = node.getAttribute("code");
            if (code == null) {
                System.err.println("No code for service: "
                        + node.getNodeName());
                continue;
            }
            ObjectName objectName = null;
            try {
                objectName = new ObjectName(node.getAttribute("name"));
            } catch (Exception ex) {
                System.err.println("Malform object name for service: "
                        + node.getNodeName());
                continue;
            }
            if (objectName != null) {
                // Failures are handled per service: each is printed and the loop goes on, so one
                // bad service does not block the rest.
                try {
                    if (startedBeans.containsKey(objectName)) {
                        log.error("Bean " + objectName + " could not be register twice.");
                    } else {
                        server.createMBean(code, objectName);
                        System.out.println("Service created: "
                                + objectName);
                        // Attributes are applied before start, so the service starts with its
                        // configured values.
                        configureBean(objectName, node);
                        server.invoke(objectName, "start", new Object[]{},
                                new String[]{});
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.err.println("Create service error: " + objectName);
                }
            }
        }
    }

    public void stop()
    {
        // Only prints; no MBean is stopped here.
        System.out.println("Stop all mbeans");
    }

    protected void registerToAdmin() throws Exception
    {
        // The admin address comes from Bootstrap, filled by a reply from the group; null means no
        // admin answered, and nothing is registered.
        String adminAgentUrl = (String) server.invoke(bootStrap, "getProperty",
                new Object[]{"AdminServer"},
                new String[]{"java.lang.String"});
        log.debug("Get the admin's remote agent url: "
                + adminAgentUrl);
        if (adminAgentUrl != null) {
            ObjectName adminObject = new ObjectName("Framework:service=Administrator");
            // Equal addresses mean this agent is the admin itself, so registration goes through
            // the local MBean server instead of RMI.
            if (!adminAgentUrl.equals(agentUrl)) { // remote invoke
                URL url = new URL("http://" + adminAgentUrl);
                String host = url.getHost();
                int port = url.getPort();
                adminHttpUrl = "http://" + host + ":" + (port + 1) + "/";
                String sname = url.getQuery();
                ConnectorAddress addr = new RmiConnectorAddress(host, port, sname);
                RmiConnectorClient rclient = new RmiConnectorClient();
                rclient.connect(addr);
                try {
                    rclient.invoke(adminObject, "registerAgent",
                            new Object[]{agentName, agentUrl},
                            new String[]{"java.lang.String", "java.lang.String"});
                } finally {
                    // Disconnects even when the remote registerAgent call throws.
                    rclient.disconnect();
                }
                log.debug("Registered to remote admin service: " + agentUrl);
            } else {
                server.invoke(adminObject, "registerAgent",
                        new Object[]{agentName, agentUrl},
                        new String[]{"java.lang.String", "java.lang.String"});
                log.debug("Registered to local admin service: " + agentUrl);
            }
        }
    }

    protected void createRemoteAgent(int rmiPort, String objName)
    {
        try {
            // A failure to construct or register the connector ends the process with status 1.
            rmiConnector = new RmiConnectorServer(rmiPort, rmiServiceName);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        try {
            this.server.registerMBean(rmiConnector,
                    new ObjectName(objName));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        rmiConnector.start();
        // Wait while the connector is still starting, then require it online
        while (rmiConnector.getState() == CommunicatorServer.STARTING) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        // Any state other than ONLINE once start-up ends is fatal: the process pauses ten seconds
        // and then exits with status 1.
        if (rmiConnector.getState() != CommunicatorServer.ONLINE) {
            System.out.println("Cannot start the RMI connector server");
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex1) {
            }
            System.exit(1);
        }
        // Publish the agent url through the Bootstrap
        try {
            String host = InetAddress.getLocalHost().getHostName();
            // For host h1 and port 9000 this gives "h1:9000/?Framework:service=JmxRmi", the form
            // that Loader and registerToAdmin parse back through a URL.
            agentUrl = host + ":" + rmiPort + "/?"
                    + rmiServiceName;
            this.server.invoke(bootStrap, "setProperty",
                    new Object[]{"RemoteAgent", agentUrl},
                    new String[]{"java.lang.String", "java.lang.String"});
        } catch (Exception ex) {
            System.out.println("Error when set the property in BootStrap");
            ex.printStackTrace();
        }
        System.out.println("RMI Connector Server started");
        try {
            // A second, standard JMX remote connector listens on the port plus two, and its
            // failure is only printed. With port 9000 the layout is RMI on 9000, HTML on 9001 and
            // JMX remote on 9002.
            javax.management.remote.JMXConnectorServerFactory.newJMXConnectorServer(
                    com.taldatia.hippo.framework.admin.AdminUtil.createServiceURL(
                            InetAddress.getLocalHost().getHostName(), rmiPort + 2), null, this.server).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        httpAdaptor = new HtmlAdaptorServer(rmiPort + 1);
        try {
            // If the HTML adaptor cannot be registered, the method returns before the firewall is
            // created, and the adaptor is never started.
            this.server.registerMBean(httpAdaptor, new ObjectName("Adaptor:name=html"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        FireWallServer firewall = new FireWallServer(this.server,this);    //create the firewall
        System.out.println("Firewall created "+ firewall);
        //make the connector talk to the firewall
        synchronized (httpAdaptor){
            if(httpAdaptor.getMBeanServer() != this.server) {
                System.err.println("After registering connector MBean, " +
                        "rmi.getMBeanServer() != our MBeanServer");
                System.exit(1);
            }
            System.out.println("Set Firewall to adaptor "+ httpAdaptor);
            httpAdaptor.setMBeanServer(firewall);
        }
        System.out.println("HTML adaptor created");
        // Started only after the swap, so the adaptor dispatches no request before the firewall is
        // in place.
        httpAdaptor.start(); //start http adaptor,start dispatching request
    }

    public void handleRegister(MBeanServerNotification notif)
    {
        try {
            ObjectName objName = notif.getMBeanName();
            // If the MBean is already gone, the lookup throws and the name is not tracked.
            ObjectInstance oi = server.getObjectInstance(objName);
            startedBeans.put(objName, oi);
            log.info("Register a MBean: " + objName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleUnregister(MBeanServerNotification notif)
    {
        ObjectName objName = notif.getMBeanName();
        startedBeans.remove(objName);
        log.info("Remove a MBean: " + objName);
    }

    /**
     * Only delegate registration and unregistration notifications are acted on; the "local"
     * handback is not used.
     */
    public void handleNotification(Notification notif, Object handback)
    {
        String notifType = notif.getType();
        try {
            if (notif instanceof MBeanServerNotification) {
                if (notifType.
                        equals(MBeanServerNotification.REGISTRATION_NOTIFICATION)) {
                    handleRegister((MBeanServerNotification) notif);
                }
                if (notifType.
                        equals(MBeanServerNotification.UNREGISTRATION_NOTIFICATION)) {
                    handleUnregister((MBeanServerNotification) notif);
                }
            }
        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    public void postDeregister()
    {
    }

    public void postRegister(Boolean registrationDone)
    {
    }

    public void preDeregister() throws Exception
    {
    }

    public ObjectName preRegister(MBeanServer mserver, ObjectName name) throws
            Exception
    {
        server = mserver;
        try {
            // A missing delegate or a bad name is ignored, in which case startedBeans stays empty.
            server.addNotificationListener(new ObjectName("JMImplementation:type=MBeanServerDelegate"),
                    this, null, "local");
        } catch (InstanceNotFoundException infe) {
        } catch (MalformedObjectNameException mone) {
        }
        return (name == null ? new ObjectName(OBJECT_NAME) : name);
    }
    //add one attribute change notification type
    private final static String[] remote_notif_type = {"remote"};
    /**
     * Advertises the single "remote" type carried by RemoteChangeNotification.
     */
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        MBeanNotificationInfo[] ntfInfoArray = new MBeanNotificationInfo[1];   //send notificaiton type      
        ntfInfoArray[0] = new MBeanNotificationInfo(remote_notif_type,"com.taldatia.hippo.framework.jmx.RemoteChangeNotification",
                "Sent by ManagedAgent");
        return ntfInfoArray;
    }
    /**
     * Notifications of any other class are dropped without a message; forwarded ones get this
     * agent's name before listeners see them.
     */
    public void sendNotification(Notification ntf){
        if( ntf instanceof RemoteChangeNotification ){
            RemoteChangeNotification rntf = (RemoteChangeNotification)ntf;
            rntf.setAgent(agentName);
            log.debug("Send attribute changed notification: "+ rntf);
            super.sendNotification(rntf);
        }
        
    }
    private void configureBean(ObjectName objectName, Element conf) throws
            Exception
    {
        MBeanInfo info;
        try {
            // The catch only rethrows, so a missing MBean ends configuration and reaches
            // startServices.
            info = server.getMBeanInfo(objectName);
        } catch (InstanceNotFoundException e) {
            throw e;
        }
        MBeanAttributeInfo attributes[] = info.getAttributes();
        // Maps each declared attribute name to its type name so that configuration text can be
        // converted.
        Hashtable nameTypes = new Hashtable();
        for (int i = 0; i < attributes.length; i++) {
            nameTypes.put(attributes[i].getName(), attributes[i].getType());
        }
        NodeList attrs = conf.getElementsByTagName("attribute");
        for (int j = 0; j < attrs.getLength(); j++) {
            Element attr = (Element) attrs.item(j);
            String attrName = attr.getAttribute("name");
            // Empty elements are skipped; otherwise the first child must be a Text node, and its
            // trimmed data is the value.
            if (attr.hasChildNodes()) {
                Node n = attr.getFirstChild();
                String valText = ((Text) n).getData().trim();
                String typeName = (String) nameTypes.get(attrName);
                // Names the MBean does not declare are skipped.
                if (typeName == null) {
                    continue;
                }
                Class typeClass = null;
                // Class.forName cannot load primitive type names, so the listed primitives map to
                // their class literals; any other name, such as java.lang.String, is loaded by
                // name.
                if ("boolean".equals(typeName)) {
                    typeClass = boolean.class;
                } else if ("double".equals(typeName)) {
                    typeClass = double.class;
                } else if ("float".equals(typeName)) {
                    typeClass = float.class;
                } else if ("long".equals(typeName)) {
                    typeClass = long.class;
                } else if ("int".equals(typeName)) {
                    typeClass = int.class;
                } else {
                    typeClass = Class.forName(typeName);
                }
                // The editor parses the text into the attribute's type; for type int, " 8080 "
                // trims to "8080" and becomes Integer 8080 before setAttribute.
                PropertyEditor editor = PropertyEditorManager.findEditor(typeClass);
                editor.setAsText(valText);
                Object value = editor.getValue();
                log.debug(attrName + " set to " + value + " in " + objectName);
                server.setAttribute(objectName, new Attribute(attrName, value));
            }
        }
    }
}
