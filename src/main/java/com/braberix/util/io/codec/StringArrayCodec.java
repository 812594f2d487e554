package com.braberix.util.io.codec;

import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Data codec that writes a string array using a data output stream.
 * <p>
 * The String array is translated into an int followed by the strings in UTF
 * format in a sequential manner.
 *
 */

public class StringArrayCodec implements DataCodec {

    public void write(Object object, OutputStream outputStream) throws IOException {
        String[] strings = (String[]) object;

        DataOutputStream out = new DataOutputStream(outputStream);

        // The count comes first so the reader knows how many strings follow.
        out.writeInt(strings.length);
        for (int i = 0; i < strings.length; i++) {
            // writeUTF limits each string to 65535 encoded bytes and throws when that is exceeded.
            out.writeUTF(strings[i]);
        }
        out.flush();
    }

    public Object read(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);

        try {
            int count = in.readInt();
            // A negative count cannot come from write and is rejected before any allocation.
            if (count < 0) {
                throw new IOException("Bad length: " + count);
            }
            // Capped at 64 so a large declared count does not preallocate before the strings
            // arrive.
            List<String> strings = new ArrayList<String>(Math.min(count, 64));
            for (int i = 0; i < count; i++) {
                strings.add(in.readUTF());
            }
            return strings.toArray(new String[strings.size()]);
        } catch (Throwable e) {
            throw IOTools.ioException(e);
        }
    }

}
