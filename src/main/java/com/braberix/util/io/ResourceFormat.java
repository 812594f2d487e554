package com.braberix.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole resource into one object.
 */
public interface ResourceFormat {

    /**
     * The stream is taken as one complete resource, and the result is a single object.
     */
    Object read(InputStream inputStream) throws IOException;

}
