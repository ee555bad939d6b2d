/*
 * Local lifecycle contract: a logger getter and setter plus init, start and stop steps, each
 * allowed to throw.
 */
package com.taldatia.hippo.framework.service;

import com.taldatia.hippo.framework.logging.Logger;

public interface DefaultLocalServiceIFC {
    public Logger getLogger();
    public void setLogger(Logger logger);
    public void init()throws Exception;
    public void start() throws Exception;
    public void stop() throws Exception;
}
