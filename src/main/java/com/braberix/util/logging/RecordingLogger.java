/*
 * Keeps every accepted LogRecord in memory instead of printing it, filtered by a mutable threshold
 * in the same way as PrintStreamLogger. All overloads end in the five-argument log, which checks
 * the level and then appends through addRecord. getRecords exposes the live Vector, so callers see
 * records as they arrive and can inspect or clear them.
 */
package com.braberix.util.logging;

import java.util.Vector;

public class RecordingLogger implements Logger
{
    /**
     * Records are only ever appended here; nothing in this class removes them, so the Vector grows
     * with every accepted call.
     */
    protected final Vector records = new Vector();
    /**
     * Must be non-null, because isLoggable calls covers on it.
     */
    protected Level level;

    public RecordingLogger(Level level)
    {
        super();
        this.level = level;
    }

    /* (non-Javadoc)
     * @see com.braberix.util.logging.Logger#getLevel()
     */
    public Level getLevel()
    {
        return level;
    }

    /* (non-Javadoc)
     * @see com.braberix.util.logging.Logger#setLevel(com.braberix.util.logging.Level)
     */
    public void setLevel(Level level)
    {
        this.level = level;
    }

    /* (non-Javadoc)
     * @see com.braberix.util.logging.Logger#isLoggable(com.braberix.util.logging.Level)
     */
    public boolean isLoggable(Level level)
    {
        // The threshold's covers decides whether a message at the given level is kept.
        return this.level.covers(level);
    }

    /* (non-Javadoc)
     * @see com.braberix.util.logging.Logger#log(com.braberix.util.logging.Level, java.lang.String, java.lang.String, java.lang.String, java.lang.Throwable)
     */
    public void log(Level level, String sourceClass, String sourceMethod,
            String message, Throwable thrown)
    {
        if (isLoggable(level))
        {
            // Only records whose level passes the threshold are stored.
            addRecord(new LogRecord( level,sourceClass,sourceMethod,message, thrown));
        }
    }

    /* (non-Javadoc)
     * @see com.braberix.util.logging.Logger#log(com.braberix.util.logging.Level, java.lang.String, java.lang.String, java.lang.String)
     */
    public void log(Level level, String sourceClass, String sourceMethod,
            String message)
    {
        log(level, sourceClass, sourceMethod, message, null);
    }

    /* (non-Javadoc)
     * @see com.braberix.util.logging.Logger#log(com.braberix.util.logging.Level, java.lang.String, java.lang.Throwable)
     */
    public void log(Level level, String message, Throwable thrown)
    {
        log(level, null, null, message, thrown);
    }

    /* (non-Javadoc)
     * @see com.braberix.util.logging.Logger#log(com.braberix.util.logging.Level, java.lang.String)
     */
    public void log(Level level, String message)
    {
        log(level, null, null, message);
    }
    
    public Vector getRecords()
    {
        // Returns the live Vector, not a copy, so later records appear in it and changes made by
        // callers affect this logger.
        return records;
    }

    /**
     * Locks this logger on top of Vector's own per-call locking; subclasses can override to filter
     * or redirect records.
     */
    protected synchronized void addRecord(LogRecord record)
    {
        records.addElement( record );
    }
}
