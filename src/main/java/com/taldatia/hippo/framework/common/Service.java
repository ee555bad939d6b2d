/*
 * The start and stop calls shared by every framework service.
 */
package com.taldatia.hippo.framework.common;

public interface Service
{
    public void start() throws Exception;

    public void stop() throws Exception;
}
