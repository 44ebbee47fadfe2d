/*
 * Extends a session with direct writes of byte arrays or buffers and a handler for incoming
 * events.
 */
package com.garvozo.iosession.async;

import com.garvozo.iosession.IOSession;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface AsyncIOSession extends IOSession {

    void write(byte[] buffer) throws IOException;

    void write(ByteBuffer buffer) throws IOException;

    void setEventHandler(IOEventHandler handler);

}
