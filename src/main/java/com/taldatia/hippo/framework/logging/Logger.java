/*
 * Wraps a log4j Logger so that framework code logs through its own type, and every method forwards
 * to the wrapped logger.
 */
package com.taldatia.hippo.framework.logging;

import org.apache.log4j.Category;

/**
 * The framework's logger, written over a log4j Logger.
 */
public class Logger
{
    private org.apache.log4j.Logger logger;

    /**
     * Protected, so instances come from the static factories or subclasses.
     */
    protected Logger(org.apache.log4j.Logger logger)
    {
        this.logger = logger;
    }

    public static Logger getLogger(Class clazz)
    {
        // Each call creates a new wrapper, though log4j returns the same underlying logger for the
        // same name.
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    public static Logger getLogger(String name)
    {
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }

    public static Logger getDefaultLogger()
    {
        return new Logger(org.apache.log4j.Logger.getRootLogger());
    }

    public Category getCategory()
    {
        return logger;
    }

    public void debug(Object message)
    {
        logger.debug(message);
    }

    public void info(Object message)
    {
        logger.info(message);
    }

    public void warn(Object message)
    {
        logger.warn(message);
    }

    public void error(Object message)
    {
        logger.error(message);
    }

    public void error(Object message, Throwable t)
    {
        logger.error(message, t);
    }

    public void exception(Throwable t)
    {
        // The throwable's message, which may be null, becomes the log message.
        logger.error(t.getMessage(), t);
    }
}
