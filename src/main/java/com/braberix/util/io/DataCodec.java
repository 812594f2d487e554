package com.braberix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns one data object into bytes on a stream and back.
 */
public interface DataCodec {

    Object read(InputStream inputStream) throws IOException;

    /**
     * Writes one object so that read can give it back from the bytes.
     */
    void write(Object object, OutputStream outputStream) throws IOException;

}
