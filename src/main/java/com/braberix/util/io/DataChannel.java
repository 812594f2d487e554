package com.braberix.util.io;

import java.io.IOException;

/**
 * Represents the 'write', 'read' or 'write and read' communication
 * capability, between two entities.
 *
 */

public interface DataChannel {


    /**
     * Controls the permission to write data using this channel.
     *
     * @return <code>true</code> if the channel allows for data transmission, <code>false</code>
     * if not.
     *
     */

    boolean isWritable();

    /**
     * Controls the permission to read data using this channel.
     *
     * @return <code>true</code> if the channel allows for data reception,
     * <code>false</code> if not.
     *
     */

    boolean isReadable();

    /**
     * Transmits a data object over the communication channel.
     *
     * @param object object to transmit through the communication channel.
     *
     * @throws IOException if the transmission failed.
     *
     */

    void write(Object object) throws IOException;

    /**
     * Reads data from the communication channel.
     *
     * @return the object that has been received over the communication
     * channel.
     *
     * @throws IOException if the reception failed.
     *
     */

    Object read() throws IOException;

}
