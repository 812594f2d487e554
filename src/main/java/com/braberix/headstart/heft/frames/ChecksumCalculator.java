package com.braberix.headstart.heft.frames;

/**
 * Computes the 16-bit checksum that ends a data frame.
 */
public interface ChecksumCalculator {

    /**
     * Sums length bytes from offset; only the low 16 bits of the result are used.
     */
    int checksum(byte[] data, int offset, int length);
}
