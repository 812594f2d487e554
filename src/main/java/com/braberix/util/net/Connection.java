/*
 * Declares a network connection with an id, closed state, local and remote addresses, close, and
 * named attributes of any type.
 */
package com.braberix.util.net;

import java.util.Iterator;

public interface Connection {

    long getId();
	
    boolean isClosed();

    HostPort getLocalAddress();

    HostPort getRemoteAddress();

    void close();

    Iterator attributeNames();

    <T extends Object> T getAttribute(Object name);

    <T extends Object> void setAttribute(Object name, T value);

    <T extends Object> T removeAttribute(Object name);

}
