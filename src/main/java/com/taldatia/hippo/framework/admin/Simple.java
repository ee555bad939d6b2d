/*
 * MBean with a string state that sends an attribute-change notification on each change, a
 * resettable count of those changes, and a plain int attribute.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.common.ServiceMBeanSupport;

import javax.management.AttributeChangeNotification;

public class  Simple
extends ServiceMBeanSupport
implements SimpleMBean
{

  private String beanState        = "initial state";
  private int    nbChanges        = 0;
  private int    test             ;


  public void setBeanState(String s)
  {
     // Setting the current value, including null over null, returns early with no notification and
     // no change to the count.
     if (beanState == null ? s == null : beanState.equals(s))
        return;

    AttributeChangeNotification acn =
        new AttributeChangeNotification(getServiceName(),
                                      0,
                                      0,
                                      null,
                                      "BeanState",
                                      "String",
                                      beanState,
                                      s
                                      );

    // The notification carries the old and new values, so it is sent before beanState is
    // overwritten.
    sendNotification(acn);
    beanState = s;
    nbChanges ++;
  }

  public String getBeanState()
  {
    return beanState;
  }

  public int getNbChanges()
  {
    return nbChanges;
  }

  public void performReset()
  {
    // Only the counter is cleared; beanState keeps its value.
    nbChanges = 0;
  }
  public int getTest() {
    return test;
  }

public void setTest(int p_test) {
    this.test = p_test;
}
	public String getName() {
		return "Simple";
	}
}
