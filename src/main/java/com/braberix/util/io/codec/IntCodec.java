/*
 * Writes and reads a 32-bit int as exactly four bytes laid out by a ByteCodec, either passed in or
 * fixed as big-endian (Default) or little-endian (Alternate). The instance form keeps one order
 * and boxes and unboxes Integer around the static methods. read3 stands apart and decodes a
 * three-byte big-endian value.
 */
package com.braberix.util.io.codec;

import com.braberix.util.BigEndianCodec;
import com.braberix.util.ByteCodec;
import com.braberix.util.IOTools;
import com.braberix.util.LittleEndianCodec;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntCodec implements DataCodec
{
    private final ByteCodec order;
    
    public static void writeWithOrder(int value, ByteCodec order, OutputStream out) throws IOException
    {
        // A fresh four-byte buffer is filled by the order at offset 0, and the array writeInt
        // returns is what reaches the stream.
        out.write(order.writeInt(value, new byte[4], 0));
    }

    public static void writeDefault(int value, OutputStream out) throws IOException
    {
        writeWithOrder(value, BigEndianCodec.BIG_ENDIAN , out);
    }

    public static void writeAlternate(int value, OutputStream out) throws IOException
    {
        writeWithOrder(value, LittleEndianCodec.LITTLE_ENDIAN, out);
    }

    public static int readWithOrder(ByteCodec order, InputStream in) throws IOException
    {
        // Four bytes are taken from in by IOTools.read and decoded from offset 0, so the stream
        // needs the same order that wrote them.
        return order.readInt(IOTools.read( new byte[ 4 ], in ), 0);
    }    

    public static int readDefault(InputStream in) throws IOException
    {
        return readWithOrder(BigEndianCodec.BIG_ENDIAN , in);
    }    

    public static int readAlternate(InputStream in) throws IOException
    {
        return readWithOrder(LittleEndianCodec.LITTLE_ENDIAN, in);
    }    

    /**
     * Reads an unsigned three-byte value, most significant byte first.
     */
    public static int read3(InputStream in) throws IOException
    {
        byte[] bytes = IOTools.read(new byte[3], in);
        // Masking stops bytes above 0x7F from sign-extending; bytes 0x01 0x02 0x03 give 66051, and
        // the result lies in 0 to 16777215.
        return ((bytes[0] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
    }

    public IntCodec(ByteCodec order)
    {
        super();
        this.order = order;
    }

    public void write(Object value, OutputStream out) throws IOException
    {
        // value must be an Integer, or the cast throws ClassCastException.
        writeWithOrder(((Integer) value).intValue(), order, out);
    }

    public Object read(InputStream in) throws IOException
    {        
        return new Integer( readWithOrder(order, in) );
    }      
}
