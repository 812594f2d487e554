/*
 * Renders a LogRecord as text. It begins with the record's date and time from DateFormats, then
 * the valid class and method names, then a new line with the level and a colon, the message, and
 * any throwable on its own line. The layout follows AndroidRecordFormat, with the timestamp in
 * front.
 */
package com.braberix.util.logging;

import com.braberix.util.DateFormats;
import com.braberix.util.StringTools;

import java.util.Date;

public class DateRecordFormat implements LogRecordFormat
{

    public DateRecordFormat()
    {
        super();
    }
    
    public String format(LogRecord record)
    {
        StringBuffer buffer = new StringBuffer();
        appendDate(record.getDate(), buffer);
        appendText(record.getSourceClassName(), buffer);
        appendText(record.getSourceMethodName(), buffer);
        appendLevel(record.getLevel(), buffer);
        appendText(record.getMessage(), buffer);
        appendThrown(record.getThrown(), buffer);
        
        return buffer.toString();
    }

    private void appendDate(Date date, StringBuffer buffer)
    {
    	// The date opens the line with no leading space; the time goes through appendText, so it
    	// is space-separated and omitted if formatTime returns an unusable string.
    	buffer.append(DateFormats.formatDate(date));
    	appendText(DateFormats.formatTime(date), buffer);
    }
    
    private void appendLevel(Level level, StringBuffer buffer)
    {
        buffer.append('\n').append(level).append(':');        
    }
    
    private void appendText(String value, StringBuffer buffer)
    {
    	// Skipping invalid values keeps missing source names from leaving double spaces.
    	if (StringTools.isValidString(value)) 
    	{
        	buffer.append(' ').append(value);
    	}
    }
    
    private void appendThrown(Throwable thrown, StringBuffer buffer)
    {
        if (thrown != null)
        {
            // Appending the Throwable writes its toString only, so no stack trace appears.
            buffer.append('\n').append(thrown);
        }
    }

}
