/*
 * Base type for messages, with a no-op accept and an empty Visitor interface.
 */
package com.braberix.headstart.heft.messages;

public abstract class Message {

	public void accept(Visitor visitor) throws Exception {
	}

	public interface Visitor {
	}
}
