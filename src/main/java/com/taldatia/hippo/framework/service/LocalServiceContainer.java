/*
 * Keeps one process-wide, unsynchronized map from name to service object; registering an existing
 * name replaces its entry, and list returns the live map rather than a copy.
 */
package com.taldatia.hippo.framework.service;

import java.util.HashMap;

public class LocalServiceContainer {
    private static HashMap<String,Object> services = new HashMap<String, Object>();

    public static void registerService(String name,Object service){
        services.put(name,service);
    }
    public static void unregisterService(String name){
        services.remove(name);
    }

    public static HashMap<String, Object> list() {
        return services;
    }

    public static Object lookupService(String name){
        return services.get(name);
    }

}
