package com.braberix.headstart.heft.frames;

import java.io.IOException;

/**
 * A data frame arrived whose checksum does not match its content.
 */
public class InvalidFrameException extends IOException {

	/**
	 * The frame that failed the check.
	 */
	public final MessageFrame frame;

	/**
	 * Extends IOException so it passes through the same read paths as link failures.
	 */
	public InvalidFrameException(MessageFrame frame) {
		super("Invalid frame checksum: " + frame);
		this.frame = frame;
	}
}
