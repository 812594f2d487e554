/*
 * Tests the binary and text codecs: the big- and little-endian byte helpers, fixed-width number
 * codecs, BCD, length-prefixed arrays and strings, failures on truncated or invalid input, and the
 * properties codec. The write helper encodes one value into an in-memory stream, and read decodes
 * from a byte array. Each test either compares exact bytes or checks that a value survives a write
 * followed by a read.
 */
package com.braberix.util.io.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.braberix.util.BigEndianCodec;
import com.braberix.util.ByteCodec;
import com.braberix.util.LittleEndianCodec;
import com.braberix.util.io.DataCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.junit.Test;

public class CodecsTest {

    private static byte[] write(DataCodec codec, Object value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.write(value, out);
        return out.toByteArray();
    }

    private static Object read(DataCodec codec, byte[] bytes) throws IOException {
        return codec.read(new ByteArrayInputStream(bytes));
    }

    /**
     * Lets tests write bytes as ints such as 0xFF; values above 127 wrap to negative bytes, 0xFF
     * becoming -1.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void byteOrdersPlaceTheMostSignificantByteFirstOrLast() {
        ByteCodec big = BigEndianCodec.BIG_ENDIAN;
        ByteCodec little = LittleEndianCodec.LITTLE_ENDIAN;
        // 0x01020304 comes out as 1, 2, 3, 4 in big-endian order and reversed in little-endian
        // order; writeInt returns the array it filled.
        assertArrayEquals(bytes(1, 2, 3, 4), big.writeInt(0x01020304, new byte[4], 0));
        assertArrayEquals(bytes(4, 3, 2, 1), little.writeInt(0x01020304, new byte[4], 0));
        // FF FF FF FE read big-endian is the two's-complement int -2.
        assertEquals(-2, big.readInt(bytes(0xFF, 0xFF, 0xFF, 0xFE), 0));
        assertEquals(-2, little.readInt(bytes(0xFE, 0xFF, 0xFF, 0xFF), 0));
        // readChar is unsigned, so FF 01 gives 0xFF01 = 65281 and not a negative value.
        assertEquals(0xFF01, big.readChar(bytes(0xFF, 0x01), 0));
        assertEquals((short) 0x01FF, little.readShort(bytes(0xFF, 0x01), 0));
        long value = 0x0102030405060708L;
        // Writing at offset 1 of a 9-byte buffer and reading from the same offset gives the value
        // back.
        assertEquals(value, big.readLong(big.writeLong(value, new byte[9], 1), 1));
        assertEquals(value, little.readLong(little.writeLong(value, new byte[8], 0), 0));
        // In little-endian order the lowest byte, 08, comes first.
        assertEquals(8, little.writeLong(value, new byte[8], 0)[0]);
        assertEquals(true, little.readBoolean(little.writeBoolean(true, new byte[1], 0), 0));
    }

    @Test
    public void fixedWidthCodecsRoundTripInBothOrders() throws IOException {
        // 258 is 0x0102, written as 00 00 01 02 in big-endian order and 02 01 00 00 in
        // little-endian order.
        assertArrayEquals(bytes(0, 0, 1, 2), write(new IntCodec(BigEndianCodec.BIG_ENDIAN), 258));
        assertArrayEquals(bytes(2, 1, 0, 0), write(new IntCodec(LittleEndianCodec.LITTLE_ENDIAN), 258));
        assertEquals(-7, read(new IntCodec(LittleEndianCodec.LITTLE_ENDIAN),
                write(new IntCodec(LittleEndianCodec.LITTLE_ENDIAN), -7)));
        assertArrayEquals(bytes(1, 2), write(new ShortCodec(BigEndianCodec.BIG_ENDIAN), (short) 0x0102));
        assertEquals((short) -300, read(new ShortCodec(LittleEndianCodec.LITTLE_ENDIAN),
                write(new ShortCodec(LittleEndianCodec.LITTLE_ENDIAN), (short) -300)));
        assertEquals(Long.MIN_VALUE + 5, read(new LongCodec(BigEndianCodec.BIG_ENDIAN),
                write(new LongCodec(BigEndianCodec.BIG_ENDIAN), Long.MIN_VALUE + 5)));
        // The byte 0xFF reads as -1, and a zero byte reads as FALSE.
        assertEquals((byte) -1, read(new SingleByteCodec(), bytes(0xFF)));
        assertEquals(Boolean.TRUE, read(new BooleanCodec(), write(new BooleanCodec(), Boolean.TRUE)));
        assertEquals(Boolean.FALSE, read(new BooleanCodec(), bytes(0)));
    }

    @Test
    public void bcdPacksTwoDigitsPerByteAndPadsAnOddOne() throws IOException {
        assertArrayEquals(bytes(0x08, 0x26), write(new BcdCodec(2), "0826"));
        // Five digits need three bytes, so the last nibble is filled with 0xA; reading drops that
        // filler and gives back "12345".
        assertArrayEquals(bytes(0x12, 0x34, 0x5A), write(new BcdCodec(3), "12345"));
        assertEquals("12345", read(new BcdCodec(3), bytes(0x12, 0x34, 0x5A)));
        // Three bytes are expected, so a stream holding one byte ends early.
        assertThrows(EOFException.class, () -> read(new BcdCodec(3), bytes(0x12)));
    }

    @Test
    public void lengthPrefixedArraysAndStrings() throws IOException {
        byte[] data = bytes(9, 8, 7);
        // The prefix is one byte holding the array length, 3.
        assertArrayEquals(bytes(3, 9, 8, 7), write(new BytePrefixedByteArrayCodec(), data));
        assertArrayEquals(data, (byte[]) read(new BytePrefixedByteArrayCodec(), bytes(3, 9, 8, 7)));
        // The prefix is two bytes in the codec's byte order: 00 03 for big-endian, 03 00 for
        // little-endian.
        assertArrayEquals(bytes(0, 3, 9, 8, 7), write(new ByteArrayCodec(BigEndianCodec.BIG_ENDIAN), data));
        assertArrayEquals(bytes(3, 0, 9, 8, 7), write(new ByteArrayCodec(LittleEndianCodec.LITTLE_ENDIAN), data));
        // OrderedByteArrayCodec writes a four-byte length prefix.
        assertArrayEquals(bytes(3, 0, 0, 0, 9, 8, 7), write(new OrderedByteArrayCodec(LittleEndianCodec.LITTLE_ENDIAN), data));
        // 20000 bytes are too many for a one-byte prefix; the final 5 checks that the tail
        // survives the round trip.
        byte[] large = new byte[20000];
        large[19999] = 5;
        OrderedByteArrayCodec ordered = new OrderedByteArrayCodec(BigEndianCodec.BIG_ENDIAN);
        assertArrayEquals(large, (byte[]) read(ordered, write(ordered, large)));

        // A 16-bit prefix of 40000 is taken unsigned.
        byte[] prefixed = new byte[40002];
        prefixed[0] = (byte) 0x9C;
        prefixed[1] = 0x40;
        assertEquals(40000, ((byte[]) read(new ByteArrayCodec(BigEndianCodec.BIG_ENDIAN), prefixed)).length);

        assertEquals("h\u00e9", read(new StringCodec(BigEndianCodec.BIG_ENDIAN, "UTF-8"),
                write(new StringCodec(BigEndianCodec.BIG_ENDIAN, "UTF-8"), "h\u00e9")));
        // é is C3 A9 in UTF-8, so the prefix 3 counts encoded bytes, not characters.
        assertArrayEquals(bytes(0, 3, 'h', 0xC3, 0xA9), write(new StringCodec(BigEndianCodec.BIG_ENDIAN, "UTF-8"), "h\u00e9"));
        assertArrayEquals(bytes(2, 'o', 'k'), write(new PrefixedStringCodec("US-ASCII"), "ok"));
        assertEquals("ok", read(new PrefixedStringCodec("US-ASCII"), bytes(2, 'o', 'k')));
        EncodedStringCodec encoded = new EncodedStringCodec(LittleEndianCodec.LITTLE_ENDIAN, "UTF-16BE");
        // The prefix 2 is written as four little-endian bytes and counts the UTF-16BE bytes 00 41
        // of "A".
        assertArrayEquals(bytes(2, 0, 0, 0, 0, 'A'), write(encoded, "A"));
        assertEquals("A", read(encoded, write(encoded, "A")));
        // The empty string in the middle checks that a zero-length entry keeps its place.
        String[] strings = {"one", "", "three"};
        assertArrayEquals(strings, (String[]) read(new StringArrayCodec(), write(new StringArrayCodec(), strings)));
    }

    @Test
    public void streamsThatEndInsideAValueAndBadInputFail() {
        // An int needs four bytes, but only two are given.
        assertThrows(EOFException.class, () -> read(new IntCodec(BigEndianCodec.BIG_ENDIAN), bytes(1, 2)));
        assertThrows(EOFException.class, () -> read(new BytePrefixedByteArrayCodec(), bytes(4, 1)));
        // The prefix 0x00004E20 asks for 20000 bytes, but only two follow.
        assertThrows(EOFException.class, () -> read(new OrderedByteArrayCodec(BigEndianCodec.BIG_ENDIAN),
                bytes(0, 0, 0x4E, 0x20, 1, 2)));
        // A prefix of FF FF FF FF fails with an IOException, whether or not the stream ends early.
        assertThrows(IOException.class, () -> read(new OrderedByteArrayCodec(BigEndianCodec.BIG_ENDIAN),
                bytes(0xFF, 0xFF, 0xFF, 0xFF)));
        assertThrows(IOException.class, () -> read(new StringArrayCodec(), bytes(0xFF, 0xFF, 0xFF, 0xFF)));
        // The count asks for two strings, but the stream ends after the first.
        assertThrows(EOFException.class, () -> read(new StringArrayCodec(), bytes(0, 0, 0, 2, 0, 1, 'a')));
        // An unknown charset fails with UnsupportedEncodingException on write and on read alike.
        assertThrows(UnsupportedEncodingException.class,
                () -> write(new StringCodec(BigEndianCodec.BIG_ENDIAN, "no-such-charset"), "x"));
        assertThrows(UnsupportedEncodingException.class,
                () -> read(new PrefixedStringCodec("no-such-charset"), bytes(1, 'x')));
    }

    @Test
    public void propertiesReadBackWhatTheyWrite() throws IOException {
        PropertiesCodec codec = new PropertiesCodec("UTF-8", "=");
        Hashtable table = new Hashtable();
        table.put("name", "caf\u00e9");
        table.put("blank", "");
        // Backslashes and newlines are escaped on the way out and come back as they were.
        table.put("dir\\one", "C:\\pos\nline two");
        Hashtable back = (Hashtable) read(codec, write(codec, table));
        // The round trip keeps the empty value and the non-ASCII é as they were.
        assertEquals(table, back);

        Hashtable parsed = (Hashtable) read(codec,
                "a = 1 \n\nno separator\n=lead\nmulti\\\nline=x\\=y\nlast=2".getBytes("UTF-8"));
        // The key keeps its trailing space, while the value " 1 " is trimmed to "1".
        assertEquals("1", parsed.get("a "));
        // A blank line adds no entry, a line without a separator becomes a key with an empty
        // value, and a line that starts with the separator gets the empty key.
        assertEquals("", parsed.get("no separator"));
        assertEquals("lead", parsed.get(""));
        // A backslash at the end of a line joins the next line into the key with a newline, and \=
        // in the value gives a literal =.
        assertEquals("x=y", parsed.get("multi\nline"));
        assertEquals("2", parsed.get("last"));
        // Five entries confirm that the blank line added nothing.
        assertEquals(5, parsed.size());

        // A separator of several characters is skipped whole.
        Hashtable wide = (Hashtable) read(new PropertiesCodec("UTF-8", " := "), "till := 42\n := lead".getBytes("UTF-8"));
        // The separator " := " is four characters, so "till := 42" maps till to 42.
        assertEquals("42", wide.get("till"));
        assertEquals("lead", wide.get(""));
    }
}
