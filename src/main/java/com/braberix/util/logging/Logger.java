/*
 * Sets out the logging contract used across the package: a mutable threshold Level, a test of
 * whether a level passes it, and four log overloads that differ only in whether source class,
 * method and a throwable are given.
 */
package com.braberix.util.logging;

public interface Logger
{
    /**
     * @return Returns the level.
     */
    public abstract Level getLevel();

    /**
     * @param level The level to set.
     */
    public abstract void setLevel(Level level);

    /**
     * Answers whether a message at the given level would pass this logger's current threshold.
     */
    public abstract boolean isLoggable(Level level);

    /**
     * The full form; the shorter overloads leave out source names or throwable, and the shown
     * implementations pass null for them.
     */
    public abstract void log(Level level, String sourceClass,
            String sourceMethod, String message, Throwable thrown);

    public abstract void log(Level level, String sourceClass,
            String sourceMethod, String message);

    public abstract void log(Level level, String message, Throwable thrown);

    public abstract void log(Level level, String message);

}
