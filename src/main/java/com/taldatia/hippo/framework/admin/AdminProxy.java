/*
 * Forwards administrative operations on servers, machines and services to one admin MBean, either
 * through a remote JMX connector or directly to a local MBean server. The constructor resolves the
 * target ObjectName once, and every method reuses it. Each method packs its arguments into an
 * Object array plus a parallel array of parameter type names, then picks the route on each call by
 * checking whether a connector was supplied. Failures reach the caller as the exception JMX
 * raised; most methods print its stack trace first. getDomainInfo reads an attribute instead of
 * invoking an operation, and getDomainInfo and getServerInfo cast the returned value to the
 * expected type.
 */
package com.taldatia.hippo.framework.admin;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

public class AdminProxy
{
    /**
     * Local MBean server. Calls use it only when connectorClient is null, but the constructor
     * always passes it to AdminUtil.getAdminName, even in remote mode.
     */
    MBeanServer mbeanServer = null;
    /**
     * When non-null, every operation goes over this connector's MBeanServerConnection instead of
     * mbeanServer; null selects local mode.
     */
    JMXConnector connectorClient = null;
    /**
     * Name of the target admin MBean, resolved once in the constructor; it stays null if that
     * lookup threw.
     */
    ObjectName objectName = null;
    /**
     * A name with an empty domain part and only a key property, which JMX resolves against the
     * MBean server's default domain.
     */
    public static final String OBJECT_NAME = ":service=Admin";
    /**
     * Within this class the three fields are assigned only here, so a proxy's route and target
     * never change after construction.
     */
    public AdminProxy(MBeanServer _mbeanServer, JMXConnector _connectorClient)
    {
        mbeanServer = _mbeanServer;
        try
        {
           // The name is looked up through the local server before the connector is stored, so the
           // same lookup serves both local and remote proxies.
           objectName = AdminUtil.getAdminName(mbeanServer);
        }
        catch(Exception ex)
        {
            // The exception is swallowed, so construction still succeeds and objectName remains
            // null for all later calls.
            ex.printStackTrace();
        }
        connectorClient = _connectorClient;
    }

