/*
 * Doubles and undoubles DLE bytes in frame payloads. WriteFrameExchange uses isDle and writeDle
 * for byte-by-byte escaping while it fills a frame.
 */
package com.braberix.headstart.heft.frames;

import java.io.ByteArrayOutputStream;

public class DleEscape {

	private static final int DLE = 0x10;

	/**
	 * Returns the same array when it holds no DLE. Otherwise each DLE is followed by a second one,
	 * for example [0x01,0x10] becomes [0x01,0x10,0x10].
	 */
	public static byte[] escape(byte[] data) {
		byte[] result = data;
		int dlesCount = countDle(data);
		if (dlesCount != 0) {
			byte[] escData = new byte[dlesCount + data.length];
			int j = 0;
			for (int i = 0; i < data.length; i++, j++) {
				escData[j] = data[i];
				if (escData[j] == DLE) {
					escData[++j] = DLE;
				}
			}
			result = escData;
		}
		return result;
	}

	/**
	 * Assumes every DLE appears as a pair. For [0x10,0x10,0x05] the count is 2, so the new length
	 * is 3-1=2, and the loop yields [0x10,0x05] by skipping the byte after each DLE.
	 */
	public static byte[] unescape(byte[] data) {
		byte[] result = data;
		int dlesCount = countDle(data);
		if (dlesCount != 0) {
			byte[] unescData = new byte[data.length - dlesCount / 2];
			int j = 0;
			for (int i = 0; i < data.length; i++, j++) {
				unescData[j] = data[i];
				if (data[i] == DLE) {
					i++;
				}
			}
			result = unescData;
		}
		return result;
	}

	/**
	 * Writes the escaped form of one DLE, so it takes two bytes of frame space.
	 */
	public static void writeDle(ByteArrayOutputStream output) {
		output.write(DLE);
		output.write(DLE);
	}

	public static boolean isDle(int b) {
		return DLE == b;
	}

	private static int countDle(byte[] data) {
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == DLE) {
				count++;
			}
		}
		return count;
	}

	private DleEscape() {
	}

}
