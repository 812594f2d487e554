/*
 * Puts the package's Logger contract on top of a log4j logger looked up by name, turning each
 * Level into a log4j level and back. Both mappings are threshold ladders: each test is an upper
 * bound, and the first bound a value fits selects the result. isLoggable checks the inherited
 * effective level, while getLevel reports only the level set on this logger. getLevelAsString
 * gives a one-letter tag for a Level.
 */
package com.braberix.util.logging;

public class AndroidLogger implements Logger
{
	private final org.apache.log4j.Logger delegate;

	public AndroidLogger(String name)
	{
		this.delegate = org.apache.log4j.Logger.getLogger(name);
	}

	public Level getLevel()
	{

		// log4j returns null when no level was set on this logger itself, and fromLog4jLevel maps
		// that null to INFO.
		return fromLog4jLevel(delegate.getLevel());

	}

	public void setLevel(Level level)
	{
		delegate.setLevel(toLog4jLevel(level));
	}

	public boolean isLoggable(Level level)
	{

		// The effective level walks up the log4j hierarchy, so an unset logger inherits its
		// parent's threshold here.
		return fromLog4jLevel(delegate.getEffectiveLevel()).covers(level);

	}

	public void log(Level level, String sourceClass, String sourceMethod, String message, Throwable thrown)
	{
		// Filtering uses this package's covers rule on the mapped level before log4j applies its
		// own check.
		if (isLoggable(level))
		{
			if (thrown == null)
			{
				delegate.log(toLog4jLevel(level), message);
			}
			else
			{
				delegate.log(toLog4jLevel(level), message, thrown);
			}
		}
	}

	public void log(Level level, String sourceClass, String sourceMethod, String message)
	{
		log(level, sourceClass, sourceMethod, message, null);
	}

	public void log(Level level, String message)
	{
		log(level, null, null, message);
	}

	public void log(Level level, String message, Throwable thrown)
	{
		log(level, null, null, message, thrown);
	}

	public static String getLevelAsString(Level level)
	{
		// FINEST, FINER and ALL give "V", FINE "D", INFO "I", WARNING "W", SEVERE "E"; any other
		// level, null included, gives "S".
		return Level.FINEST.equals(level) || Level.FINER.equals(level) || Level.ALL.equals(level)
				? "V"
				: Level.FINE.equals(level)
						? "D"
						: Level.INFO.equals(level)
								? "I"
								: Level.WARNING.equals(level)
										? "W"
										: Level.SEVERE.equals(level) ? "E" : "S";
	}

	public static org.apache.log4j.Level toLog4jLevel(Level level)
	{
		// null maps to INFO. A level above FINEST but not above FINE maps to DEBUG, and anything
		// above SEVERE maps to OFF.
		return level == null
				? org.apache.log4j.Level.INFO
				:
				level.value <= Level.ALL.value
						? org.apache.log4j.Level.ALL
						:
						level.value <= Level.FINEST.value
								? org.apache.log4j.Level.TRACE
								:
								level.value <= Level.FINE.value
										? org.apache.log4j.Level.DEBUG
										:
										level.value <= Level.INFO.value
												? org.apache.log4j.Level.INFO
												:
												level.value <= Level.WARNING.value
														? org.apache.log4j.Level.WARN
														:
														level.value <= Level.SEVERE.value
																? org.apache.log4j.Level.ERROR
																: org.apache.log4j.Level.OFF;
	}

	public static Level fromLog4jLevel(org.apache.log4j.Level level)
	{
		// The reverse ladder: null maps to INFO, DEBUG to FINE and TRACE to FINEST, and log4j's
		// FATAL, ranked above ERROR, maps to OFF.
		return level == null
				? Level.INFO
				:
				level.toInt() <= org.apache.log4j.Level.ALL_INT
						? Level.ALL
						:
						level.toInt() <= org.apache.log4j.Level.TRACE_INT
								? Level.FINEST
								:
								level.toInt() <= org.apache.log4j.Level.DEBUG_INT
										? Level.FINE
										:
										level.toInt() <= org.apache.log4j.Level.INFO_INT
												? Level.INFO
												:
												level.toInt() <= org.apache.log4j.Level.WARN_INT
														? Level.WARNING
														:
														level.toInt() <= org.apache.log4j.Level.ERROR_INT
																? Level.SEVERE
																: Level.OFF;
	}
}
