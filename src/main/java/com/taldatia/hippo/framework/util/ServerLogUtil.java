/*
 * Static helper that forwards debug messages to a single logger shared across all callers.
 */
package com.taldatia.hippo.framework.util;

import com.taldatia.hippo.framework.logging.Logger;

public class ServerLogUtil
{
    private static final Logger log = Logger.getLogger(ServerLogUtil.class);

    public static void debug(String message)
    {
        log.debug(message);
    }
}
