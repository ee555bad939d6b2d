/*
 * Deploys, starts, stops and undeploys services described by BService records inside the MBean
 * server, and reports each change to the AdminProxy. deploy has a ServiceCreator register the
 * MBean, subscribes this controller to the MBean's notifications when it offers
 * addNotificationListener, and applies the configuration. It then wraps the MBean in a Service,
 * either a reflective proxy or one built by a named factory, and starts it. Four shared
 * collections tie together a BService name, its ObjectName, its BService and its Service, and
 * startedServices keeps start order so that shutdown can undeploy in reverse. init must run before
 * deploy, startService or getHttpUrl, because it sets the bserver, creator and adminProxy fields
 * they read.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.Service;
import com.taldatia.hippo.framework.common.ServiceMBeanSupport;
import com.taldatia.hippo.framework.util.Context;
import com.taldatia.hippo.framework.util.ServerLogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.AttributeChangeNotification;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistration;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 * Runs as an MBean itself and also acts as the listener for the notifications sent by the services
 * it deploys.
 */
public class ServiceController extends ServiceMBeanSupport implements ServiceControllerMBean, MBeanRegistration, NotificationListener {

    /**
     * Registers the MBean for each BService; it is built in init with the MBean server and the
     * domain name.
     */
    protected ServiceCreator creator;
    /**
     * Taken from bserver in init; only its name is used, to build the creator.
     */
    BDomain bdomain = null;
    //Storage holding refs to the started services
    List startedServices = new ArrayList();
    Map nameToServiceMap = new HashMap();  //ObjectName->Service map
    Map nameToBServiceMap = new HashMap();  //ObjectName->BService map
    /**
     * The key is the BService name, so a second deploy of a BService with the same name overwrites
     * the earlier ObjectName entry.
     */
    Map serviceToNameMap = new HashMap();  //bservice.getName()->ObjectName map
    /**
     * Maps the operation names the Service proxy can forward to an index into ServiceProxy.hasOp;
     * it is filled once by the static block.
     */
    static HashMap serviceOpMap = new HashMap();

    BServer bserver = null;
    AdminProxy adminProxy = null;

    static {
        // initialize the common start/stop opString->ID mapping
        serviceOpMap.put("start", new Integer(1));
        // IDs 1 and 3 index hasOp, which has four slots, so any ID added here must stay below 4.
        serviceOpMap.put("stop", new Integer(3));
    }

    /**
     * Return the name of this service.
     */
    public String getName() {
        return "ServiceController";
    }

    public AdminProxy getAdminProxy() {
        return adminProxy;
    }

    /**
     * Names appear in start order and each appears once, because start appends only a name not
     * already present and undeploy removes it.
     */
    public ObjectName[] getDeployed() {
        ObjectName deployed[] = new ObjectName[startedServices.size()];
        startedServices.toArray(deployed);
        return deployed;
    }

    /**
     * Looks up the BServer and AdminProxy stored in the context under their class names; a null
     * context ends the JVM with status 1.
     */
    public void init(Context context) throws Exception {
        if (context == null) {
            ServerLogUtil.debug("Pls set the ServiceController context argument");
            System.exit(1);
        }
        bserver = (BServer) context.getObject(BServer.class.getName());
        bdomain = bserver.getDomain();
        creator = new ServiceCreator(getMBeanServer(), bdomain.getName());
        adminProxy = (AdminProxy) context.getObject(AdminProxy.class.getName());
    }

