package com.braberix.headstart.spi;

import com.braberix.util.logging.Logger;

/**
 * Hands out the loggers of the library.
 */
public interface LoggerManager
{
    /**
     * Looks up a logger by name.
     */
    public Logger getLogger(String name);

    /**
     * Looks up a logger by class.
     */
    public Logger getLogger(Class clazz);
}
