package com.braberix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a data source that wraps the input streams of another data source
 * in a buffering stream of the given buffer size. Output streams and permissions
 * are taken from the wrapped data source unchanged.
 *
 */

public class BufferedDataSource implements DataSource {

    private final DataSource source;

    private final int bufferSize;

    /**
     * The size is not checked here; it becomes the buffer length of each stream opened later.
     */
    public BufferedDataSource(DataSource source, int bufferSize) {
        this.source = source;
        this.bufferSize = bufferSize;
    }

    public boolean writeAllowed() {
        return source.writeAllowed();
    }

    public boolean readAllowed() {
        return source.readAllowed();
    }

    public InputStream getInputStream() throws IOException {
        // Each call opens a new underlying stream with its own buffer; nothing is shared between
        // calls.
        return new BufferingInputStream(source.getInputStream(), bufferSize);
    }

    public OutputStream getOutputStream() throws IOException {
        // Writes are passed through unbuffered.
        return source.getOutputStream();
    }

}