    /**
     * 部署Service
     *
     * @param bservice
     * @return the corresponding ObjectName in the Mlet Container
     * @throws Exception
     */
    public ObjectName deploy(BService bservice) throws Exception {
        // Registers the MBean, records the name mappings, wires notifications, configures the
        // service, and then starts it. A failure inside the try below undeploys the MBean and
        // rethrows; failures in the earlier steps are thrown without undeploying.
        ObjectName objectName = null;

        ObjectInstance instance = creator.create(bservice);
        // Get the service name assignd by the mlet container
        objectName = instance.getObjectName();
        ServerLogUtil.debug("The deployed service " + bservice.getName() + " ObjectName = " + objectName);
        // Both maps are filled before the listener is added, so handleNotification can match
        // notifications from this MBean to its BService.
        nameToBServiceMap.put(objectName, bservice);
        serviceToNameMap.put(bservice.getName(), objectName);
        // Arguments for the MBean's addNotificationListener(listener, filter, handback): this
        // controller, no filter and no handback.
        Object[] params = new Object[3];
        params[0] = this;
        params[1] = null;
        params[2] = null;
        String[] signature = new String[3];
        signature[0] = NotificationListener.class.getName();
        signature[1] = NotificationFilter.class.getName();
        signature[2] = java.lang.Object.class.getName();
        boolean isListener = false;

        // The operations are matched by name only, so any operation called
        // addNotificationListener, whatever its parameters, enables the invoke below.
        MBeanInfo info = getMBeanServer().getMBeanInfo(objectName);
        MBeanOperationInfo ops[] = info.getOperations();
        ServerLogUtil.debug("Operations of object=" + objectName + "\t ClassName=" + info.getClassName());
        for (int i = 0; i < ops.length; i++) {
            if (ops[i].getName().equals("addNotificationListener")) {
                isListener = true;
                break;
            }
        }
        if (isListener) {
            getMBeanServer().invoke(objectName, "addNotificationListener", params, signature);
        }

        // The configuration step returns the BService used from here on, and its serviceFactory
        // attribute chooses how the Service wrapper is built.
        bservice = ServiceConfiguration.configuration(getMBeanServer(), objectName, bservice);
        //get the service factory from BService
        String serviceFactory = (String) bservice.getAttribute("serviceFactory");
        try {
            registerAndStartService(objectName, serviceFactory);
            adminProxy.serviceUpdate(bservice, false);
        } catch (Exception ex2) {
            // undeploy stops the service, ignores stop errors, clears all four map entries and
            // unregisters the MBean, so a failed start leaves nothing registered.
            undeploy(objectName);
            throw ex2;
        }

        return objectName;
    }

    /**
     * Does nothing for a name that was never deployed; otherwise it reapplies configuration to the
     * MBean without replacing the BService stored in nameToBServiceMap.
     */
    public void serviceUpdate(BService _bservice) throws Exception {
        ObjectName objectName = (ObjectName) serviceToNameMap.get(_bservice.getName());
        if (objectName == null) return;
        ServiceConfiguration.configuration(getMBeanServer(), objectName, _bservice);
    }

    /**
     * 注册和部署服务，在start service之前需要调用这个方法
     *
     * @param serviceName
     * @param serviceFactory
     */

    public void registerAndStartService(ObjectName serviceName, String serviceFactory) throws Exception {
        // The Service wrapper must be stored first, because start looks it up in nameToServiceMap
        // and throws InstanceNotFoundException when it is absent.
        try {
            Service service = getServiceInstance(serviceName, serviceFactory);
            nameToServiceMap.put(serviceName, service);
            start(serviceName);
        }
        // Rethrow any Loader errors
        catch (Exception ex) {
            throw ex;
        }
    }

    public void start(BService service) throws Exception {
        // A name with no ObjectName yet is deployed, and deploy itself starts the service; a known
        // name is only started again.
        if (serviceToNameMap.get(service.getName()) == null)
            deploy(service);
        else
            start((ObjectName) serviceToNameMap.get(service.getName()));
    }

    /**
     * 启动已经调用deploy进行部署的服务
     */
    public void start(ObjectName serviceName)
            throws Exception {
        // The name is recorded only after service.start() returns and only once, so a failed start
        // is not recorded and repeated starts keep a single entry.
        if (nameToServiceMap.containsKey(serviceName) == true) {
            Service service = (Service) nameToServiceMap.get(serviceName);
            service.start();
            if (startedServices.contains(serviceName) == false)
                startedServices.add(serviceName);
        } else
            throw new InstanceNotFoundException("Could not find "
                    + serviceName.toString());
    }

