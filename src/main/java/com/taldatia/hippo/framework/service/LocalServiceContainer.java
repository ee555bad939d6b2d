package com.taldatia.hippo.framework.service;

import java.util.WeakHashMap;

public class LocalServiceContainer {
    private static WeakHashMap<String,Object> services = new WeakHashMap<String, Object>();

    public static void registerService(String name,Object service){
        services.put(name,service);
    }
    public static void unregisterService(String name){
        services.remove(name);
    }

    public static WeakHashMap<String, Object> list() {
        return services;
    }

    public static Object lookupService(String name){
        return services.get(name);
    }

}
