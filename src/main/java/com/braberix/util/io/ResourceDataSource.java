package com.braberix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a read-only data source that uses a resource file as a source
 * of data.
 *
 */

public class ResourceDataSource implements DataSource {

    private final String resourceName;

    /**
     *
     * Creates a new read-only resource based data source. The resource
     * name is resolved through this class when the input stream is opened.
     *
     * @param resourceName the name of the resource.
     *
     */

    public ResourceDataSource(String resourceName) {
        this.resourceName = resourceName;
    }

    public boolean writeAllowed() {
        return false;
    }

    public boolean readAllowed() {
        return true;
    }

    public InputStream getInputStream() throws IOException {
        // The name is resolved relative to this class's package unless it starts with "/".
        InputStream inputStream = getClass().getResourceAsStream(resourceName);
        // getResourceAsStream returns null instead of throwing, so absence is turned into an
        // IOException here.
        if (inputStream == null) {
            throw new IOException("Resource '" + resourceName + "' not found.");
        }
        return inputStream;
    }

    public OutputStream getOutputStream() throws IOException {
        // Always throws, matching writeAllowed returning false.
        throw new IOException("Writing to resource file not allowed.");
    }

}
