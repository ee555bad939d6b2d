/*
 * Keeps one domain's configuration as a BDomain tree, read from the XML file in startService. Each
 * add, modify, delete or bind call edits that tree and then rewrites the whole file with
 * saveConfig. Callers pass their own copies of servers, machines and services, and the find
 * helpers map these by name to the stored objects, throwing ConfigurationException when a name is
 * absent. Server and service control goes through a ServiceControllerProxy, which is local for the
 * admin's own server and uses a JMX connection for any other, and is closed after each call.
 * startServer polls the stored state until a registServer call for that name marks it STARTED, so
 * the two must run on different threads.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.ServiceMBeanSupport;
import com.taldatia.hippo.framework.util.Context;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.remote.JMXConnectorFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The admin MBean of a domain: keeps the domain's configuration (admin.xml),
 * saves every change to it, and starts and stops the domain's servers and
 * their services through their ServiceControllers.
 */
public class Admin extends ServiceMBeanSupport implements AdminMBean {
    /**
     * Key under which init looks in the Context for a replacement configuration file path.
     */
    public static final String CONFIGURATION_FILE = "CONFIGURATION_FILE";
    /**
     * Indexed by a server's state value in listServers, in the same order as the ServiceMBean
     * codes, STOPPED 0 to STARTED 3.
     */
    private static final String[] STATE_NAMES = {"STOPPED", "STOPPING", "STARTING", "STARTED"};

    /**
     * Name of the server this admin runs in; startService flags it as the admin server, and
     * stopAll stops it last.
     */
    private String serverName;
    /**
     * Relative by default, so File resolves it against the process's working directory.
     */
    private String configFile = "admin.xml";
    /**
     * Null until startService has run, and most methods dereference it, so they need the service
     * to be started first.
     */
    private BDomain bdomain = null;

    public Admin(String serverName) {
        this.serverName = serverName;
    }

    public String getName() {
        return "Admin";
    }

    /**
     * Keeps the default path when the context holds no entry; it must run before start for the new
     * path to be the one loaded.
     */
    public void init(Context context) {
        if (context.getObject(CONFIGURATION_FILE) != null) {
            configFile = (String) context.getObject(CONFIGURATION_FILE);
        }
    }

