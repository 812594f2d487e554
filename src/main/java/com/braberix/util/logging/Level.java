package com.braberix.util.logging;

/**
 * Logging levels, finest first; a logger set to a level keeps records of that level and above.
 */
public class Level
{
    /**
     * ALL and OFF sit at the int limits so that every level lies above ALL and below OFF.
     */
    public static final Level ALL = new Level("ALL", Integer.MIN_VALUE);
    public static final Level FINEST = new Level("FINEST", 300);
    public static final Level FINER = new Level("FINER", 400);
    public static final Level FINE = new Level("FINE", 500);
    public static final Level INFO = new Level("INFO", 800);
    public static final Level WARNING = new Level("WARNING", 900);
    public static final Level SEVERE = new Level("SEVERE", 1000);
    public static final Level OFF = new Level("OFF", Integer.MAX_VALUE);

    public final int value;
    private final String name;

    /**
     * Protected so that a subclass can add levels between these values.
     */
    protected Level(String name, int value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * True when a record of the given level passes a threshold of this level.
     */
    public boolean covers(Level level)
    {
        // A threshold of OFF passes nothing, even a record at OFF. A threshold of INFO passes
        // WARNING (900 >= 800) but not FINE (500).
        return level.value >= value && value != OFF.value;
    }

    public String toString()
    {
        return name;
    }
}
