/*
 * Copies the attribute values held in a BService onto an MBean that is already registered. It
 * first maps each writable MBean attribute name to its declared type name, then walks the
 * BService's attribute names and skips any name that is not in that map. A String value is
 * converted to the declared type through a java.beans property editor before it is set. typeOf
 * turns a type name into a Class for the editor lookup, checking primitives first.
 */
package com.taldatia.hippo.framework.admin;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
   Applies the attributes of a BService to the writable attributes of its MBean;
   the others stay in the BService only.
   */
public class ServiceConfiguration {
    /**
     * Class.forName cannot load names such as "int" or "boolean", so typeOf compares against
     * getName() of these primitive classes first.
     */
    private static final Class[] PRIMITIVES = {boolean.class, double.class, float.class,
                                               long.class, int.class, short.class,
                                               byte.class, char.class};

    public static BService configuration(MBeanServer mbeanServer, ObjectName objectName,
                                         BService bservice) throws Exception {
        MBeanAttributeInfo[] infos = mbeanServer.getMBeanInfo(objectName).getAttributes();
        // Holds name to declared type name, for writable attributes only; a read-only or unknown
        // name gets null here and is skipped by the loop.
        Hashtable writable = new Hashtable();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].isWritable()) {
                writable.put(infos[i].getName(), infos[i].getType());
            }
        }
        for (Iterator names = bservice.getAttributes(); names.hasNext();) {
            String name = (String) names.next();
            String type = (String) writable.get(name);
            if (type == null) {
                continue;
            }
            Object value = bservice.getAttribute(name);
            if (value instanceof String) {
                // Example from the tests: " 42 " for an int attribute is trimmed, the int editor
                // gives Integer 42, and that is what gets set; with no editor the String goes
                // through unchanged.
                PropertyEditor editor = PropertyEditorManager.findEditor(typeOf(type));
                if (editor != null) {
                    editor.setAsText(((String) value).trim());
                    value = editor.getValue();
                }
            }
            // Each attribute is set in its own call, so an exception here leaves the attributes
            // set earlier in place.
            mbeanServer.setAttribute(objectName, new Attribute(name, value));
        }
        // The same BService instance comes back; nothing in it is changed.
        return bservice;
    }

    private static Class typeOf(String typeName) throws ClassNotFoundException {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i].getName().equals(typeName)) {
                return PRIMITIVES[i];
            }
        }
        return Class.forName(typeName);
    }
}
