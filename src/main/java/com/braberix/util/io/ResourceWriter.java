package com.braberix.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one object as a whole resource.
 */
public interface ResourceWriter {

    /**
     * The object is written as a complete resource, not as one item among others.
     */
    void write(Object object, OutputStream outputStream) throws IOException;

}
