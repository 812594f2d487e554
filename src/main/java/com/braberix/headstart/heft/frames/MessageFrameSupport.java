package com.braberix.headstart.heft.frames;

/**
 * The data frame checksum: CRC-16 with polynomial 0x1021, starting from 0, most significant bit
 * first.
 */
public class MessageFrameSupport implements ChecksumCalculator {

	private static final int POLYNOMIAL = 0x1021;

	@Override
	public int checksum(byte[] data, int offset, int length) {
		int crc = 0;
		// An empty range returns 0.
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				// The top bit is read before the shift, so bits above 16 pile up in the int but
				// never feed back.
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
			}
		}
		// Only this mask trims those upper bits; e.g. the single byte 0x01 gives 0x1021.
		return crc & 0xFFFF;
	}
}
