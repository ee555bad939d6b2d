/*
 * A service that also carries a JNDI name that can be read and set.
 */
package com.taldatia.hippo.framework.common;

public interface ServiceWithJNDIMBean extends ServiceMBean
{
    public String getJNDIName();

    public void setJNDIName(String name);
}
