package com.braberix.util.logging;

import com.braberix.headstart.spi.LoggerManager;

/** Simple version of the LoggerManager SPI. It returns a single instance of FormattedLogger
 * for all the calls to getLogger(). */
public class DefaultLoggerManager implements LoggerManager
{
    /**
     * One static logger is shared by every instance and every name, so a level change affects all
     * callers.
     */
    private static Logger logger = new FormattedLogger(new DateRecordFormat(), Level.INFO);
	
	public DefaultLoggerManager()
	{
		super();
	}
	
	/* (non-Javadoc)
	 * @see com.braberix.headstart.spi.LoggerManager#getLogger(java.lang.String)
	 */
	public Logger getLogger(String name)
	{
		return logger;
	}

	/* (non-Javadoc)
	 * @see com.braberix.headstart.spi.LoggerManager#getLogger(java.lang.Class)
	 */
	public Logger getLogger(Class clazz)
	{
		return logger;
	}
}