    public void undeploy(BService service) throws Exception {
        // An unknown name is ignored here, whereas undeploy by ObjectName simply proceeds.
        if (serviceToNameMap.get(service.getName()) == null)
            return;
        else
            undeploy((ObjectName) serviceToNameMap.get(service.getName()));
    }

    /**
     * 清除服务
     */
    public void undeploy(ObjectName objectName) throws Exception {
        // Stop errors, including InstanceNotFoundException for a name with no Service, are ignored
        // so that removal still goes ahead.
        try {
            stop(objectName);
        } catch (Exception ex) {
            //if the exception occurred, ignore it.
        }
        // Mappings are cleared only while the MBean is still registered. The BService is read
        // before its entry is removed so that its name can key the serviceToNameMap removal.
        if (getMBeanServer().isRegistered(objectName) == true) {
            startedServices.remove(objectName);
            nameToServiceMap.remove(objectName);
            BService bservice = (BService) nameToBServiceMap.get(objectName);
            nameToBServiceMap.remove(objectName);
            if (bservice != null)
                serviceToNameMap.remove(bservice.getName());
            getMBeanServer().unregisterMBean(objectName);
        }
    }

    /**
     * Stop an already deployed service
     */
    public void stop(BService service) throws Exception {
        // An unknown name returns quietly. Stopping does not remove the name from startedServices,
        // so getDeployed still lists a stopped service.
        if (serviceToNameMap.get(service.getName()) == null)
            return;
        else
            stop((ObjectName) serviceToNameMap.get(service.getName()));
    }

    public void stop(ObjectName serviceName)
            throws Exception {
        // Without a Service wrapper for this name the method throws InstanceNotFoundException
        // instead of stopping anything.
        if (nameToServiceMap.containsKey(serviceName) == true) {
            Service service = (Service) nameToServiceMap.get(serviceName);
            service.stop();
        } else
            throw new InstanceNotFoundException("Could not find "
                    + serviceName.toString());
    }

