/*
 * Management interface that adds no operations to ServiceMBean and only fixes the starter
 * service's object name.
 */
package com.taldatia.hippo.framework.jms;

import com.taldatia.hippo.framework.common.ServiceMBean;

public interface JBossServiceControllerStarterMBean extends ServiceMBean {
    static final String OBJECT_NAME = "Framework:service=JBossServiceControllerStarter";
}
