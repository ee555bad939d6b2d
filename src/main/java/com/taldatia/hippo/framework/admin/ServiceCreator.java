/*
 * Creates and registers an MBean for a BService through the MBeanServer, loading its class through
 * the MLet that AdminUtil finds on that server. The create method first adds the service's URL to
 * that MLet when one is given. It then builds the object name from the domain and the service, and
 * instantiates the class named by the service code, passing constructor arguments when constructor
 * info exists.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.util.ServerLogUtil;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class ServiceCreator {

    private MBeanServer mbeanServer;
    private String domainName;

    public ServiceCreator(MBeanServer mbeanServer, String _domainName) {
        this.mbeanServer = mbeanServer;
        domainName = _domainName;
    }

    public ObjectInstance create(BService service) throws Exception {
        // Look up the MLet used to load the service

        ObjectName mletName = AdminUtil.getMletName(mbeanServer);
        // Register that URL as known to the MLet URL list
        if (service.getUrl() != null) {
            // addURL is invoked by name with one String argument, so the signature array must list
            // java.lang.String for the server to match the operation.
            Object[] mletParams = new Object[1];
            mletParams[0] = service.getUrl();
            String[] mletSignature = new String[1];
            mletSignature[0] = "java.lang.String";
            mbeanServer.invoke(mletName, "addURL", mletParams, mletSignature);
        }

        ObjectName objectName = AdminUtil.getServiceObjectName(domainName, service);
        ServerLogUtil.debug("the domainName: " + objectName);

        String code = service.getCode();
        // A missing code attribute stops creation only after the URL has already been added to the
        // MLet.
        if (code == null)
            throw new ConfigurationException("missing 'code' attribute");
        ConstructorInfo constructor = service.getConstructorInfo();

        ObjectInstance instance = null;
        if (constructor != null) {
            instance =
                    // Create the MBean within the MLet context
                    mbeanServer.createMBean(code,
                            objectName,
                            mletName,
                            constructor.params, constructor.signature);
        } else
            instance = mbeanServer.createMBean(code, objectName, mletName);
        ServerLogUtil.debug("the mlet name: " + mletName);
        return instance;
    }
}
