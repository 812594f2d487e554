package com.braberix.util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOTools {
    private IOTools() {
        super();
    }

    /**
     * Reads one byte as 0..255; the end of the stream throws EOFException instead of giving -1.
     */
    public static int read(InputStream in) throws IOException {
        int value = in.read();
        if (value == -1) {
            throw new EOFException();
        }
        return value;
    }

    /**
     * Fills the whole buffer, or throws EOFException when the stream ends first.
     */
    public static byte[] read(byte[] buffer, InputStream in) throws IOException {
        // A read may return fewer bytes than asked, so this loops until the buffer is full. An
        // empty buffer returns at once without reading.
        for (int offset = 0, count; offset < buffer.length; offset += count) {
            count = in.read(buffer, offset, buffer.length - offset);
            if (count == -1) {
                throw new EOFException();
            }
        }
        return buffer;
    }

    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        // Copies until the end of the stream. Neither stream is closed here.
        for (int count; (count = in.read(buffer, 0, bufferSize)) != -1; ) {
            out.write(buffer, 0, count);
        }
        // out is flushed but left open.
        out.flush();
    }

    /**
     * Closes a stream that may be null, ignoring a failure to close.
     */
    public static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // closing quietly
            }
        }
    }

    /**
     * An IOException is handed back as it is; anything else becomes the cause of a new one.
     */
    public static IOException ioException(Throwable cause) {
        // An IOException keeps its own type and message instead of being wrapped a second time.
        return cause instanceof IOException ? (IOException) cause : new IOException(cause);
    }
}
