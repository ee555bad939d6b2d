/*
 * Checks the start and stop lifecycle of ServiceMBeanSupport through Simple and through an
 * anonymous subclass, recording every notification sent into one list. states() turns that list
 * into attribute:value pairs in arrival order, so a single assertion covers the whole sequence.
 * JUnit creates a new instance for each test method here, so each test starts with an empty list.
 */
package com.taldatia.hippo.framework.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldatia.hippo.framework.admin.Simple;

import java.util.ArrayList;
import java.util.List;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class ServiceMBeanSupportTest
{
    private final List<Notification> received = new ArrayList<Notification>();

    /**
     * Every recorded notification must be an AttributeChangeNotification; any other kind fails
     * here with ClassCastException.
     */
    private String states()
    {
        StringBuilder sb = new StringBuilder();
        for (Notification n : received) {
            AttributeChangeNotification acn = (AttributeChangeNotification) n;
            sb.append(acn.getAttributeName()).append(':').append(acn.getNewValue()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void startAndStopMoveTheStateAndTellTheListeners() throws Exception
    {
        MBeanServer server = MBeanServerFactory.newMBeanServer("t");
        Simple simple = new Simple();
        ObjectName name = new ObjectName("t:service=Simple");
        server.registerMBean(simple, name);
        // The listener is added through the MBean server with the full signature, the way a remote
        // client would reach it.
        server.invoke(name, "addNotificationListener",
                new Object[]{(javax.management.NotificationListener) (n, h) -> received.add(n), null, null},
                new String[]{"javax.management.NotificationListener",
                             "javax.management.NotificationFilter", "java.lang.Object"});
        // Registration hands the service its MBeanServer and its ObjectName.
        assertSame(server, simple.getMBeanServer());
        assertEquals(name, simple.getServiceName());

        // Start is invoked twice, but the second call sends nothing. The three calls therefore
        // yield four entries: two values for start, then two for stop. The final 0 is the value
        // the failed-start test reads as STOPPED.
        server.invoke(name, "start", new Object[0], new String[0]);
        server.invoke(name, "start", new Object[0], new String[0]);
        assertEquals(ServiceMBean.STARTED, server.getAttribute(name, "State"));
        server.invoke(name, "stop", new Object[0], new String[0]);
        assertEquals("State:2 State:3 State:1 State:0", states());
        // Lifecycle notifications carry the service object as their source, whereas the BeanState
        // notifications in the last test carry the ObjectName.
        assertSame(simple, received.get(0).getSource());
    }

    @Test
    void aFailedStartLeavesTheServiceStopped()
    {
        ServiceMBeanSupport failing = new ServiceMBeanSupport()
        {
            public String getName()
            {
                return "failing";
            }

            protected void startService() throws Exception
            {
                throw new IllegalStateException("cannot start");
            }
        };
        // No MBean server is involved; the listener is added on the object directly.
        failing.addNotificationListener((n, h) -> received.add(n), null, null);
        assertThrows(IllegalStateException.class, failing::start);
        assertEquals(ServiceMBean.STOPPED, failing.getState());
        // The start reports its first state, the exception from startService propagates, and the
        // state falls back to STOPPED with a second notification.
        assertEquals("State:2 State:0", states());
    }

    @Test
    void simpleCountsItsBeanStateChangesAndTellsOnlyRealOnes() throws Exception
    {
        MBeanServer server = MBeanServerFactory.newMBeanServer("t");
        ObjectName name = new ObjectName("t:service=Simple");
        Simple simple = new Simple();
        server.registerMBean(simple, name);
        simple.addNotificationListener((n, h) -> received.add(n), null, null);
        // Setting the same value twice counts once and notifies once, so three calls give two
        // changes.
        simple.setBeanState("one");
        simple.setBeanState("one");
        simple.setBeanState("two");
        assertEquals(2, simple.getNbChanges());
        assertEquals("BeanState:one BeanState:two", states());
        assertEquals(name, received.get(0).getSource());
        // performReset clears the counter, which is read back as 0 through the server.
        simple.performReset();
        simple.setTest(7);
        assertEquals(0, server.getAttribute(name, "NbChanges"));
        assertEquals(7, server.getAttribute(name, "Test"));
    }
}
