/*
 * Reads and writes booleans, chars, shorts, ints and longs in a byte array, least significant byte
 * first, starting at a caller-given offset. Values written here read back correctly only through
 * this class, since the big-endian codec puts the same bytes in reverse order. Writes return the
 * array they were given, and the class holds no state, so the shared LITTLE_ENDIAN instance can be
 * used anywhere.
 */
package com.braberix.util;

public class LittleEndianCodec implements ByteCodec {
    public static final ByteCodec LITTLE_ENDIAN = new LittleEndianCodec();

    public LittleEndianCodec() {
        super();
    }

    public boolean readBoolean(byte[] buf, int offset) {
        // Any nonzero byte reads as true; writes store 1 or 0.
        return buf[offset] != 0;
    }

    public char readChar(byte[] buf, int offset) {
        // The first byte is the low half: bytes 0x34, 0x12 read as 0x1234. Masking with 0xFF stops
        // a signed byte from filling the high bits.
        return (char) ((char) (buf[offset] & 0xFF) |
                (((char) (buf[offset + 1] & 0xFF)) << 8));
    }

    public short readShort(byte[] buf, int offset) {
        // The cast to short keeps the sign, so bytes 0xFE, 0xFF read as -2.
        return (short) ((short) (buf[offset] & 0xFF) |
                (((short) (buf[offset + 1] & 0xFF)) << 8));
    }

    public int readInt(byte[] buf, int offset) {
        return (buf[offset] & 0xFF) |
                ((buf[offset + 1] & 0xFF) << 8) |
                ((buf[offset + 2] & 0xFF) << 16) |
                ((buf[offset + 3] & 0xFF) << 24);
    }

    public long readLong(byte[] buf, int offset) {
        // Widening each byte to long before shifting matters for counts of 32 and up, which an int
        // shift would reduce modulo 32.
        return (long) (buf[offset] & 0xFF) |
                (((long) (buf[offset + 1] & 0xFF)) << 8) |
                (((long) (buf[offset + 2] & 0xFF)) << 16) |
                (((long) (buf[offset + 3] & 0xFF)) << 24) |
                (((long) (buf[offset + 4] & 0xFF)) << 32) |
                (((long) (buf[offset + 5] & 0xFF)) << 40) |
                (((long) (buf[offset + 6] & 0xFF)) << 48) |
                (((long) (buf[offset + 7] & 0xFF)) << 56);
    }

    public byte[] writeBoolean(boolean value, byte[] buf, int offset) {
        buf[offset] = (byte) (value ? 1 : 0);
        return buf;
    }

    public byte[] writeChar(char value, byte[] buf, int offset) {
        // The low eight bits go first: 0x1234 stores 0x34 then 0x12.
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >>> 8);
        return buf;
    }

    public byte[] writeShort(short value, byte[] buf, int offset) {
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >>> 8);
        return buf;
    }

    public byte[] writeInt(int value, byte[] buf, int offset) {
        // The int 0x12345678 is stored as 78 56 34 12 from buf[offset] on.
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >>> 8);
        buf[offset + 2] = (byte) (value >>> 16);
        buf[offset + 3] = (byte) (value >>> 24);
        return buf;
    }

    public byte[] writeLong(long value, byte[] buf, int offset) {
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >>> 8);
        buf[offset + 2] = (byte) (value >>> 16);
        buf[offset + 3] = (byte) (value >>> 24);
        buf[offset + 4] = (byte) (value >>> 32);
        buf[offset + 5] = (byte) (value >>> 40);
        buf[offset + 6] = (byte) (value >>> 48);
        buf[offset + 7] = (byte) (value >>> 56);
        return buf;
    }
}