    protected void startService() throws Exception {
        bdomain = AdminUtil.xmlToObject(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new File(configFile)));
        // Flagging the admin's own entry makes controllerOf use the local MBeanServer for it and
        // makes the bulk start and stop loops skip it; if the domain has no entry with that name,
        // no server is flagged.
        BServer own = bdomain.findServerByName(serverName);
        if (own != null) {
            own.setIsAdminServer(true);
        }
        log.info("Domain " + bdomain.getName() + " loaded from " + configFile);
    }

    /**
     * Writes the whole tree back over the file it was loaded from, and synchronized keeps two
     * saves from writing at once. If the write fails, the in-memory change stays and the exception
     * reaches the caller.
     */
    private synchronized void saveConfig() throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(AdminUtil.objectToXml(bdomain)), new StreamResult(new File(configFile)));
    }

    private BServer findServer(String name) throws Exception {
        BServer stored = bdomain.findServerByName(name);
        if (stored == null) {
            throw new ConfigurationException("No server " + name + " in domain " + bdomain.getName());
        }
        return stored;
    }

    private BMachine findMachine(String name) throws Exception {
        BMachine stored = bdomain.findMachineByName(name);
        if (stored == null) {
            throw new ConfigurationException("No machine " + name + " in domain " + bdomain.getName());
        }
        return stored;
    }

    /**
     * The lookup goes through the service's server name and then the service's own name, so the
     * service must carry a non-null server.
     */
    private BService findService(BService service) throws Exception {
        BService stored = findServer(service.getServer().getName()).findServiceByName(service.getName());
        if (stored == null) {
            throw new ConfigurationException("No service " + service.getName());
        }
        return stored;
    }

    /**
     * The caller's object becomes the stored one and is linked to the domain before it is added.
     */
    public void addServer(BServer server) throws Exception {
        server.setDomain(bdomain);
        bdomain.addServer(server);
        saveConfig();
    }

    /**
     * oldServer only supplies the name to look up, so a server renamed through newServer is still
     * found under its old name; copyShallow and the three setters carry the new values.
     */
    public void modifyServer(BServer newServer, BServer oldServer) throws Exception {
        BServer stored = findServer(oldServer.getName());
        stored.copyShallow(newServer);
        stored.setClasspath(newServer.getClasspath());
        stored.setArguments(newServer.getArguments());
        stored.setPolicyFile(newServer.getPolicyFile());
        saveConfig();
    }

    /**
     * The server is removed from its machine first, so the machine keeps no reference to a server
     * that has left the domain.
     */
    public void deleteServer(BServer server) throws Exception {
        BServer stored = findServer(server.getName());
        if (stored.getMachine() != null) {
            stored.getMachine().removeServer(stored);
        }
        bdomain.removeServer(stored);
        saveConfig();
    }

    public void addMachine(BMachine machine) throws Exception {
        machine.setDomain(bdomain);
        bdomain.addMachine(machine);
        saveConfig();
    }

    public void modifyMachine(BMachine newMachine, BMachine oldMachine) throws Exception {
        findMachine(oldMachine.getName()).copyShallow(newMachine);
        saveConfig();
    }

    /**
     * Servers bound to this machine, compared by identity with the stored object, are unbound but
     * stay in the domain.
     */
    public void deleteMachine(BMachine machine) throws Exception {
        BMachine stored = findMachine(machine.getName());
        Vector servers = bdomain.getServers();
        for (int i = 0; servers != null && i < servers.size(); i++) {
            BServer server = (BServer) servers.elementAt(i);
            if (server.getMachine() == stored) {
                server.setMachine(null);
            }
        }
        bdomain.removeMachine(stored);
        saveConfig();
    }

    /**
     * A server is bound to at most one machine: its old machine drops it before the link is set on
     * both sides.
     */
    public void bindServerToMachine(BServer server, BMachine machine) throws Exception {
        BServer storedServer = findServer(server.getName());
        BMachine storedMachine = findMachine(machine.getName());
        if (storedServer.getMachine() != null) {
            storedServer.getMachine().removeServer(storedServer);
        }
        storedServer.setMachine(storedMachine);
        storedMachine.addServer(storedServer);
        saveConfig();
    }

    public void unbindServerFromMachine(BServer server, BMachine machine) throws Exception {
        BServer storedServer = findServer(server.getName());
        findMachine(machine.getName()).removeServer(storedServer);
        storedServer.setMachine(null);
        saveConfig();
    }

    public void addService(BServer server, BService service) throws Exception {
        BServer stored = findServer(server.getName());
        // The service is linked to the stored server, not to the server object the caller passed.
        service.setServer(stored);
        stored.addService(service);
        saveConfig();
    }

    /**
     * Adds the service named code, of class serviceClass, whose classes are
     * loaded from the url pwd when it is given.
     */
    public void addService(String serverName, String code, String pwd,
                           String serviceClass) throws Exception {
        // Example: addService("s1", "Timer", "", "x.TimerService") creates a service named Timer
        // with code x.TimerService and no url, because the empty pwd is skipped.
        BService service = new BService();
        service.setName(code);
        service.setCode(serviceClass);
        if (pwd != null && pwd.length() > 0) {
            service.setUrl(pwd);
        }
        addService(findServer(serverName), service);
    }

    /**
     * The stored service is found by oldService's name, so a rename works. Attributes from
     * newService overwrite or add to the stored ones, and attributes that newService lacks are
     * kept.
     */
    public void modifyService(BService newService, BService oldService) throws Exception {
        BService stored = findService(oldService);
        stored.setName(newService.getName());
        stored.setCode(newService.getCode());
        stored.setUrl(newService.getUrl());
        stored.setSequence(newService.getSequence());
        copyAttributes(newService, stored);
        saveConfig();
    }

    public void deleteService(BService service) throws Exception {
        BService stored = findService(service);
        stored.getServer().removeService(stored);
        saveConfig();
    }

    private void copyAttributes(BService from, BService to) {
        for (java.util.Iterator names = from.getAttributes(); names.hasNext();) {
            Object name = names.next();
            to.setAttribute(name, from.getAttribute(name));
        }
    }

    /**
     * Copies the attributes and the state of a running service into the
     * domain's copy of it; null when the domain does not hold the service.
     */
    public BService serviceUpdate(BService service, boolean saveConfig) throws Exception {
        // Unlike findService, this returns null instead of throwing, and it treats a service
        // without a server as missing.
        BServer server = service.getServer() == null
                ? null : bdomain.findServerByName(service.getServer().getName());
        BService stored = server == null ? null : server.findServiceByName(service.getName());
        if (stored == null) {
            return null;
        }
        copyAttributes(service, stored);
        stored.setState(service.getState());
        // Passing false records state and attributes in memory without rewriting the file.
        if (saveConfig) {
            saveConfig();
        }
        return stored;
    }

    /**
     * The ServiceController of a server: this server's own, or the one
     * reached by JMXMP at the server's address and port.
     */
    private ServiceControllerProxy controllerOf(BServer server) throws Exception {
        BServer stored = findServer(server.getName());
        if (stored.isAdminServer()) {
            // A null connector makes the proxy work on this admin's own MBeanServer.
            return new ServiceControllerProxy(getServer(), null);
        }
        // The port is stored as a string, so a non-numeric value fails with NumberFormatException
        // before any connection is made. The caller owns the connector and must pass the proxy to
        // close.
        return new ServiceControllerProxy(getServer(), JMXConnectorFactory.connect(
                AdminUtil.createServiceURL(stored.getAddress(), Integer.parseInt(stored.getPort()))));
    }

    /**
     * Errors from closing are swallowed so that they never replace the result or exception of the
     * call that used the proxy.
     */
    private void close(ServiceControllerProxy proxy) {
        try {
            if (proxy.getConnectorClient() != null) {
                proxy.getConnectorClient().close();
            }
        } catch (Exception ex) {
            //the server may be gone already
        }
    }

    public void deployService(BService service) throws Exception {
        // A connection is opened and closed for each call; none is kept between calls.
        ServiceControllerProxy proxy = controllerOf(service.getServer());
        try {
            proxy.deploy(service);
        } finally {
            close(proxy);
        }
    }

    public void startService(BService service) throws Exception {
        ServiceControllerProxy proxy = controllerOf(service.getServer());
        try {
            proxy.start(service);
        } finally {
            close(proxy);
        }
    }

    /**
     * Lets a caller name the service by strings, and throws ConfigurationException when the server
     * or the service is missing.
     */
    public void startService(String serverName, String serviceName) throws Exception {
        BService stored = findServer(serverName).findServiceByName(serviceName);
        if (stored == null) {
            throw new ConfigurationException("No service " + serviceName + " in server " + serverName);
        }
        startService(stored);
    }

    public void stopService(BService service) throws Exception {
        ServiceControllerProxy proxy = controllerOf(service.getServer());
        try {
            proxy.stop(service);
        } finally {
            close(proxy);
        }
    }

    /**
     * Starts a JVM running the server, and waits until it has registered.
     */
    public void startServer(BServer server) throws Exception {
        BServer stored = findServer(server.getName());
        // Only a server that is already STARTED returns early.
        if (stored.getState() == BServer.STARTED) {
            return;
        }
        BServer own = findServer(serverName);
        Vector command = new Vector();
        // The child runs on the same Java installation as this process.
        command.addElement(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addElement("-cp");
        // Without a classpath of its own, the server inherits this JVM's class path.
        command.addElement(stored.getClasspath() != null
                ? stored.getClasspath() : System.getProperty("java.class.path"));
        if (stored.getPolicyFile() != null) {
            command.addElement("-Djava.security.policy=" + stored.getPolicyFile());
        }
        if (stored.getArguments() != null) {
            // Arguments are split on whitespace, so a single argument cannot contain spaces.
            StringTokenizer st = new StringTokenizer(stored.getArguments());
            while (st.hasMoreTokens()) {
                command.addElement(st.nextToken());
            }
        }
        // After the JVM options come the main class AdminTest and four program arguments: the
        // domain name, the server's name, and this admin's address and port. For domain d1, server
        // s2 and an admin at localhost:9000, the command ends "AdminTest d1 s2 localhost 9000".
        command.addElement(AdminTest.class.getName());
        command.addElement(bdomain.getName());
        command.addElement(stored.getName());
        command.addElement(own.getAddress());
        command.addElement(own.getPort());
        log.info("Starting server " + stored.getName() + ": " + command);
        Process process = Runtime.getRuntime().exec((String[]) command.toArray(new String[0]));
        new ReadProcess(process).start();
        // Only a registServer call for this name moves the state on to STARTED and ends the wait
        // below.
        stored.setState(BServer.STARTING);
        // Polls once a second for at most getRetryTimes rounds, so a value of 30 waits about 30
        // seconds; zero or less does not wait at all.
        for (int i = 0; i < stored.getRetryTimes() && stored.getState() != BServer.STARTED; i++) {
            Thread.sleep(1000);
        }
        if (stored.getState() != BServer.STARTED) {
            // On timeout the child process is destroyed and the state is reset before the
            // exception is thrown.
            process.destroy();
            stored.setState(BServer.STOPPED);
            throw new Exception("Server " + stored.getName() + " did not register within "
                    + stored.getRetryTimes() + " seconds");
        }
    }

    public void stopServer(BServer server) throws Exception {
        BServer stored = findServer(server.getName());
        ServiceControllerProxy proxy = controllerOf(stored);
        try {
            proxy.serverShutdown();
        } finally {
            close(proxy);
        }
        // The state becomes STOPPED only after serverShutdown returns; if it throws, the state is
        // left unchanged.
        stored.setState(BServer.STOPPED);
    }

    /**
     * Starts the other servers whose startup type is automatic, by sequence.
     */
    public void startAllRemoteServer() throws Exception {
        Vector servers = AdminUtil.sort(bdomain.getServers(), "getSequence");
        // startServer blocks for each server, so servers start one after another in the sorted
        // order. A failure is logged and the loop moves on to the next server.
        for (int i = 0; servers != null && i < servers.size(); i++) {
            BServer server = (BServer) servers.elementAt(i);
            if (!server.isAdminServer()
                    && BServer.STARTUP_TYPE_AUTOMATIC.equals(server.getStartupType())) {
                try {
                    startServer(server);
                } catch (Exception ex) {
                    log.error("Could not start server " + server.getName(), ex);
                }
            }
        }
    }

    /**
     * Unknown names are ignored.
     */
    public void registServer(BServer server) {
        BServer stored = bdomain.findServerByName(server.getName());
        if (stored != null) {
            stored.setState(BServer.STARTED);
        }
    }

    public void unRegistServer(BServer server) {
        BServer stored = bdomain.findServerByName(server.getName());
        if (stored != null) {
            stored.setState(BServer.STOPPED);
        }
    }

    public BDomain getDomainInfo() {
        return bdomain;
    }

    public BServer getServerInfo(String domainName, String serverName) {
        // Returns null before the domain is loaded or when the name is another domain's.
        if (bdomain == null || !bdomain.getName().equals(domainName)) {
            return null;
        }
        return bdomain.findServerByName(serverName);
    }

    public String listServers() {
        StringBuffer sb = new StringBuffer();
        sb.append("<H2>The domain " + bdomain.getName() + " contains following servers:</H2><p><UL>");
        Vector servers = bdomain.getServers();
        for (int i = 0; servers != null && i < servers.size(); i++) {
            BServer server = (BServer) servers.elementAt(i);
            String httpUrl = "http://" + server.getAddress() + ":"
                    + (Integer.parseInt(server.getPort()) + 1) + "/";
            sb.append("<LI><A HREF=\"" + httpUrl + "\">" + server.getName() + "</A> "
                    + STATE_NAMES[server.getState()] + "\n");
        }
        sb.append("</UL>");
        return sb.toString();
    }

    /**
     * Stops every running server but this admin's own.
     */
    public void stopAllRemoteServer(Object obj) {
        Vector servers = AdminUtil.sort(bdomain.getServers(), "getSequence");
        for (int i = 0; servers != null && i < servers.size(); i++) {
            BServer server = (BServer) servers.elementAt(i);
            // Servers that are already STOPPED are skipped, and a failure is logged without ending
            // the loop.
            if (!server.isAdminServer() && server.getState() != BServer.STOPPED) {
                try {
                    stopServer(server);
                } catch (Exception ex) {
                    log.error("Could not stop server " + server.getName(), ex);
                }
            }
        }
    }

    public void stopAllServer(Object obj) throws Exception {
        stopAllRemoteServer(obj);
    }

    public void stopAll(Object obj) throws Exception {
        // The remote servers are stopped first, then the admin's own server through the local
        // controller.
        stopAllRemoteServer(obj);
        stopServer(findServer(serverName));
    }
}
