/*
 * Frames a byte array as a two-byte length prefix in a chosen byte order followed by the raw
 * bytes, and reads such a frame back. The Default variants fix big-endian, the Alternate variants
 * little-endian, and the instance form holds one order and delegates to writeWithOrder and
 * readWithOrder. The order applies only to the prefix; the payload bytes are copied as they are.
 * StringCodec reuses this framing.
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

public class ByteArrayCodec
    implements DataCodec
{
    /**
     * Byte order for the length prefix only.
     */
    private final ByteCodec order;

    public static void writeWithOrder(byte[] value, int start, int length, ByteCodec order, OutputStream out)
        throws IOException
    {
        // The prefix keeps only the low 16 bits of length, so a frame holds at most 65535 bytes;
        // 40000 is written as the short -25536.
        ShortCodec.writeShort( ( short )length, order, out);
        // Writes only the slice value[start .. start+length), so start and length must lie inside
        // the array.
        out.write(value, start, length);
    }

    public static void writeWithOrder(byte[] value, ByteCodec order, OutputStream out) throws IOException
    {
        writeWithOrder( value, 0, value.length, order, out );
    }

    public static void writeDefault(byte[] value, int start, int length, OutputStream out) throws IOException
    {
        writeWithOrder( value, start, length, BigEndianCodec.BIG_ENDIAN, out);
    }

    public static void writeDefault(byte[] value, OutputStream out) throws IOException 
    {
        writeDefault( value, 0, value.length, out );        
    }

    public static void writeAlternate(byte[] value, int start, int length, OutputStream out) throws IOException
    {
        writeWithOrder( value, start, length, LittleEndianCodec.LITTLE_ENDIAN, out );
    }

    public static void writeAlternate(byte[] value, OutputStream out) throws IOException
    {
        writeAlternate( value, 0, value.length, out);
    }

    public static byte[] readWithOrder(ByteCodec order, InputStream in) throws IOException
    {
        int size  = ShortCodec.readShort(order, in);
        // Masking undoes the sign of the short: -25536 becomes 40000 and 0 gives an empty array,
        // so sizes 0 to 65535 round-trip.
        return IOTools.read(new byte[ size & 0xFFFF ], in);        
    }

    public static byte[] readDefault(InputStream in) throws IOException
    {
        return readWithOrder(BigEndianCodec.BIG_ENDIAN, in);
    }

    public static byte[] readAlternate(InputStream in) throws IOException
    {
        return readWithOrder(LittleEndianCodec.LITTLE_ENDIAN, in);
    }

    public ByteArrayCodec(ByteCodec order)
    {
        super();
        this.order = order;
    }
    
    public void write(Object value, OutputStream out) throws IOException
    {
        writeWithOrder((byte[]) value, order, out);
    }
    
    public Object read(InputStream in) throws IOException
    {
        return readWithOrder(order, in);
    }    
}
