/*
 * Command-line tool that connects to an admin proxy at a given address and port and checks the
 * supplied credentials against the domain's user list. It then starts or stops one named server,
 * or stops every running server in the domain. main builds the object and must call init first,
 * because init creates the ManagerCtl that every other method uses. start and stop find their
 * target through getServer, and any failure prints a message and ends the process with status 1.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.admin.client.ManagerCtl;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class ServiceManager {
    /**
     * Null until init runs.
     */
    private ManagerCtl m_managerCtl;
    private String m_domain;
    private String m_server;
    private String m_ipAddress;
    private int m_port;
    private String m_user;
    private String m_password;
    /**
     * main compares the three flags case-insensitively, so -START also works.
     */
    private static String STOPFLAG = "-stop";
    private static String STARTFLAG = "-start";
    private static String STOPALLFLAG = "-stopall";

    public ServiceManager(String _domain, String _server,
                          String _ipAddress, int _port,
                          String _user, String _password) {
        this.m_domain = _domain;
        this.m_server = _server;
        this.m_ipAddress = _ipAddress;
        this.m_port = _port;
        this.m_user = _user;
        this.m_password = _password;
    }

    /**
     * Address and port must be set before creatAdminProxy, and verify needs the proxy to exist.
     * Bad credentials end the process instead of returning.
     */
    public void init() {
        m_managerCtl = new ManagerCtl();
        m_managerCtl.setServerAddress(m_ipAddress);
        m_managerCtl.setServerPort(m_port);
        m_managerCtl.creatAdminProxy();
        if (!verify()) {
            System.out.println("Access denied. Please check the username and password.");
            System.exit(1);
        }
    }

    public void stop() {
        BServer server = getServer();
        // A null server short-circuits the test, so an unknown name and a refused stop both print
        // the failure line and exit with status 1.
        if (null != server && m_managerCtl.stopServer(server)) {
            System.out.println(this.m_server + " has stopped successfully.");
        } else {
            System.out.println(this.m_server + " stoped failed.");
            System.exit(1);
        }
    }

    public void stopAll() {

        BDomain domain = null;
        try {
            domain = m_managerCtl.getDomainInfo();
            Vector servers = domain.getServers();
            // AdminUtil.sort reorders the servers by the getSequence key before any of them is
            // stopped.
            servers = AdminUtil.sort(servers, "getSequence");
            Iterator it = servers.iterator();
            while (it.hasNext()) {
                BServer bs = (BServer) it.next();
                // a stopped server has nothing to stop
                if (bs.getState() == BServer.STOPPED) {
                    continue;
                }
                System.out.println("Try to stop server of " + bs.getName());
                // A failed stop is only reported; the loop goes on to the next server and the
                // method does not exit.
                if (m_managerCtl.stopServer(bs)) {
                    System.out.println("The Server of " + bs.getName() + " has stopped successfully.");
                } else {
                    System.out.println("The Server of " + bs.getName() + " has stoped failed.");
                }
            }
        } catch (Exception e) {
            // Any exception, whether from fetching the domain or from a later server, abandons the
            // remaining servers and exits with status 1.
            e.printStackTrace();
            System.out.println("All servers stoped failed.");
            System.exit(1);
        }
    }

    public void start() {
        BServer server = getServer();
        if (null != server && m_managerCtl.startServer(server)) {
            System.out.println(this.m_server + " has started successfully.");
        } else {
            System.out.println(this.m_server + " started failed.");
            System.exit(1);
        }
    }

    private BServer getServer() {
        BDomain domain = null;
        try {
            domain = m_managerCtl.getDomainInfo();
            Vector v = domain.getServers();
            Iterator it = v.iterator();
            BServer server;
            while (it.hasNext()) {
                server = (BServer) it.next();
                // Matching ignores case and the first match wins, so node1 finds a server listed
                // as NODE1.
                if (server.getName().equalsIgnoreCase(this.m_server)) {
                    return server;
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean verify() {
        BDomain domain = null;
        try {
            domain = m_managerCtl.getDomainInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        BService userService = m_managerCtl.getUserService(domain);
        Properties users = null;
        // UserInfo is parsed into name-to-password properties. A null or blank value leaves users
        // null, so verification fails.
        String userInfo = ((String) userService.getAttribute("UserInfo"));
        if (userInfo == null || userInfo.trim().equals("")) {
        } else {
            users = AdminUtil.parseString(userInfo);
        }
        if (users != null) {
            String name = this.m_user;
            String passwd = this.m_password;
            // The comparison is exact and case-sensitive, and a null password never matches
            // because equals(null) is false.
            if ((name != null) && (users.getProperty(name) != null) &&
                    (users.getProperty(name).equals(passwd))) {
                m_managerCtl.setUserName(name);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void main(String[] _args) {
        // Seven arguments are required. An eighth, when present, decides whether a successful run
        // calls System.exit(0).
        if (_args.length < 7) {
            usage();
            System.exit(1);
        }
        String domain = _args[0];
        String server = _args[1];
        String ipAddress = _args[2];
        String port = _args[3];
        String user = _args[4];
        String passw = _args[5];
        String flag = _args[6];
        String isExitWhenSuccessed = "true";
        if (_args.length > 7) {
            isExitWhenSuccessed = _args[7];
        }
        // A non-numeric port makes Integer.parseInt throw before init is reached.
        ServiceManager manager = new ServiceManager(domain,
                server, ipAddress, Integer.parseInt(port),
                user, passw);
        manager.init();
        if (flag.equalsIgnoreCase(STARTFLAG)) {
            manager.start();
        } else if (flag.equalsIgnoreCase(STOPFLAG)) {
            manager.stop();
        } else if (flag.equalsIgnoreCase(STOPALLFLAG)) {
        	manager.stopAll();
        }

        // Boolean.valueOf is true only for the text true, in any case, so false or yes both skip
        // the exit. An unrecognised flag does nothing but still reaches this check.
        if (Boolean.valueOf(isExitWhenSuccessed).booleanValue()) {
            System.exit(0);
        }

    }

    private static void usage() {
        System.out.println(
                "Usage: ServiceManager <domainname> <servername> <ipaddress> <port> <username> <password> <[-stop|-start|stopall]> [true|false]");
    }


}
