package com.braberix.util.io.codec;

import com.braberix.util.io.DataCodec;
import com.braberix.util.io.ResourceFormat;
import com.braberix.util.io.ResourceWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Properties formatter.
 * <p>
 * Using a supplied data container this formatter writes its data to the output
 * stream passed into the '{@link PropertiesCodec#write(Object,java.io.OutputStream)}'
 * method or accessed from the supplied input stream when ever the '{@link PropertiesCodec#read(java.io.InputStream)}'
 * is called. The supplied input and output streams are wrapped by character stream
 * readers and writers using the charset given in the constructor, so the stream
 * charset is decoupled from the platform charset. Properties are written one by one
 * following the line pattern 'key separator value'.
 *
 */

public class PropertiesCodec implements DataCodec, ResourceFormat, ResourceWriter {

    private final String charset;

    private final String separator;

    /**
     * The states are shared by the whole codec, so concurrent reads on one instance share them
     * too.
     */
    private final LineState lineState;

    private final EscapeState escapeState;

    private final EndState endState;

    /**
     * Creates a new properties formatter with specific charset and separator.
     *
     * @param charset name of the character set used when in byte to character conversion.
     * @param separator string used as separator when writing the output and when
     *   splitting the input lines.
     *
     */

    public PropertiesCodec(String charset, String separator) {
        this.charset = charset;
        this.separator = separator;
        lineState = new LineState();
        escapeState = new EscapeState();
        endState = new EndState();
    }

    /**
     * Writes a string based table into the given stream. The entries are written as
     * a key followed by a separator, a value and a line terminator.
     *
     * @param object Hashtable instance where key, values and their structure can be found.
     *
     */

    public void write(Object object, OutputStream outputStream) throws IOException {
        Hashtable table = (Hashtable) object;
        Writer writer = new OutputStreamWriter(outputStream, charset);
        // Hashtable key order is unspecified, so the line order in the output is not stable.
        for (Enumeration entries = table.keys(); entries.hasMoreElements(); ) {
            Object key = entries.nextElement();
            Object value = table.get(key);
            writer.write(escape(key.toString()));
            writer.write(separator);
            // A null value is written as an empty value, which reads back as "".
            writer.write((value != null) ? escape(value.toString()) : "");
            writer.write('\n');
        }
        writer.flush();
    }

    /**
     * Puts a backslash before each backslash and newline, which read takes back out.
     */
    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\n", "\\\n");
    }

    /**
     * Gets a new table based on the entries encoded in the given stream. The
     * entries are read one by one in the format key, separator, value, each
     * terminated by a line terminator.
     *
     * @return a new Hashtable containing the read entries.
     *
     */

    public Object read(InputStream inputStream) throws IOException {
        // The charset given at construction decides decoding, independent of the platform default.
        InputStreamReader in = new InputStreamReader(inputStream, charset);
        Hashtable table = new Hashtable();
        StringBuffer buffer = new StringBuffer();
        for (String line; (line = readLine(in, buffer)) != null; ) {
            // Blank lines are skipped; a line holding only spaces is kept and becomes a key.
            if (line.length() == 0) {
                continue;
            }
            int separatorIndex = line.indexOf(separator);
            // No separator stores the whole line as the key with an empty value; a separator as the
            // last character gives the key before it an empty value.
            if (separatorIndex == -1) {
                table.put(line, "");
            } else if (separatorIndex == line.length() - separator.length()) {
                table.put(line.substring(0, separatorIndex), "");
            } else if (separatorIndex == 0) {
                // A line starting with the separator gives the empty-string key.
                table.put("", line.substring(separatorIndex + separator.length()).trim());
            } else {
                // Values are trimmed but keys are not, so spaces before the separator stay in the
                // key.
                table.put(
                        line.substring(0, separatorIndex),
                        line.substring(separatorIndex + separator.length()).trim()
                );
            }
        }
        return table;
    }

    private String readLine(Reader reader, StringBuffer buffer) throws IOException {
        // Each line starts in a fresh LineState, so an escape never carries over from the previous
        // line.
        ParseState state = new LineState();
        int c;
        while ((c = reader.read()) != -1) {
            state = state.accept((char) c, buffer);
            if (!state.continues()) {
                break;
            }
        }
        String line;
        // Input ending without a newline still yields its last line; only an empty remainder
        // signals the end.
        if (c == -1 && buffer.length() == 0) {
            line = null;
        } else {
            line = buffer.toString();
            // The buffer is reused across lines, so it must be cleared after each line is taken.
            buffer.setLength(0);
        }
        return line;
    }

    public interface ParseState {
        ParseState accept(char value, StringBuffer buffer);

        boolean continues();
    }

    public class LineState implements ParseState {
        @Override
        public ParseState accept(char value, StringBuffer buffer) {
            ParseState result = this;
            switch (value) {
                // A backslash makes the next character literal, so an escaped newline stays inside
                // the line.
                case '\\':
                    result = escapeState;
                    break;
                case '\n':
                    result = endState;
                    break;
                default:
                    buffer.append(value);
            }
            return result;
        }

        @Override
        public boolean continues() {
            return true;
        }
    }

    public class EscapeState implements ParseState {
        @Override
        public ParseState accept(char value, StringBuffer buffer) {
            // Appended as is, with no translation of letters such as n or t.
            buffer.append(value);
            return lineState;
        }

        @Override
        public boolean continues() {
            return true;
        }
    }

    public class EndState implements ParseState {
        @Override
        public ParseState accept(char value, StringBuffer buffer) {
            // Ignores further characters; readLine stops as soon as continues() returns false.
            return this;
        }

        @Override
        public boolean continues() {
            return false;
        }
    }

}
