/*
 * Reads and writes booleans, chars, shorts, ints and longs in a byte array, most significant byte
 * first, starting at a caller-given offset. Each read builds its value from buf[offset] onward,
 * and each write fills the same slots and returns the array it was given, so calls can be chained.
 * The class has no fields, so the shared BIG_ENDIAN instance can serve every caller.
 */
package com.braberix.util;

public class BigEndianCodec implements ByteCodec {
    public static final ByteCodec BIG_ENDIAN = new BigEndianCodec();

    public BigEndianCodec() {
        super();
    }

    public boolean readBoolean(byte[] buf, int offset) {
        // Any nonzero byte reads as true; writeBoolean stores 1 for true and 0 for false.
        return buf[offset] != 0;
    }

    public char readChar(byte[] buf, int offset) {
        // Each byte is masked with 0xFF before shifting because Java bytes are signed and 0x80
        // would otherwise widen with its high bits set. Bytes 0x12, 0x34 give 0x1234.
        return (char) ((((char) (buf[offset] & 0xFF)) << 8) | ((char) (buf[offset + 1] & 0xFF)));
    }

    public short readShort(byte[] buf, int offset) {
        // The final cast to short restores the sign, so bytes 0xFF, 0xFE read as -2.
        return (short) ((((short) (buf[offset] & 0xFF)) << 8) | ((short) (buf[offset + 1] & 0xFF)));
    }

    public int readInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) |
                ((buf[offset + 2] & 0xFF) << 8) |
                (buf[offset + 3] & 0xFF);
    }

    public long readLong(byte[] buf, int offset) {
        // Each byte is widened to long before shifting, because an int shift by 56 uses only the
        // low five bits of the count and would shift by 24.
        return (((long) (buf[offset] & 0xFF)) << 56) | (((long) (buf[offset + 1] & 0xFF)) << 48) |
                (((long) (buf[offset + 2] & 0xFF)) << 40) |
                (((long) (buf[offset + 3] & 0xFF)) << 32) |
                (((long) (buf[offset + 4] & 0xFF)) << 24) |
                (((long) (buf[offset + 5] & 0xFF)) << 16) |
                (((long) (buf[offset + 6] & 0xFF)) << 8) |
                ((long) (buf[offset + 7] & 0xFF));
    }

    public byte[] writeBoolean(boolean value, byte[] buf, int offset) {
        buf[offset] = (byte) (value ? 1 : 0);
        return buf;
    }

    public byte[] writeChar(char value, byte[] buf, int offset) {
        // The byte cast keeps the low eight bits, so 0x1234 stores 0x12 here and 0x34 in the next
        // slot.
        buf[offset] = (byte) (value >>> 8);
        buf[offset + 1] = (byte) value;
        return buf;
    }

    public byte[] writeShort(short value, byte[] buf, int offset) {
        buf[offset] = (byte) (value >>> 8);
        buf[offset + 1] = (byte) value;
        return buf;
    }

    public byte[] writeInt(int value, byte[] buf, int offset) {
        // The int 0x12345678 lands as 12 34 56 78 in buf[offset] through buf[offset + 3].
        buf[offset] = (byte) (value >>> 24);
        buf[offset + 1] = (byte) (value >>> 16);
        buf[offset + 2] = (byte) (value >>> 8);
        buf[offset + 3] = (byte) value;
        return buf;
    }

    public byte[] writeLong(long value, byte[] buf, int offset) {
        buf[offset] = (byte) (value >>> 56);
        buf[offset + 1] = (byte) (value >>> 48);
        buf[offset + 2] = (byte) (value >>> 40);
        buf[offset + 3] = (byte) (value >>> 32);
        buf[offset + 4] = (byte) (value >>> 24);
        buf[offset + 5] = (byte) (value >>> 16);
        buf[offset + 6] = (byte) (value >>> 8);
        buf[offset + 7] = (byte) value;
        return buf;
    }
}
