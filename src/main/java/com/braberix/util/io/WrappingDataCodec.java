package com.braberix.util.io;

import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data codec wrapper built on top of a '{@link ResourceWriter writer}'
 * and a '{@link ResourceFormat reader}'. Any exception raised by them is
 * reported as an I/O exception.
 *
 */

public class WrappingDataCodec implements DataCodec {

    private final ResourceWriter encoder;

    private final ResourceFormat decoder;

    public WrappingDataCodec(ResourceWriter encoder, ResourceFormat decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    /**
     * Any exception from the encoder, checked or unchecked, reaches the caller as an IOException.
     */
    public void write(Object object, OutputStream outputStream) throws IOException {
        try {
            encoder.write(object, outputStream);
        } catch (Exception exception) {
            // IOTools.ioException builds the exception that is thrown, keeping the signature to
            // IOException only.
            throw IOTools.ioException(exception);
        }
    }

    public Object read(InputStream inputStream) throws IOException {
        try {
            // Decoder failures are converted the same way, so callers need to catch only
            // IOException.
            return decoder.read(inputStream);
        } catch (Exception exception) {
            throw IOTools.ioException(exception);
        }
    }

}
