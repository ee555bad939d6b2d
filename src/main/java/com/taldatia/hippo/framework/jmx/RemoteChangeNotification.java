/*
 * Attribute change notification that carries the changed MBean's name as a string, a sequence
 * number shared across the process and an optional agent label. The name string is used as source,
 * message and user data, and the attribute type is always "java.lang.Object".
 */
package com.taldatia.hippo.framework.jmx;

import javax.management.AttributeChangeNotification;

public class RemoteChangeNotification extends AttributeChangeNotification {

    /**
     * Shared by all instances; the first notification gets 1.
     */
    private static long sequence = 0;

    private String sourceAgent;

    public RemoteChangeNotification(String objectName, String attrName, Object oldVal, Object newVal) {
        super(objectName,
                getSeq(),
                System.currentTimeMillis(),
                objectName,
                attrName,
                "java.lang.Object",
                oldVal,
                newVal);
        // The name is stored as user data so that getObjectName can return it.
        this.setUserData(objectName);
    }


    /**
     * Synchronized so that concurrent constructors never receive the same number.
     */
    private static synchronized long getSeq() {
        sequence++;
        return sequence;
    }

    public void setAgent(String agent) {
        this.sourceAgent = agent;
    }

    public String getAgent() {
        return sourceAgent;
    }

    public String getObjectName() {
        // objectName is stored as userData
        return (String) getUserData();
    }

    /**
     * For example, "From d:type=x on null. Attribute Size=3" when setAgent has not been called.
     */
    public String toString() {
        return "From "
                + getObjectName()
                + " on "
                + getAgent()
                + ". "
                + "Attribute "
                + getAttributeName()
                + "="
                + getNewValue();
    }
}
