/*
 * Adapts a SerialCom port to a synchronous byte-stream connection. Reads are served from an
 * internal buffer. When the buffer holds too few unread bytes, readData is called repeatedly and
 * the results appended until there are enough bytes and the buffered data ends in a tail that
 * isFrameComplete accepts. Writes go straight to writeData in chunks of at most 256 bytes. Closing
 * is recorded only when the port disconnects successfully.
 */
package com.braberix.headstart.spi.android.serial;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.SyncRawConnection;

import jp.co.dradania.caios.framework.device.SerialCom;

public class SerialRawConnection implements SyncRawConnection {

    /* Serial port data stream connection, synchronous operations.
     */

    private SerialCom serialCom;
    /**
     * Received bytes; everything before readOffset has already been handed out, so unread bytes =
     * buffer.length - readOffset.
     */
    private byte[] buffer = new byte[0];
    private int readOffset;

    private boolean closed;


    public SerialRawConnection(final SerialCom serialCom) {

        this.serialCom = serialCom;
    }


    @Override
    public int read() throws ConnectionException {

        byte b;

        // With nothing buffered, this goes through the bulk read for one byte. That can pull a
        // whole frame in, and the remaining bytes are then served from the buffer on later calls.
        if (buffer.length - readOffset == 0) {

            byte[] data = new byte[1];
            read(data, 0, 1);
            b = data[0];

        } else {

            b = buffer[readOffset];
            readOffset++;
        }

        // The mask turns the signed byte into 0..255; for example (byte) 0xF0 gives 240 rather
        // than -16.
        return b & 0x00FF;
    }


    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws ConnectionException{

        if (SerialRawConnection.this.buffer.length - readOffset >= length) {

            // Most of the time we get message completely, we don't fetch extra data.

            System.arraycopy(SerialRawConnection.this.buffer, readOffset, buffer, offset, length);
            readOffset += length;
            return length;

        } else {

            // Drops the consumed bytes so new data is appended right after the unread part. It
            // also leaves readOffset at 0, which the copy after the loop relies on.
            if (readOffset != 0) {

                // Copy not read data part to the beginning of the buffer, to make space for new data.

                byte[] newBuffer = new byte[SerialRawConnection.this.buffer.length - readOffset];
                System.arraycopy(SerialRawConnection.this.buffer, readOffset, newBuffer, 0, newBuffer.length);
                readOffset = 0;
                SerialRawConnection.this.buffer = newBuffer;
            }

            // Keep reading until enough data is buffered and it ends with a complete frame.

            final int FRAME_SIZE = 1300;
            byte[] data = new byte[FRAME_SIZE];

            do {

                // readData fills the reusable scratch array and returns a count. A negative count
                // is treated as an error, and only the first recived bytes are appended.
                int recived = serialCom.readData(data);

                if (recived < 0) {

                    throw new ConnectionException("Data loss detected, errorCode=" + recived);
                }

                byte[] newBuffer = new byte[SerialRawConnection.this.buffer.length + recived];
                System.arraycopy(SerialRawConnection.this.buffer, 0, newBuffer, 0, SerialRawConnection.this.buffer.length);
                System.arraycopy(data, 0, newBuffer, SerialRawConnection.this.buffer.length, recived);
                SerialRawConnection.this.buffer = newBuffer;

            } while(SerialRawConnection.this.buffer.length < length || !isFrameComplete(SerialRawConnection.this.buffer));

            System.arraycopy(SerialRawConnection.this.buffer, readOffset, buffer, offset, length);
            readOffset += length;
            return length;
        }
    }


    /**
     * Looks only at the buffer's end. It accepts 0x10 followed by 0x06, 0x04 or 0x15 as the last
     * two bytes, or 0x10 followed by 0x03 or 0x17 with exactly two bytes after that pair. Buffers
     * shorter than 2 bytes never count as complete.
     */
    private boolean isFrameComplete(final byte[] buffer) {

        boolean isComplete = false;

        if (buffer.length >= 2) {

            if (buffer[buffer.length - 2] == 0x10
                    && (buffer[buffer.length - 1] == 0x06 || buffer[buffer.length - 1] == 0x04 || buffer[buffer.length - 1] == 0x15)) {

                isComplete = true;

            } else if (buffer.length >= 4) {

                if (buffer[buffer.length - 4] == 0x10) {

                    if(buffer[buffer.length - 3] == 0x03 || buffer[buffer.length - 3] == 0x17) {

                        isComplete = true;
                    }
                }
            }
        }

        return isComplete;
    }


    @Override
    public void write(final byte b) throws ConnectionException{

        write(new byte[] {b}, 0, 1);
    }


    @Override
    public void write(final byte[] buffer, final int offset, final int length) throws ConnectionException{        

        int written = 0;
        // Data goes out in chunks of at most 256 bytes; for example, length 600 is written as 256,
        // 256 and then 88.
        int portionLength = 256 > length ? length : 256;

        do {

            byte[] portion = new byte[portionLength];
            System.arraycopy(buffer, offset + written, portion, 0, portionLength);

            int result = serialCom.writeData(portion, portion.length);

            // writeData must return 0. Any other result aborts the write after earlier chunks have
            // already been sent.
            if (result != 0) {

                throw new ConnectionException("Error writing data, errorCode=" + result);
            }

            written += portionLength;

            // Shrinks the final chunk to exactly the remaining byte count, so the copy never reads
            // past offset + length.
            if (length - written < portionLength) {

                portionLength = length - written;
            }
        
        } while(written < length);
    }


    /**
     * Nothing to do here, because every write is handed to writeData immediately.
     */
    @Override
    public void flush() throws ConnectionException{


    }


    @Override
    public void close() {

        // If disconnecting fails, the port is not closed and isClosed keeps returning false.
        if (serialCom.disconnectCom()) {

            serialCom.close();
            closed = true;
        }
    }


    @Override
    public boolean isClosed() {

        return closed;
    }


    /**
     * Timeouts cannot be configured on this connection, so every call throws ConnectionException.
     */
    @Override
    public void setTimeout(int timeout) throws ConnectionException{

        throw new ConnectionException("Unsupported operation.");
    }
}
