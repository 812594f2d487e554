/*
 * Renders a LogRecord as text. Class and method names that pass StringTools.isValidString each
 * come first with a leading space. Then come a new line, the level and a colon, the message, and
 * the throwable on its own line if one is present.
 */
package com.braberix.util.logging;

import com.braberix.util.StringTools;

public class AndroidRecordFormat implements LogRecordFormat
{
	public String format(LogRecord record)
	{
		StringBuffer buffer = new StringBuffer();
		appendText(record.getSourceClassName(),buffer);
		appendText(record.getSourceMethodName(), buffer);
		appendLevel(record.getLevel(),buffer);
		appendText(record.getMessage(), buffer);
		appendThrown(record.getThrown(),buffer);
		return buffer.toString();
	}	
	
	private void appendLevel(Level level, StringBuffer buffer)
	{
		buffer.append('\n').append(level).append(':');
	}
	    
	private void appendText(String value, StringBuffer buffer)
	{
		// Null or unusable parts are left out whole, along with their separating space.
		if (StringTools.isValidString(value)) 
    	{
        	buffer.append(' ').append(value);
    	}			
	}
	
	private void appendThrown(Throwable thrown, StringBuffer buffer)
	{
		if (thrown != null)
		{
			// Only the throwable's toString is appended, not its stack trace.
			buffer.append('\n').append(thrown);
		}
	}	
}
