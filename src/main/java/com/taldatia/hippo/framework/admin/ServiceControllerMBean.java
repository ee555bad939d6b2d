package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.ServiceMBean;

import javax.management.ObjectName;

/**
 * the interface for <code>ServiceController</code> mbean.
 *
 * @see com.taldatia.hippo.framework.admin.ServiceController
 */
public interface ServiceControllerMBean extends ServiceMBean {

    public static final String OBJECT_NAME = ":service=ServiceController";

    public AdminProxy getAdminProxy();

    public ObjectName deploy(BService bservice)
            throws Exception;

    public void serviceUpdate(BService bservice)
            throws Exception;

    public void registerAndStartService(ObjectName serviceName, String serviceFactory)
            throws Exception;

    public void undeploy(BService service)
            throws Exception;

    /**
     * Undeploy given service.
     */
    public void undeploy(ObjectName objectName)
            throws Exception;

    public void serverShutdown();

    /**
     * Start given existed service or first deploy then start it.
     */
    public void start(BService service)
            throws Exception;

    /**
     * Stop an already deployed service
     */
    public void stop(BService service)
            throws Exception;

    public String getHttpUrl();

    public ObjectName[] getDeployed();

    public BServer getServerInfo();
}
