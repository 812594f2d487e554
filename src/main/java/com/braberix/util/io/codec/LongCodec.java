/*
 * Writes and reads a 64-bit long as exactly eight bytes laid out by a ByteCodec, with big-endian
 * as the Default and little-endian as the Alternate. The instance form keeps one order and boxes
 * and unboxes Long around the static methods, matching IntCodec but twice as wide.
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

public class LongCodec implements DataCodec
{
    private final ByteCodec order;
    
    public static void writeWithOrder(long value, ByteCodec order, OutputStream out) throws IOException
    {
        // order.writeLong fills a fresh eight-byte buffer from offset 0, and the array it returns
        // is what is written.
        out.write(order.writeLong(value, new byte[8], 0));
    }

    public static void writeDefault(long value, OutputStream out) throws IOException
    {
        writeWithOrder(value, BigEndianCodec.BIG_ENDIAN , out);        
    }

    public static void writeAlternate(long value, OutputStream out) throws IOException
    {
        writeWithOrder(value, LittleEndianCodec.LITTLE_ENDIAN, out);
    }

    public static long readWithOrder(ByteCodec order, InputStream in) throws IOException
    {
        // Eight bytes are taken from in and decoded from offset 0; a reader must use the order the
        // writer used.
        return order.readLong(IOTools.read( new byte[ 8 ], in ), 0);
    }    

    public static long readDefault(InputStream in) throws IOException
    {
        return readWithOrder(BigEndianCodec.BIG_ENDIAN , in);
    }    

    public static long readAlternate(InputStream in) throws IOException
    {
        return readWithOrder(LittleEndianCodec.LITTLE_ENDIAN, in);
    }    

    public LongCodec(ByteCodec order)
    {
        super();
        this.order = order;
    }

    public void write(Object value, OutputStream out) throws IOException
    {
        // value must be a Long; an Integer here throws ClassCastException instead of being
        // widened.
        writeWithOrder(((Long) value).longValue(), order, out);
    }

    public Object read(InputStream in) throws IOException
    {        
        return new Long( readWithOrder(order, in) );
    }      

}
