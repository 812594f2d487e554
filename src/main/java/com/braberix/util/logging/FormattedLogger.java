package com.braberix.util.logging;

/**
 * Prints each accepted record in the given format to the standard output.
 */
public class FormattedLogger extends PrintStreamLogger
{
    public FormattedLogger(LogRecordFormat format, Level level)
    {
        // Always writes to System.out; the level decides which records are printed.
        super(System.out, format, level);
    }
}
