/*
 * Tests the logging package by what its loggers print and which levels they let through. The first
 * test shows that ApplicationLogger returns one shared instance whatever name is asked for, and it
 * captures a FormattedLogger's dated output by swapping System.out. The second test shows that
 * PrintStreamLogger and RecordingLogger drop records below their threshold. The third pins the
 * mapping between these levels and log4j levels, and the one-letter names AndroidLogger gives each
 * level.
 */
package com.braberix.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggingTest {

    @Test
    public void applicationLoggerHandsOutOneDatedInfoLogger() {
        // The name does not choose the logger: asking for "b" returns the same instance. That
        // instance's threshold lets INFO through but not FINE.
        Logger logger = ApplicationLogger.getLogger("a");
        assertSame(logger, ApplicationLogger.getLogger("b"));
        assertTrue(logger.isLoggable(Level.INFO));
        assertFalse(logger.isLoggable(Level.FINE));
        // System.out is swapped for a capturing stream and put back in finally, so a failing log
        // call cannot leave later tests writing into the buffer.
        PrintStream saved = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            // The logger keeps the stream it was made with, so only a fresh one sees the capture.
            new FormattedLogger(new DateRecordFormat(), Level.INFO).log(Level.WARNING, "Cls", "run", "it failed",
                    new IllegalStateException("x"));
        } finally {
            System.setOut(saved);
        }
        String text = captured.toString();
        // Expected layout: a millisecond timestamp, the class and the method on the first line,
        // then "LEVEL: message", then the throwable's toString. Because matches() must cover the
        // whole text, only whitespace may follow "x".
        assertTrue(text, text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} Cls run\nWARNING: it failed\n"
                + "java.lang.IllegalStateException: x\\s*"));
    }

    @Test
    public void printStreamAndRecordingLoggersFilterByLevel() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStreamLogger printer = new PrintStreamLogger(new PrintStream(out, true), new AndroidRecordFormat(), Level.FINE);
        // FINER is below the FINE threshold, so this writes nothing. The next call passes a null
        // method, and the header comes out as a space plus the class.
        printer.log(Level.FINER, "hidden");
        printer.log(Level.FINE, "Cls", null, "shown");
        // This line ends with the platform separator, while the dated format above ended its
        // header with a bare \n.
        assertEquals(" Cls\nFINE: shown" + System.lineSeparator(), out.toString());

        RecordingLogger recorder = new RecordingLogger(Level.WARNING);
        recorder.log(Level.INFO, "dropped");
        // INFO is below WARNING and is dropped. SEVERE with a throwable is kept, so exactly one
        // record is stored.
        recorder.log(Level.SEVERE, "kept", new RuntimeException());
        assertEquals(1, recorder.getRecords().size());
        LogRecord record = (LogRecord) recorder.getRecords().elementAt(0);
        assertEquals("kept", record.getMessage());
        assertSame(Level.SEVERE, record.getLevel());
        // OFF refuses even SEVERE, and ALL then admits FINEST, so setLevel retunes a logger that
        // already holds records.
        recorder.setLevel(Level.OFF);
        recorder.log(Level.SEVERE, "off");
        assertEquals(1, recorder.getRecords().size());
        recorder.setLevel(Level.ALL);
        assertTrue(recorder.isLoggable(Level.FINEST));
    }

    @Test
    public void androidLoggerMapsLevelsToLog4j() {
        assertEquals(org.apache.log4j.Level.ALL, AndroidLogger.toLog4jLevel(Level.ALL));
        assertEquals(org.apache.log4j.Level.TRACE, AndroidLogger.toLog4jLevel(Level.FINEST));
        assertEquals(org.apache.log4j.Level.DEBUG, AndroidLogger.toLog4jLevel(Level.FINER));
        assertEquals(org.apache.log4j.Level.DEBUG, AndroidLogger.toLog4jLevel(Level.FINE));
        // A null level maps to INFO, and FINER and FINE both collapse to DEBUG, so the mapping
        // cannot be undone exactly: DEBUG comes back as FINE, and FATAL comes back as OFF rather
        // than SEVERE.
        assertEquals(org.apache.log4j.Level.INFO, AndroidLogger.toLog4jLevel(null));
        assertEquals(org.apache.log4j.Level.WARN, AndroidLogger.toLog4jLevel(Level.WARNING));
        assertEquals(org.apache.log4j.Level.ERROR, AndroidLogger.toLog4jLevel(Level.SEVERE));
        assertEquals(org.apache.log4j.Level.OFF, AndroidLogger.toLog4jLevel(Level.OFF));
        assertSame(Level.FINEST, AndroidLogger.fromLog4jLevel(org.apache.log4j.Level.TRACE));
        assertSame(Level.FINE, AndroidLogger.fromLog4jLevel(org.apache.log4j.Level.DEBUG));
        assertSame(Level.WARNING, AndroidLogger.fromLog4jLevel(org.apache.log4j.Level.WARN));
        assertSame(Level.OFF, AndroidLogger.fromLog4jLevel(org.apache.log4j.Level.FATAL));
        assertEquals("V", AndroidLogger.getLevelAsString(Level.FINER));
        assertEquals("D", AndroidLogger.getLevelAsString(Level.FINE));
        assertEquals("E", AndroidLogger.getLevelAsString(Level.SEVERE));
        // A null level is named "S", while FINER gets "V" and FINE gets "D".
        assertEquals("S", AndroidLogger.getLevelAsString(null));

        // An AndroidLogger instance keeps its own level. Once set to WARNING it filters INFO and
        // passes SEVERE.
        AndroidLogger logger = new AndroidLogger("test.android");
        logger.setLevel(Level.WARNING);
        assertSame(Level.WARNING, logger.getLevel());
        assertFalse(logger.isLoggable(Level.INFO));
        assertTrue(logger.isLoggable(Level.SEVERE));
    }
}
