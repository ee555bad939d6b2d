package com.taldatia.hippo.framework.util;

import java.util.Vector;

/**
 * The live objects of this server, such as its open sockets.
 */
public class SystemInfo
{
    private static Vector objects = new Vector();

    public static void registerObject(Object obj)
    {
        objects.addElement(obj);
    }

    public static void removeObject(Object obj)
    {
        objects.removeElement(obj);
    }
}
