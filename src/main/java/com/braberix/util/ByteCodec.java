/*
 * Declares reads and writes of fixed-width primitives in a byte array at an offset. The big-endian
 * and little-endian classes implement it with opposite byte orders, and each write returns the
 * array passed in.
 */
package com.braberix.util;

public interface ByteCodec {
    public boolean readBoolean(byte[] buf, int offset);

    public char readChar(byte[] buf, int offset);

    public short readShort(byte[] buf, int offset);

    public int readInt(byte[] buf, int offset);

    public long readLong(byte[] buf, int offset);


    public byte[] writeBoolean(boolean value, byte[] buf, int offset);

    public byte[] writeChar(char value, byte[] buf, int offset);

    public byte[] writeShort(short value, byte[] buf, int offset);

    public byte[] writeInt(int value, byte[] buf, int offset);

    public byte[] writeLong(long value, byte[] buf, int offset);
}
