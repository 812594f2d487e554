/*
 * Filters messages by a mutable threshold, formats each accepted LogRecord with the given
 * LogRecordFormat, and prints the text as one println on the stream. Every overload funnels into
 * the five-argument log, which builds the record only after the level check. emit is synchronized,
 * so records sent through one logger do not interleave.
 */
package com.braberix.util.logging;

import java.io.PrintStream;

public class PrintStreamLogger implements Logger
{
    private final PrintStream stream;
    private final LogRecordFormat format;
	/**
	 * Must be non-null, because isLoggable calls covers on it.
	 */
	private Level level;

    public PrintStreamLogger(PrintStream stream, LogRecordFormat format, Level level)
    {
        super();
        this.stream = stream;
        this.format = format;
		this.level = level; 
    }
    public Level getLevel()
    {
        return level;
    }
    public void setLevel(Level level)
    {
        this.level = level;
    }
    public boolean isLoggable(Level level)
    {
    	// The threshold's covers decides; the argument level is the message's level.
    	return this.level.covers(level); 
    }
    public void log(Level level, String sourceClass, String sourceMethod,String message, Throwable thrown)
    {
		if (isLoggable(level))
		{
			// The record is built only after the level check passes, so filtered calls allocate
			// nothing.
			emit( new LogRecord(level, sourceClass, sourceMethod, message, thrown) );
		}        
    }
	public void log(Level level, String sourceClass, String sourceMethod,String message)
	{
		log(level,sourceClass,sourceMethod,message,null);
	}
    public void log(Level level, String message, Throwable thrown)
    {
		log(level,null,null,message,thrown);
    }
    public void log(Level level, String message)
    {
		log(level,null,null,message);
    }

    public PrintStream getStream()
    { 
        return stream;
    }
    
    /**
     * Locks this logger, so other writers to the same stream can still interleave; subclasses can
     * override to send records elsewhere.
     */
    protected synchronized void emit(LogRecord record)
    {
        String message = format.format(record);
        stream.println( message );
    }

}
