package com.taldatia.hippo.framework.util;

import java.util.Hashtable;

/**
 * The settings handed to a service before it starts.
 */
public class Context
{
    private Hashtable objects = new Hashtable();

    public void setObject(String key, Object value)
    {
        objects.put(key, value);
    }

    public Object getObject(String key)
    {
        return objects.get(key);
    }
}
