/*
 * Command-line launcher that creates an MBean server named after the domain and starts either an
 * admin server or a managed server through ServerManager. Two arguments give domain and server for
 * an admin server, four add host and port for a managed one, and any other count asks on the
 * console.
 */
package com.taldatia.hippo.framework.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXServiceURL;

public class AdminTest {
    MBeanServer mbeanServer = null;
    /**
     * Admin by default; only the two-argument constructor switches it to managed mode.
     */
    int serverType = ServerManager.ADMIN_SERVER_TYPE;
    public String domainName = "d1";
    public String serverName = "s1";
    public String host = "localhost";
    public String port = "8081";
    public AdminTest() {
    }
    public AdminTest(String _domainName, String _serverName) {
        this();
        serverType = ServerManager.MANAGED_SERVER_TYPE;
        domainName = _domainName;
        serverName = _serverName;
    }

    public void start() {
        // The domain name becomes the new MBean server's default domain.
        mbeanServer = MBeanServerFactory.createMBeanServer(domainName);
        if (serverType == ServerManager.ADMIN_SERVER_TYPE) {
            new ServerManager(mbeanServer, domainName, serverName);
        }
        else {
            JMXServiceURL address = null;
            try {
                // The port string is parsed here, so a non-numeric port ends in an exception that
                // is printed before start returns without creating a ServerManager.
                address = AdminUtil.createServiceURL(host,new Integer(port));
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            new ServerManager(mbeanServer, domainName, serverName,
                address);
        }
    }

    public static void main(String[] args) {
        AdminTest test;
        switch(args.length){
            case 2:
                System.out.println("starting Admin Server");
                test = new AdminTest();
                test.domainName = args[0];
                test.serverName = args[1];
                test.start();
                break;
            case 4:
                System.out.println("starting Managed Server");
                test = new AdminTest(args[0],args[1]);
                test.host = args[2];
                test.port = args[3];
                test.start();
                break;
            default:
                System.out.println("start Admin Server ?   y/n");
                String s = null;
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
                try{
                    // At end of input, readLine returns null, which is not "y", so the managed
                    // branch runs.
                    s= br.readLine();
                }
                catch (IOException ioe){
                    System.out.println("\tIO exception");
                }
                System.out.println("The answer is " + s);
                if("y".equals(s)){
                    System.out.println("starting Admin Server");
                    test = new AdminTest();
                    test.start();
                }else{
                    System.out.println("starting Managed Server");
                    // Fallback managed server in domain "d1" named "s2", using the default host
                    // and port fields.
                    test = new AdminTest("d1","s2");
                    test.start();
                }
        }
       
    }
}
