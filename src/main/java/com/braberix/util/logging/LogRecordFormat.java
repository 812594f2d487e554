/*
 * Contract for turning one log record into a string.
 */
package com.braberix.util.logging;

public interface LogRecordFormat
{
    public String format(LogRecord record);
}
