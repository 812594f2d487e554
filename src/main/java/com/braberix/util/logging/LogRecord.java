/*
 * Carries one log message with its level, the source class and method, an optional throwable and
 * its creation time, all fixed when the record is built.
 */
package com.braberix.util.logging;

import java.util.Date;

/**
 * One logged message with its level, source and the time it was made.
 */
public class LogRecord
{
    private final Level level;
    private final String sourceClassName;
    private final String sourceMethodName;
    private final String message;
    private final Throwable thrown;
    /**
     * The timestamp is taken when the record is constructed, not when a logger later writes it.
     */
    private final Date date = new Date();

    /**
     * No argument is checked, so any of these fields may be null.
     */
    public LogRecord(Level level, String sourceClassName, String sourceMethodName, String message, Throwable thrown)
    {
        this.level = level;
        this.sourceClassName = sourceClassName;
        this.sourceMethodName = sourceMethodName;
        this.message = message;
        this.thrown = thrown;
    }

    public Level getLevel()
    {
        return level;
    }

    public String getSourceClassName()
    {
        return sourceClassName;
    }

    public String getSourceMethodName()
    {
        return sourceMethodName;
    }

    public String getMessage()
    {
        return message;
    }

    public Throwable getThrown()
    {
        return thrown;
    }

    public Date getDate()
    {
        return date;
    }
}
