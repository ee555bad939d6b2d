/*
 * Puts FireWallServer in front of an MBean server holding a Simple and checks that attribute
 * writes through it report only values that differ from the current one. The broadcaster records
 * each notification's text instead of sending it.
 */
package com.taldatia.hippo.framework.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldatia.hippo.framework.admin.Simple;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class FireWallServerTest {
    @Test
    void onlyChangedValuesAreReported() throws Exception {
        final List<String> sent = new ArrayList<String>();
        MBeanServer server = MBeanServerFactory.newMBeanServer("f");
        ObjectName name = new ObjectName("f:service=Simple");
        server.registerMBean(new Simple(), name);
        FireWallServer firewall = new FireWallServer(server, new NotificationBroadcasterSupport() {
            public void sendNotification(Notification n) {
                sent.add(n.toString());
            }
        });
        // A fresh Simple already holds this value, so this write reports nothing; the next write,
        // to "one", is reported.
        firewall.setAttribute(name, new Attribute("BeanState", "initial state"));
        firewall.setAttribute(name, new Attribute("BeanState", "one"));
        AttributeList list = new AttributeList();
        list.add(new Attribute("BeanState", "one"));
        list.add(new Attribute("Test", Integer.valueOf(4)));
        // Inside the list, the unchanged BeanState is skipped and Test=4 is reported, which leaves
        // exactly two entries in order.
        firewall.setAttributes(name, list);
        assertEquals("[From f:service=Simple on null. Attribute BeanState=one, "
                + "From f:service=Simple on null. Attribute Test=4]", sent.toString());
    }
}
