/*
 * Declares a factory that builds a Service from an MBean server and an object name.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.Service;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public interface ServiceFactory {
    Service createService(MBeanServer mbeanServer, ObjectName objectName);
}
