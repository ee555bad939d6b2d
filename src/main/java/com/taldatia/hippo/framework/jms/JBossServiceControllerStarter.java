/*
 * Service that, on start, has its MBean server create a ServiceController MBean named
 * jboss.system:service=ServiceController.
 */
package com.taldatia.hippo.framework.jms;

import com.taldatia.hippo.framework.common.ServiceMBeanSupport;

import javax.management.ObjectName;

public class JBossServiceControllerStarter extends ServiceMBeanSupport implements JBossServiceControllerStarterMBean {
    private String JBossDomain = "jboss.system";
    
    public String getName()
    {
        return OBJECT_NAME;
    }
    
    /**
     * Under the JMX contract, this fails with InstanceAlreadyExistsException if that name is
     * already registered.
     */
    public void startService() throws Exception {
         getServer().createMBean("org.jboss.system.ServiceController",
                                      new ObjectName(JBossDomain,
                                                     "service",
                                                     "ServiceController"));
    }

    /**
     * Stopping leaves the created MBean registered.
     */
    public void stopService() {
        
    }
}
