/*
 * Packs a string of decimal digits two per byte, first digit in the high nibble, and unpacks it
 * again. A value with an odd number of digits gets 0x0A in the last low nibble, and readBcd drops
 * that nibble. The encoding carries no length, so an instance fixes how many bytes read consumes;
 * the instance methods delegate to the static pair.
 */
package com.braberix.util.io.codec;

import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BcdCodec implements DataCodec
{
    public static final int ASCII_ZERO = 48;
    
    public static void writeBcd(String value, OutputStream out) throws IOException
    {
        // Each character is turned into a nibble by subtracting ASCII_ZERO, so the input should
        // hold only the characters 0 to 9. For "12345": pairs is 4, the array has 3 bytes 0x12
        // 0x34 0x5A.
        int pairs = value.length() - value.length()%2;
        byte bytes[] = new byte[ ( value.length() + value.length()%2)/2];
        int i=0, j=0;
        
        while (i < pairs)
        {
            bytes[j++] = (byte) (((value.charAt(i++) - ASCII_ZERO) << 4) | (value.charAt(i++) - ASCII_ZERO));
        }
        
        // an odd trailing digit is padded with 0x0A in the low nibble
        if (value.length()%2 == 1)
        {
            bytes[j] = (byte) (((value.charAt(i++) - ASCII_ZERO) << 4) | 0x0A);
        }
        
        out.write(bytes);
    }
    
    public static String readBcd(int bytes, InputStream in) throws IOException
    {
        StringBuffer returnBCD = new StringBuffer(bytes * 2);

        for (int i = 0; i < bytes; i++)
        {
            byte byteValue = (byte) ( IOTools.read(in) & 0xFF );
            returnBCD.append((char) (((byteValue & 0xF0) >> 4 ) + ASCII_ZERO));

            // A low nibble of 0x0A marks the odd-digit padding, so that byte yields one character;
            // e.g. 0x5A reads back as "5".
            if ((byteValue & 0x0F) != 0xA)
            {
                returnBCD.append((char) ( (byteValue & 0x0F) + ASCII_ZERO));
            }
        }

        return returnBCD.toString();
    }

    /**
     * Counted in bytes, not digits: 3 reads up to 6 digits.
     */
    private final int length;
    public BcdCodec(int length)
    {
        super();
        this.length = length;
    }
    
    public void write(Object value, OutputStream out) throws IOException
    {
        writeBcd(value.toString(), out);
    }
    
    public Object read(InputStream in) throws IOException
    {
        return readBcd(length, in);
    }
}
