/*
 * Encodes a status code as exactly four upper-case hex characters and decodes it back. It works
 * both through static helpers and, boxed in an Integer, through the DataCodec interface.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.Assert;
import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntStatusCodec implements DataCodec {

    // The status is sent as four upper-case hex digits.
    private static final int LENGTH_FIELD_WIDTH = 4;
    private static final String CHARSET_NAME = "US-ASCII";
    private static final String[] ZERO_PADS = new String[]{"", "0", "00", "000"};

    public static void writeStatus(int status, OutputStream out) throws IOException {
        // The range check keeps the hex string at one to four digits, so the ZERO_PADS index below
        // never goes negative.
        Assert.inRangeInclusive(status, 0L, 0xffffL, "Unsupported status value.");
        String statusHex = Integer.toHexString(status);
        // Example: 255 becomes "ff", takes pad "00" and is sent as "00FF".
        String lengthHexFilled = ZERO_PADS[ZERO_PADS.length - statusHex.length()] + statusHex;
        out.write(lengthHexFilled.toUpperCase().getBytes(CHARSET_NAME));
    }

    public static int readStatus(InputStream in) throws IOException {
        byte[] statusAsBytes = IOTools.read(new byte[LENGTH_FIELD_WIDTH], in);
        // Parsing "00FF" with radix 16 returns 255. Non-hex characters throw the unchecked
        // NumberFormatException.
        return Integer.parseInt(new String(statusAsBytes, CHARSET_NAME), 16);
    }

    @Override
    public Object read(InputStream in) throws IOException {
        int status = readStatus(in);
        return new Integer(status);
    }

    @Override
    public void write(Object value, OutputStream out) throws IOException {
        // The value must be an Integer; any other type throws ClassCastException.
        int status = ((Integer) value).intValue();
        writeStatus(status, out);
    }
}
