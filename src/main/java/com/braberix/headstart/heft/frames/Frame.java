package com.braberix.headstart.heft.frames;

/**
 * One unit on the link to the terminal: a data frame or a control frame (ACK, NAK, end of session).
 */
public abstract class Frame {
}
