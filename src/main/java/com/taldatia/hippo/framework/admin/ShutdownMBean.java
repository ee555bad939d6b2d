/*
 * Management interface with shutdown and halt operations; OBJECT_NAME lacks a domain.
 */
package com.taldatia.hippo.framework.admin;

public interface ShutdownMBean
{
   public static final String OBJECT_NAME = ":type=Shutdown";

   public void shutdown();
   public void halt();
}
