package com.braberix.util.logging;

import com.braberix.headstart.spi.LoggerManager;

/**
 * Where the library's classes take their loggers from.
 */
public class ApplicationLogger
{
    /**
     * One manager is shared by every class; names go to it unchanged.
     */
    private static final LoggerManager manager = new DefaultLoggerManager();

    private ApplicationLogger()
    {
        super();
    }

    public static Logger getLogger(String name)
    {
        return manager.getLogger(name);
    }
}
