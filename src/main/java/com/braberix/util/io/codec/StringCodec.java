/*
 * Writes a string as the bytes StringTools.encode gives for a named charset, framed by
 * ByteArrayCodec's two-byte length prefix, and reverses this on read. The byte order affects only
 * that prefix. Default and Alternate fix big-endian and little-endian, and an instance holds both
 * order and charset so write and read stay symmetric.
 */
package com.braberix.util.io.codec;

import com.braberix.util.BigEndianCodec;
import com.braberix.util.ByteCodec;
import com.braberix.util.LittleEndianCodec;
import com.braberix.util.StringTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StringCodec implements DataCodec
{
    /**
     * Order of the length prefix, passed through to ByteArrayCodec.
     */
    private final ByteCodec order;

    /**
     * Charset name handed to StringTools for both encoding and decoding.
     */
    private final String charset;

    public static void writeWithOrder(String value, ByteCodec order, String charset, OutputStream out) throws IOException 
    {
        // The prefix counts encoded bytes, not characters, so the 65535-byte frame limit applies
        // after encoding.
        ByteArrayCodec.writeWithOrder(StringTools.encode( value, charset), order, out);
    }    

    public static void writeDefault(String value, String charset, OutputStream out) throws IOException 
    {
        writeWithOrder( value, BigEndianCodec.BIG_ENDIAN, charset, out);
    }    

    public static void writeAlternate(String value, String charset, OutputStream out) throws IOException 
    {
        writeWithOrder( value, LittleEndianCodec.LITTLE_ENDIAN, charset, out);
    }    


    public static String readWithOrder(ByteCodec order, String charset,InputStream in) throws IOException 
    {
        // Decoding with a different charset or order than the writer used gives a wrong length or
        // wrong text.
        return StringTools.decode( ByteArrayCodec.readWithOrder(order, in), charset);
    }    

    public static String readDefault(String charset, InputStream in) throws IOException
    {
        return readWithOrder(BigEndianCodec.BIG_ENDIAN, charset, in);
    }    

    public static String readAlternate(String charset, InputStream in) throws IOException
    {
        return readWithOrder(LittleEndianCodec.LITTLE_ENDIAN, charset, in);
    }    

    public StringCodec(ByteCodec order, String charset)
    {
        super();
        this.order = order;
        this.charset = charset;
    }
    

    public void write(Object value, OutputStream out) throws IOException
    {
        // value must be a String; other objects throw ClassCastException rather than being
        // converted with toString.
        writeWithOrder((String) value, order, charset, out);
    }
    
    public Object read(InputStream in) throws IOException
    {
        return readWithOrder(order, charset, in);
    }    
}
