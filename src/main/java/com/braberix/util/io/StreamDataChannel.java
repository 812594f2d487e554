package com.braberix.util.io;

import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a simple data channel that can be built from data source and data codec.
 * <p>
 * This class provides a channel that uses a data source to access I/O resources and
 * a data codec to encode or decode data objects within these resources. When ever
 * the '{@link #write(Object)}' is called, an output stream is opened, the object
 * passed as an argument is written with the codec and the stream is flushed and
 * closed. When ever the '{@link #read()}' is called, an input stream is opened, a
 * data object is decoded from it with the codec and the stream is closed.
 *
 */

public class StreamDataChannel implements DataChannel {

    private final DataSource source;

    private final DataCodec codec;

    public StreamDataChannel(DataSource source, DataCodec codec) {
        this.source = source;
        this.codec = codec;
    }

    @Override
    public boolean isWritable() {
        return source.writeAllowed();
    }

    @Override
    public boolean isReadable() {
        return source.readAllowed();
    }

    @Override
    public void write(Object object) throws IOException {
        // Kept null until opened so the finally block can close whatever was actually opened.
        OutputStream outputStream = null;
        try {
            outputStream = source.getOutputStream();
            codec.write(object, outputStream);
            // Flushed before closing so buffered data from the codec reaches the resource.
            outputStream.flush();
        } finally {
            // Runs on failure too, so a half-written stream is still released.
            IOTools.close(outputStream);
        }
    }

    @Override
    public Object read() throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = source.getInputStream();
            // The stream is closed after the decode even when the return succeeds, so one call
            // reads one object from a fresh stream.
            return codec.read(inputStream);
        } finally {
            IOTools.close(inputStream);
        }
    }

}
