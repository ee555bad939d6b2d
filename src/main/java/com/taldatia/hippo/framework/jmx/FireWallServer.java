/*
 * Wraps a real MBeanServer, passes calls on to it, and reports attribute writes as change
 * notifications. setAttribute and setAttributes read the affected values before and after
 * delegating. When a value differs, they send a RemoteChangeNotification through the broadcaster
 * given to the constructor. The other overrides only call the superclass, so creation,
 * registration, operations and reads pass through with no notifications. The _attrs table is
 * scratch state for setAttributes alone, filled and emptied within one synchronized call.
 */
package com.taldatia.hippo.framework.jmx;

import com.sun.jdmk.MBeanServerForwarder;

import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class FireWallServer extends MBeanServerForwarder {
    /**
     * Old values keyed by attribute name, held only during one setAttributes call; the table is
     * shared by all calls, which is why that method is synchronized.
     */
    private Hashtable _attrs = new Hashtable();

    /**
     * Every change notification goes out through this object, so clients must listen on it rather
     * than on the target MBeans to see these changes.
     */
    private NotificationBroadcasterSupport broadcaster;

    /**
     * Creates a new <code>FireWallServer</code> instance.
     *
     */
    public FireWallServer(MBeanServer realserver, NotificationBroadcasterSupport caster) throws IllegalArgumentException {
        // The forwarder keeps realserver as the target of every super call below.
        super(realserver);
        broadcaster = caster;
    }

    /**
     * All four createMBean overloads forward unchanged; values set through constructor arguments
     * raise no notification.
     */
    public ObjectInstance createMBean(String className, ObjectName objectName, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        return super.createMBean(className, objectName, loaderName, params, signature);
    }

    public ObjectInstance createMBean(String className, ObjectName objectName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        return super.createMBean(className, objectName);
    }

    public ObjectInstance createMBean(String className, ObjectName objectName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        return super.createMBean(className, objectName, params, signature);
    }

    public ObjectInstance createMBean(String className, ObjectName objectName, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        return super.createMBean(className, objectName, loaderName);
    }

    /**
     * Both query methods pass straight through.
     */
    public Set queryMBeans(ObjectName objectName, QueryExp queryExp) {
        return super.queryMBeans(objectName, queryExp);
    }

    public Set queryNames(ObjectName objectName, QueryExp queryExp) {
        return super.queryNames(objectName, queryExp);
    }

    /**
     * Reads the attribute, writes it, reads it again, and notifies only when the value really
     * changed. For example, null to 5 notifies, 5 to 5 does not, 5 to null does (5.equals(null) is
     * false), and null to null returns silently. The second read gives the value the MBean
     * actually holds, which can differ from the value passed in.
     */
    public void setAttribute(ObjectName objectName, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        // The read comes first, so if it throws (for instance on an attribute with no getter) the
        // exception escapes and the write never happens.
        Object oldVal = super.getAttribute(objectName, attribute.getName());
        super.setAttribute(objectName, attribute);
        Object newVal = super.getAttribute(objectName, attribute.getName());
        if (oldVal == null) {
            if (newVal == null) {
                return;
            } else {
                RemoteChangeNotification rntf = new RemoteChangeNotification(objectName.toString(),
                        attribute.getName(),
                        oldVal, newVal);
                broadcaster.sendNotification(rntf);
            }
        } else {
            if (!oldVal.equals(newVal)) {
                RemoteChangeNotification rntf = new RemoteChangeNotification(objectName.toString(),
                        attribute.getName(),
                        oldVal, newVal);
                broadcaster.sendNotification(rntf);
            }
        }
    }

    /**
     * Records each attribute's current value and sends the whole list to the real server in one
     * call. It then compares the recorded values with those in the returned list, which holds only
     * the attributes the server reports as set.
     */
    public synchronized AttributeList setAttributes(ObjectName objectName, AttributeList attributeList) throws InstanceNotFoundException, ReflectionException {
        Iterator it = attributeList.iterator();
        while (it.hasNext()) {
            Attribute attr = (Attribute) it.next();
            Object oldValue = null;
            // A failed read is ignored, so one unreadable attribute does not stop the batch.
            try {
                oldValue = super.getAttribute(objectName, attr.getName());
            } catch (Exception ex) {
                //DO NOTHING
            }
            _attrs.put(attr.getName(), oldValue);
        }
        AttributeList newAttrs = super.setAttributes(objectName, attributeList);
        it = newAttrs.iterator();
        while (it.hasNext()) {
            Attribute attr = (Attribute) it.next();
            Object oldVal = _attrs.get(attr.getName());
            // Unlike setAttribute, this skips any attribute with no recorded old value, even if it
            // now has one.
            if (oldVal == null) continue;
            // Compares against the value reported back by the server, without a second read.
            if (!oldVal.equals(attr.getValue())) {
                RemoteChangeNotification rntf = new RemoteChangeNotification(objectName.toString(),
                        attr.getName(),
                        oldVal, attr.getValue());
                broadcaster.sendNotification(rntf);
            }
        }
        // Emptied after each call so that names recorded in this call cannot match in the next
        // one.
        _attrs.clear();
        return newAttrs;
    }

    /**
     * Unregistration passes through and sends no notification of its own.
     */
    public void unregisterMBean(ObjectName objectName) throws InstanceNotFoundException, MBeanRegistrationException {
        super.unregisterMBean(objectName);
    }

    public Integer getMBeanCount() {
        return super.getMBeanCount();
    }

    public MBeanInfo getMBeanInfo(ObjectName objectName) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        return super.getMBeanInfo(objectName);
    }

    /**
     * Both overloads add the listener on the target MBean itself, which is separate from the
     * broadcaster used for change notifications.
     */
    public void addNotificationListener(ObjectName objectName, NotificationListener notificationListener, NotificationFilter notificationFilter, Object handback) throws InstanceNotFoundException {
        super.addNotificationListener(objectName, notificationListener, notificationFilter, handback);
    }

    public void addNotificationListener(ObjectName objectName, ObjectName listener, NotificationFilter notificationFilter, Object handback) throws InstanceNotFoundException {
        super.addNotificationListener(objectName, listener, notificationFilter, handback);
    }

    /**
     * The three deserialize overloads forward unchanged.
     */
    public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] bytes) throws InstanceNotFoundException, OperationsException, ReflectionException {
        return super.deserialize(className, loaderName, bytes);
    }

    public ObjectInputStream deserialize(String className, byte[] bytes) throws OperationsException, ReflectionException {
        return super.deserialize(className, bytes);
    }

    public ObjectInputStream deserialize(ObjectName objectName, byte[] bytes) throws InstanceNotFoundException, OperationsException {
        return super.deserialize(objectName, bytes);
    }

    /**
     * Reads are passed through unchanged; setAttribute and setAttributes call super.getAttribute
     * directly, so their reads skip this override.
     */
    public Object getAttribute(ObjectName objectName, String attributeName) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        return super.getAttribute(objectName, attributeName);
    }

    public AttributeList getAttributes(ObjectName objectName, String[] attributeNames) throws InstanceNotFoundException, ReflectionException {
        return super.getAttributes(objectName, attributeNames);
    }

    public String getDefaultDomain() {
        return super.getDefaultDomain();
    }

    public ObjectInstance getObjectInstance(ObjectName objectName) throws InstanceNotFoundException {
        return super.getObjectInstance(objectName);
    }

    /**
     * The four instantiate overloads forward unchanged; objects made this way are not registered.
     */
    public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException {
        return super.instantiate(className, loaderName, params, signature);
    }

    public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException, MBeanException {
        return super.instantiate(className, params, signature);
    }

    public Object instantiate(String className) throws ReflectionException, MBeanException {
        return super.instantiate(className);
    }

    public Object instantiate(String className, ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException {
        return super.instantiate(className, loaderName);
    }

    /**
     * Operations go straight through, so an attribute changed by an operation raises no
     * notification here.
     */
    public Object invoke(ObjectName objectName, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
        return super.invoke(objectName, operationName, params, signature);
    }

    public boolean isInstanceOf(ObjectName objectName, String className) throws InstanceNotFoundException {
        return super.isInstanceOf(objectName, className);
    }

    public boolean isRegistered(ObjectName objectName) {
        return super.isRegistered(objectName);
    }

    /**
     * Registration is forwarded unchanged.
     */
    public ObjectInstance registerMBean(Object object, ObjectName objectName) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
        return super.registerMBean(object, objectName);
    }

    public void removeNotificationListener(ObjectName objectName, NotificationListener notificationListener) throws InstanceNotFoundException, ListenerNotFoundException {
        super.removeNotificationListener(objectName, notificationListener);
    }

    public void removeNotificationListener(ObjectName objectName, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException {
        super.removeNotificationListener(objectName, listener);
    }
}
