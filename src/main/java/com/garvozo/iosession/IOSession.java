/*
 * Minimal lifecycle for a byte-stream session: start and stop it, and get its input and output
 * streams.
 */
package com.garvozo.iosession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IOSession {

    void start() throws IOException;

    void stop() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

}
