/*
 * Adds a name, a state and notification listeners to Service; the state is one of the four codes
 * below, from STOPPED 0 to STARTED 3.
 */
package com.taldatia.hippo.framework.common;

import javax.management.NotificationFilter;
import javax.management.NotificationListener;

public interface ServiceMBean extends Service
{
    public static final int STOPPED = 0;
    public static final int STOPPING = 1;
    public static final int STARTING = 2;
    public static final int STARTED = 3;

    public String getName();

    public int getState();

    public void addNotificationListener(NotificationListener listener,
            NotificationFilter filter, Object handback);
}