    /**
     * Invokes the admin MBean's "addServer" operation with a single BServer argument; returns
     * nothing and passes any failure up.
     */
    public void addServer(BServer server)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                server};
            // Signature entries are class names paired by position with params; JMX uses them to
            // select the operation, so if the count or order does not match the target operation,
            // no operation is found and the invoke fails.
            String[] signature =
                new String[]
                {
                BServer.class.getName()};
            // The route is decided per call from the field, so one proxy instance always uses the
            // same transport for every method.
            if (connectorClient != null)
            {

                // The connection is requested from the connector on every call; if the connector
                // is not connected, JMX throws an IOException here, which the catch below reports
                // and rethrows.
                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "addServer",
                    params,
                    signature);
            }

            else
            {
                // Local mode: the call goes straight to the in-process MBean server with no
                // connector in between.
                mbeanServer.invoke(objectName,
                                   "addServer",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            // The stack trace is printed, and the same exception object is rethrown below, so
            // callers see the original MBeanException, ReflectionException or IOException
            // unchanged.
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Sends the replacement first and the current server second; both signature entries are
     * BServer, so swapping the two arguments would still match the operation and would not be
     * rejected.
     */
    public void modifyServer(BServer newServer, BServer oldServer)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                newServer,oldServer};
            String[] signature =
                new String[]
                {
                BServer.class.getName(),
                BServer.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "modifyServer",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "modifyServer",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Invokes "deleteServer" with one BServer, using the same route choice and error handling as
     * addServer.
     */
    public void deleteServer(BServer server)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                server};
            String[] signature =
                new String[]
                {
                BServer.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "deleteServer",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "deleteServer",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Invokes "addMachine" with one BMachine; the signature names BMachine, so only an operation
     * declared with that parameter type matches.
     */
    public void addMachine(BMachine machine)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                machine};
            String[] signature =
                new String[]
                {
                BMachine.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "addMachine",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "addMachine",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Same ordering rule as modifyServer: new machine first, old machine second, both typed
     * BMachine in the signature.
     */
    public void modifyMachine(BMachine newMachine, BMachine oldMachine)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                newMachine,oldMachine};
            String[] signature =
                new String[]
                {
                BMachine.class.getName(),
                BMachine.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "modifyMachine",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "modifyMachine",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Invokes "deleteMachine" with one BMachine; any failure is printed and rethrown.
     */
    public void deleteMachine(BMachine machine)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                machine};
            String[] signature =
                new String[]
                {
                BMachine.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "deleteMachine",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "deleteMachine",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Two differently typed arguments: the signature lists BServer then BMachine, matching the
     * params order, so the server must come first.
     */
    public void bindServerToMachine(BServer server, BMachine machine)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                server,machine};
            String[] signature =
                new String[]
                {
                BServer.class.getName(),
                BMachine.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "bindServerToMachine",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "bindServerToMachine",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Mirror of bindServerToMachine with the operation name "unbindServerFromMachine" and the same
     * BServer, BMachine order.
     */
    public void unbindServerFromMachine(BServer server, BMachine machine)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                server,machine};
            String[] signature =
                new String[]
                {
                BServer.class.getName(),
                BMachine.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "unbindServerFromMachine",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "unbindServerFromMachine",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * One of two "addService" overloads; this one sends a BServer and a BService, and the
     * signature tells JMX which overload to run.
     */
    public void addService(BServer server, BService service)throws Exception
    {
        try
        {
            // Example: params {server, service} with signature {BServer, BService} selects this
            // form, while four strings select the other form below.
            Object[] params =
                new Object[]
                {
                server,service};
            String[] signature =
                new String[]
                {
                BServer.class.getName(),
                BService.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "addService",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "addService",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Invokes "deployService" with a single BService.
     */
    public void deployService(BService _bservice)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                _bservice};
            String[] signature =
                new String[]
                {
                BService.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "deployService",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "deployService",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * String form of "addService": server name, code, name and url are sent in that order as four
     * java.lang.String entries, so JMX picks the four-string overload rather than the object one.
     */
    public void addService(String serverName,String code,
                    String name,
                    String url)throws Exception
   {
       try
       {
           Object[] params =
               new Object[]
               {
               serverName,code,name,url};
           String[] signature =
               new String[]
               {
               String.class.getName(),
               String.class.getName(),
               String.class.getName(),
               String.class.getName()};
           if (connectorClient != null)
           {

               connectorClient.getMBeanServerConnection().invoke(objectName,
                   "addService",
                   params,
                   signature);
           }

           else
           {
               mbeanServer.invoke(objectName,
                                  "addService",
                                  params,
                                  signature);
           }

       }
       catch (Exception ex)
       {
           ex.printStackTrace();
           throw ex;
       }
   }
    /**
     * Two-argument "modifyService" (new, then old); a one-argument overload with the same name
     * appears further down and is told apart only by signature length.
     */
    public void modifyService(BService newService, BService oldService)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                newService,oldService};
            String[] signature =
                new String[]
                {
                BService.class.getName(),
                BService.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "modifyService",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "modifyService",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Invokes "deleteService" with one BService.
     */
    public void deleteService(BService service)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                service};
            String[] signature =
                new String[]
                {
                BService.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "deleteService",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "deleteService",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Object form of "startService"; the one-BService signature separates it from the two-String
     * form that follows.
     */
    public void startService(BService service)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                service};
            String[] signature =
                new String[]
                {
                BService.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "startService",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "startService",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Names the service by server name and service name instead of a BService; both are sent as
     * strings in that order.
     */
    public void startService(String serverName, String serviceName)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                serverName,serviceName};
            String[] signature =
                new String[]
                {
                String.class.getName(),
                String.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "startService",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "startService",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Invokes "stopService" with one BService.
     */
    public void stopService(BService service)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                service};
            String[] signature =
                new String[]
                {
                BService.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "stopService",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "stopService",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Takes an arbitrary object and declares it as java.lang.Object, so the target operation must
     * take Object rather than a more specific type.
     */
    public void stopAllServer(Object obj)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                obj};
            String[] signature =
                new String[]
                {
                Object.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "stopAllServer",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "stopAllServer",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
 
            throw ex;
        }
    }
    /**
     * Invokes "stopAllRemoteServer" with an Object-typed argument, same pattern as stopAllServer
     * but with the stack trace printed on failure.
     */
    public void stopAllRemoteServer(Object obj)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                obj};
            String[] signature =
                new String[]
                {
                Object.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "stopAllRemoteServer",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "stopAllRemoteServer",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Invokes "stopAll" with an Object-typed argument.
     */
    public void stopAll(Object obj)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                obj};
            String[] signature =
                new String[]
                {
                Object.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "stopAll",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "stopAll",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Invokes "startServer" with one BServer.
     */
    public void startServer(BServer server)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                server};
            String[] signature =
                new String[]
                {
                BServer.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "startServer",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "startServer",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Invokes "stopServer" with one BServer.
     */
    public void stopServer(BServer server)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                server};
            String[] signature =
                new String[]
                {
                BServer.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "stopServer",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "stopServer",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Reads the "DomainInfo" attribute instead of invoking an operation, so no params or signature
     * are built; the result is cast to BDomain.
     */
    public BDomain getDomainInfo()throws Exception
    {
        BDomain bdomain = null;
        try
        {
            if (connectorClient != null)
            {

                // If the attribute's value is not a BDomain, the cast throws ClassCastException,
                // which the catch below prints and rethrows.
                bdomain = (BDomain)connectorClient.getMBeanServerConnection().
                    getAttribute(objectName, "DomainInfo");
            }

            else
            {
                bdomain = (BDomain)mbeanServer.getAttribute(objectName,"DomainInfo");
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        // Reached only when the read succeeded; bdomain holds the attribute value, which may
        // itself be null.
        return bdomain;
    }
    
    /**
     * Invokes "getServerInfo" with domain and server name and returns the operation's result cast
     * to BServer.
     */
    public BServer getServerInfo(String domainName, String serverName)throws Exception
    {
        BServer bserver = null;
        try
        {
            Object[] params =
                new Object[]
                {
                domainName,serverName};
            // These literal strings equal String.class.getName(), so this signature has the same
            // form as the one the other methods build.
            String[] signature =
                new String[]
                {"java.lang.String","java.lang.String"};
            if (connectorClient != null)
            {

                // The operation's return value is cast directly; a null result comes back as null.
                bserver = (BServer)connectorClient.getMBeanServerConnection().invoke(objectName,
                    "getServerInfo",params,signature);
            }

            else
            {
                bserver = (BServer)mbeanServer.invoke(objectName,
                                   "getServerInfo", 
                                   params,signature);
                }

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw ex;
            }
            return bserver;
        }
        
        /**
         * One-argument "modifyService" overload; the single BService entry in the signature keeps
         * it apart from the new/old form above.
         */
        public void modifyService(BService service)throws Exception
        {
            try
            {
                Object[] params =
                    new Object[]
                    {
                    service};
                String[] signature =
                    new String[]
                    {
                    BService.class.getName()};
                if (connectorClient != null)
                {

                    connectorClient.getMBeanServerConnection().invoke(objectName,
                        "modifyService",
                        params,
                        signature);
                }

                else
                {
                    mbeanServer.invoke(objectName,
                                       "modifyService",
                                       params,
                                       signature);
                }

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw ex;
            }
        }

    /**
     * Sends the service plus a flag; the flag is boxed for params but declared as primitive
     * "boolean" in the signature.
     */
    public void serviceUpdate(BService service,boolean saveConfig)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                service,new Boolean(saveConfig)};
            // boolean.class.getName() is "boolean", so this matches an operation whose second
            // parameter is primitive boolean, not java.lang.Boolean.
            String[] signature =
                new String[]
                {
                BService.class.getName(),boolean.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "serviceUpdate",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "serviceUpdate",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Invokes "registServer" with one BServer.
     */
    public void registServer(BServer bserver)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                bserver};
            String[] signature =
                new String[]
                {
                BServer.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "registServer",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "registServer",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Invokes "unRegistServer" with one BServer, the counterpart of registServer.
     */
    public void unRegistServer(BServer bserver)throws Exception
    {
        try
        {
            Object[] params =
                new Object[]
                {
                bserver};
            String[] signature =
                new String[]
                {
                BServer.class.getName()};
            if (connectorClient != null)
            {

                connectorClient.getMBeanServerConnection().invoke(objectName,
                    "unRegistServer",
                    params,
                    signature);
            }

            else
            {
                mbeanServer.invoke(objectName,
                                   "unRegistServer",
                                   params,
                                   signature);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    
    /**
     * Returns the connector given to the constructor; null means this proxy runs in local mode.
     */
    public JMXConnector getConnectorClient()
    {
        return connectorClient;
    }
    
}
