package com.braberix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a set of methods that are used to access I/O resources.
 *
 */

public interface DataSource {

    /**
     * Controls if data can be written.
     *
     * @return <code>true</code> if permission has been granted to write to this
     *         data source, <code>false</code> otherwise.
     *
     */

    boolean writeAllowed();

    /**
     * Controls if data can be read.
     *
     * @return <code>true</code> if permission has been granted to read from
     *         this data source, <code>false</code> otherwise.
     *
     */

    boolean readAllowed();

    /**
     * Creates or opens an input stream pointing to a read enabled data resource.
     *
     * @return a new input stream from the read enabled data resource.
     *
     */

    InputStream getInputStream() throws IOException;

    /**
     * Creates or opens an output stream pointing to a write enabled data resource.
     *
     * @return a new output stream from the write enabled data resource.
     *
     */

    OutputStream getOutputStream() throws IOException;

}
