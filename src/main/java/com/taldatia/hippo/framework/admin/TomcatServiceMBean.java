/*
 * Management interface exposing the Tomcat home directory as a read-write attribute.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.ServiceMBean;

public interface TomcatServiceMBean  extends ServiceMBean
{
  void    setWebServerHome(String path);
  String getWebServerHome();
}
