/*
 * Management interface adding a state string, change count, reset operation and integer test
 * property.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.ServiceMBean;

public interface SimpleMBean  extends ServiceMBean
{
  String getBeanState();
  void  setBeanState(String state);
  int    getNbChanges();
  void    performReset();

  public void setTest(int test);
  public int getTest();
}
