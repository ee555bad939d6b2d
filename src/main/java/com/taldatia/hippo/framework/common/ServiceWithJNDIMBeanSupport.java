/*
 * Base for MBean services that publish an object under a dotted JNDI name. getJNDIFullName builds
 * that name from the optional context name and the configured name. bindService and unbindService
 * turn it into a slash-separated path, walk its intermediate contexts, then bind or unbind the
 * last component. Subclasses must supply getServerRef, the object that gets bound, and may
 * override getContextName to add a prefix.
 */
package com.taldatia.hippo.framework.common;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

public abstract class ServiceWithJNDIMBeanSupport extends ServiceMBeanSupport {
    protected String serviceJNDIName = null;
    protected String logFileName = null;

    public ServiceWithJNDIMBeanSupport() {
        super();
    }

    public String getJNDIName() {
        return this.serviceJNDIName;
    }

    public void setJNDIName(String name) {
        this.serviceJNDIName = name;
    }

    /**
     * With context "app" and name "orders" this gives "app.orders"; a null or empty context yields
     * the bare name.
     */
    public String getJNDIFullName() {
        String contextName = getContextName();
        if (contextName == null || contextName.length() == 0) {
            return getJNDIName();
        } else {
            return contextName + "." + getJNDIName();
        }
    }

    public void setLogFileName(String name) {
        this.logFileName = name;
    }

    public String getLogFileName() {
        return this.logFileName;
    }

    protected String getContextName() {
        return null;
    }

    public abstract Object getServerRef();

    protected void unbindService() throws Exception {
        String jndiName = getJNDIFullName();
        // Dots become slashes, so "a.b.c" splits into three components.
        CompositeName cname = new CompositeName(jndiName.replace('.', '/'));
        Context initContext = new InitialContext();
        Context tmpContext = initContext;
        // Only the intermediate components are looked up; if one is missing, the error is logged
        // and nothing is unbound.
        for (int i = 0; i < cname.size() - 1; i++) {
            try {
                tmpContext = (Context) tmpContext.lookup(cname.get(i));
            } catch (NamingException e) {
                log.exception(e);
                return;
            }
        }
        try {
            tmpContext.unbind(cname.get(cname.size()-1));
        } catch (NamingException e) {
            log.exception(e);
            return;
        }
    }

    protected void bindService() throws Exception {
        String jndiName = getJNDIFullName();
        CompositeName cname = new CompositeName(jndiName.replace('.', '/'));
        Context initContext = new InitialContext();
        Context tmpContext = initContext;
        for (int i = 0; i < cname.size() - 1; i++) {
            try {
                tmpContext = tmpContext.createSubcontext(cname.get(i));
            } catch (NameAlreadyBoundException e) {
                // If the subcontext already exists it is reused, so binding twice under the same
                // path still works.
                tmpContext = (Context) tmpContext.lookup(cname.get(i));
            }
        }
        try {
            tmpContext.bind(cname.get(cname.size()-1), getServerRef());
        } catch (NameAlreadyBoundException e) {
            // An existing binding is replaced rather than treated as an error.
            log.info("rebind " + cname.get(cname.size()-1));
            tmpContext.rebind(cname.get(cname.size()-1), getServerRef());
        }
    }

    protected Object lookupService(String jndiName) throws Exception {
        Context initContext = new InitialContext();
        // No context prefix is added, so callers pass the full dotted name.
        return initContext.lookup(jndiName.replace('.', '/'));
    }
}// ServiceWithJNDIMBeanSupport