    /**
     * 服务器关闭
     */
    public synchronized void serverShutdown() {
        ServerLogUtil.debug("Be stopping all service");

        // Walks startedServices from the end, so services are undeployed in reverse start order.
        // Counting down also keeps the index valid while undeploy removes each entry.
        for (int i = startedServices.size() - 1; i >= 0; i--) {
            ObjectName objectName = (ObjectName) startedServices.get(i);
            try {
                undeploy(objectName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs after all services are gone; any error from unregistering the server or closing the
        // connector is dropped so that the exit still happens.
        try {
            adminProxy.unRegistServer(bserver);
            if (adminProxy.getConnectorClient() != null) {
                adminProxy.getConnectorClient().close();
            }
        } catch (Exception ex) {
        }
        //start a thread to shutdown the system
        Thread shutdownThread = new Thread(new Runnable() {
            public void run() {
                ServerLogUtil.debug("exit system");
                System.exit(0);
            }
        });
        shutdownThread.start();
    }


    /**
     * Acts only on attribute-change notifications: the new value, as a string, is copied into the
     * BService of the sending MBean and pushed to AdminProxy. The source is resolved to an
     * ObjectName either directly or through the ServiceMBeanSupport's getServiceName. A source not
     * found in nameToBServiceMap is ignored, and every exception is printed rather than thrown.
     */
    public void handleNotification(Notification notification, Object handback) {
        String type = notification.getType();
        ServerLogUtil.debug(
                "\n\t>> SimpleStandardListener received notification:\n" +
                        "\t>> ---------------------------------------------");
        try {
            if (type.equals(javax.management.AttributeChangeNotification.ATTRIBUTE_CHANGE)) {
                ServerLogUtil.debug("\t>> Attribute \""
                        + ((AttributeChangeNotification) notification).getAttributeName()
                        + "\" has changed");
                ServerLogUtil.debug("\t>> Old value = "
                        + ((AttributeChangeNotification) notification).getOldValue());
                ServerLogUtil.debug("\t>> New value = "
                        + ((AttributeChangeNotification) notification).getNewValue());
                String key = ((AttributeChangeNotification) notification).getAttributeName();
                // The new value is turned into a string with toString, so a null new value throws
                // NullPointerException, which the catch below prints.
                String value = ((AttributeChangeNotification) notification).getNewValue().toString();
                ServerLogUtil.debug("notification.getSource = " + notification.getSource());

                if (notification.getSource() instanceof ObjectName) {
                    ObjectName objectName = (ObjectName) notification.getSource();
                    BService bservice = (BService) nameToBServiceMap.get(objectName);
                    ServerLogUtil.debug("the service is " + bservice);
                    ServerLogUtil.debug("the objectName is " + objectName);
                    ServerLogUtil.debug("the key = " + key);
                    ServerLogUtil.debug("the value = " + value);
                    if (bservice != null) {
                        bservice.setAttribute(key, value);
                        adminProxy.serviceUpdate(bservice, false);
                    }
                } else if (notification.getSource() instanceof ServiceMBeanSupport) {
                    ServiceMBeanSupport mbean = (ServiceMBeanSupport) notification.getSource();
                    ObjectName objectName = mbean.getServiceName();
                    BService bservice = (BService) nameToBServiceMap.get(objectName);
                    if (bservice != null) {
                        // A State change is parsed as an int, for example "3" becomes setState(3).
                        // A non-numeric value throws NumberFormatException, the catch prints it,
                        // and AdminProxy is not updated.
                        if (key.equals("State")) {
                            bservice.setState(Integer.parseInt(value));
                        } else
                            bservice.setAttribute(key, value);
                        adminProxy.serviceUpdate(bservice, false);
                    }
                }
            } else {
                ServerLogUtil.debug("\t>> Unknown event type (?)\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the server's services by getSequence and deploys them from the last element of the
     * sorted vector to the first. The server is registered with AdminProxy only after every deploy
     * returns; an exception stops the loop and skips registration.
     */
    protected void startService()
            throws Exception {
        Vector services = bserver.getServices();
        if (services != null) {
            services = AdminUtil.sort(services, "getSequence");
            for (int i = services.size() - 1; i >= 0; i--) {
                BService service = (BService) services.elementAt(i);
                deploy(service);
            }
        }
        adminProxy.registServer(bserver);
    }

    /**
     * Expects the HTML adaptor on the server port plus one. With port "8080" it checks
     * Adaptor:name=html,port=8081 and, if that MBean is registered, returns an http URL on the
     * local address and port 8081; otherwise it returns null.
     */
    public String getHttpUrl() {
        String ipAddress = AdminUtil.getRealAddress("localhost");
        String port = bserver.getPort();
        ObjectName html_name = null;
        try {
            html_name = new ObjectName("Adaptor:name=html,port=" + (Integer.parseInt(port) + 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (getMBeanServer().isRegistered(html_name))
            return "http://" + ipAddress + ":" + (Integer.parseInt(port) + 1) + "/";
        else
            return null;
    }

    /**
     * With no serviceFactory (null or empty), the Service is a dynamic proxy that forwards start
     * and stop to the MBean. Otherwise the named class is loaded through the thread's context
     * class loader, created with its no-argument constructor, cast to ServiceFactory, and asked to
     * build the Service.
     */
    private Service getServiceInstance(ObjectName objectName, String serviceFactory) throws ClassNotFoundException, InstantiationException, IllegalAccessException, JMException {
        Service service = null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        if (serviceFactory == null || serviceFactory.length() <= 0) {
            // Get the MBeanInfo and create a dynamic proxy that implements the
            // Service interface by invoking java.lang.reflect.Proxy.newProxyInstance.
            MBeanInfo info = getMBeanServer().getMBeanInfo(objectName);
            MBeanOperationInfo opInfo[] = info.getOperations();
            Class interfaces[] = {Service.class};
            InvocationHandler handler = new ServiceProxy(objectName, opInfo);
            service = (Service) Proxy.newProxyInstance(loader, interfaces, handler);
        }
        // When there is a serviceFactory use it to create the service
        else {
            Class clazz = loader.loadClass(serviceFactory);
            ServiceFactory factory = (ServiceFactory) clazz.newInstance();
            service = factory.createService(getMBeanServer(), objectName);
        }
        return service;
    }

    /**
     * Unwraps one level of JMX wrapper exception so the log shows the target error or exception;
     * any other throwable is logged as given.
     */
    void logException(String message, Throwable e) {
        // Unwrap the message
        if (e instanceof RuntimeErrorException)
            e = ((RuntimeErrorException) e).getTargetError();
        else if (e instanceof RuntimeMBeanException)
            e = ((RuntimeMBeanException) e).getTargetException();
        else if (e instanceof RuntimeOperationsException)
            e = ((RuntimeOperationsException) e).getTargetException();
        else if (e instanceof MBeanException)
            e = ((MBeanException) e).getTargetException();
        else if (e instanceof ReflectionException)
            e = ((ReflectionException) e).getTargetException();
        log.error(message, e);
    }

    /**
     * Climbs from the current thread's group to the root group so that activeCount estimates live
     * threads across the whole JVM. It then stores that count, plus the runtime's free and total
     * memory in bytes, on the shared BServer and returns that same object. The log shows memory in
     * KB, for example 2048000 bytes logs as 2000KB.
     */
    public BServer getServerInfo() {

        ThreadGroup group= Thread.currentThread().getThreadGroup();
        ThreadGroup topGroup= null;

        while (group != null) {
            topGroup= group;
            group = group.getParent();
        }

        int activeThreadCount=(topGroup != null)?topGroup.activeCount():0;
        log.info("ActiveThreadCount: "+activeThreadCount);
        bserver.setAttribute("ActiveThreadCount", new Integer(activeThreadCount));
        long freememory = Runtime.getRuntime().freeMemory();
        long totalmemory = Runtime.getRuntime().totalMemory();
        log.info("FreeMemory: "+(freememory/1024l)+"KB");
        log.info("TotalMemory: "+(totalmemory/1024l)+"KB");
        bserver.setAttribute("FreeMemory", new Long(freememory));
        bserver.setAttribute("TotalMemory", new Long(totalmemory));
        return bserver;
    }

    /**
     * This is the InvocationHandler implementation used by the client side
     * proxy for a service defined by an MBean. When one of the common
     * start/stop ops is invoked the mbean that provides the management interface
     * for the service is invoked.
     */
    private class ServiceProxy implements InvocationHandler {
        private ObjectName objectName;
        /**
         * Indexed by the IDs in serviceOpMap (1 for start, 3 for stop); the other slots stay
         * false.
         */
        private boolean[] hasOp = {false, false, false, false};

        /**
         * An operation counts as available only when the MBean exposes it by that name with a void
         * return type and no parameters. For example, a void start() sets hasOp[1], while
         * start(String) or a non-void start leaves it false.
         */
        public ServiceProxy(ObjectName objectName, MBeanOperationInfo[] opInfo) {
            this.objectName = objectName;
            for (int op = 0; op < opInfo.length; op++) {
                MBeanOperationInfo info = opInfo[op];
                String name = info.getName();
                Integer opID = (Integer) serviceOpMap.get(name);
                if ((opID != null) &&
                        info.getReturnType().equals("void") &&
                        info.getSignature().length == 0) {
                    hasOp[opID.intValue()] = true;
                }
            }
        }

        /**
         * Forwards a start/stop call on the proxy to the MBean when the MBean
         * exposes a matching no-argument void operation; other calls are ignored.
         */
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            // The proxy's args are passed on with an empty signature, matching the no-argument
            // operations checked in the constructor, and the result is always null.
            String name = method.getName();
            Object returnValue = null;
            Integer opID = (Integer) serviceOpMap.get(name);
            if (opID != null && hasOp[opID.intValue()] == true) {
                try {
                    String[] sig = new String[0];
                    getMBeanServer().invoke(objectName, name, args, sig);
                } catch (JMRuntimeException e) {
                    logException("JMRuntimeException thrown during ServiceProxy operation " + name + " on mbean " + objectName, e);
                    throw e;
                } catch (JMException e) {
                    logException("JMException thrown during ServiceProxy operation " + name + " on mbean " + objectName, e);
                    throw e;
                }
            }
            return returnValue;
        }

    }

}
