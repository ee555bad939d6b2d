/*
 * Declares bootstrap management operations: reading and setting string properties, publishing a
 * message by id and body, and shutting down.
 */
package com.taldatia.hippo.framework;

public interface BootstrapMBean
{
    /**
     * Name in JMX "domain:key=value" form.
     */
    String OBJECT_NAME = "Framework:name=Bootstrap";

    String setProperty(String key, String value);
    String getProperty(String key, String def);
    String getProperty(String key);

    public void publish(String msgId, String msgBdy);

    public void shutdown();
}
