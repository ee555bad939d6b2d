/*
 * Registers JBossServiceControllerStarter in a fresh Framework MBean server under its declared
 * name and invokes its no-argument start. The starter must then have registered the JBoss
 * ServiceController MBean in the same server.
 */
package com.taldatia.hippo.framework.jms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class JBossServiceControllerStarterTest {
    @Test
    void createsJBossServiceControllerInTheServer() throws Exception {
        MBeanServer server = MBeanServerFactory.newMBeanServer("Framework");
        ObjectName starter = new ObjectName(JBossServiceControllerStarterMBean.OBJECT_NAME);
        server.createMBean(JBossServiceControllerStarter.class.getName(), starter);
        server.invoke(starter, "start", null, null);
        assertTrue(server.isRegistered(new ObjectName("jboss.system:service=ServiceController")));
    }
}
