package com.taldatia.hippo.framework.admin;

import java.util.Hashtable;

/**
   The objects this server shares by name, such as its JMX service URL.
   */
public class ObjectRegistry {
    private static ObjectRegistry instance = new ObjectRegistry();
    private Hashtable objects = new Hashtable();

    public static ObjectRegistry getInstance() {
        return instance;
    }

    public void registerObject(String key, Object value) {
        objects.put(key, value);
    }
}
